/*
 * Collects facts about the host app for analytics and keeps a per-install random id. resolve reads
 * the package's version name and code, its debuggable flag, its installer and one manifest
 * meta-data value. Each PackageManager lookup is wrapped in runCatching, so a failed one leaves
 * its field null or, for the installer, "unknown". BluetoothSdkInstallId creates a UUID on its
 * first call and stores it in private SharedPreferences.
 */
package com.garvira.bluetoothsdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID

/** What the host app tells about itself, read from PackageManager. */
internal data class BluetoothSdkAnalyticsHost(
    val appVersion: String?,
    val appBuild: String?,
    val buildType: String,
    val installSource: String,
    val environment: String?,
) {
    companion object {
        /**
         * Manifest meta-data key read as a string; when it is absent, environment is null.
         */
        const val ENVIRONMENT_META_DATA = "com.garvira.bluetoothsdk.ENVIRONMENT"

        fun resolve(context: Context): BluetoothSdkAnalyticsHost {
            val pm = context.packageManager
            val name = context.packageName
            val info = runCatching { pm.getPackageInfo(name, 0) }.getOrNull()
            val app = runCatching { pm.getApplicationInfo(name, PackageManager.GET_META_DATA) }.getOrNull()
            val installer = runCatching {
                // getInstallSourceInfo exists from API 30; older releases use the deprecated
                // installer lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(name).installingPackageName
                } else {
                    @Suppress("DEPRECATION") pm.getInstallerPackageName(name)
                }
            }.getOrNull()
            // appBuild uses longVersionCode from API 28 and the int versionCode before that; a
            // code of 1402 becomes "1402".
            return BluetoothSdkAnalyticsHost(
                appVersion = info?.versionName,
                appBuild = info?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() }?.toString(),
                buildType = if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) "debug" else "release",
                installSource = installer ?: "unknown",
                environment = app?.metaData?.getString(ENVIRONMENT_META_DATA),
            )
        }
    }
}

/** A random id made on first use and kept in SharedPreferences. */
internal object BluetoothSdkInstallId {
    private const val PREFS = "garvira_bluetooth_sdk"
    private const val KEY = "install_id"

    /**
     * Synchronized so two first calls in one process cannot each make and return a different id;
     * apply writes in the background, but later reads already see the new value.
     */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }
}
