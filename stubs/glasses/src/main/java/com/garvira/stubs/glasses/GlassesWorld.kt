// Stand-in for glasses in radio range of the phone, played over Robolectric's Bluetooth shadows:
// GlassesRadio advertises them to scans, GlassesGatt carries GATT traffic to them and their
// answers back, GlassesBond plays their side of bonding, of SDP and of setting up a GATT link.
// Register them with `shadows=` in robolectric.properties.
package com.garvira.stubs.glasses

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** One radio of a pair of glasses: its address, the name it advertises, and its manufacturer data. */
class Advert(val address: String, val name: String, val manufacturerId: Int = 0, val manufacturerData: ByteArray = ByteArray(0))

/** A pair of glasses, answering what reaches each of its radios. */
abstract class Glasses {
    abstract fun adverts(): List<Advert>

    /** The GATT service a radio offers, or null for one that only advertises. */
    open fun service(address: String): BluetoothGattService? = null

    /** Takes one GATT write; returns its GATT status and answers through [reply]. */
    open fun onWrite(address: String, bytes: ByteArray, reply: (ByteArray) -> Unit): Int = BluetoothGatt.GATT_SUCCESS

    open fun onBond(address: String, bonded: Boolean) {}

    /** The Classic services a radio offers, answered to an SDP query. */
    open fun uuids(address: String): Array<ParcelUuid> = emptyArray()

    open val mtu: Int get() = 23

    internal val links = java.util.concurrent.ConcurrentHashMap<String, (ByteArray) -> Unit>()

    /** Sends bytes to the phone over the radio's open link, if any. */
    protected fun push(address: String, bytes: ByteArray) {
        links[address]?.invoke(bytes)
    }
}

object GlassesWorld {
    val inRange = CopyOnWriteArrayList<Glasses>()

    fun powerOn(vararg glasses: Glasses) {
        inRange.addAll(glasses)
        glasses.flatMap { it.adverts() }.forEach {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it.address)
            Shadow.extract<ShadowBluetoothDevice>(device).setName(it.name)
        }
    }

    fun at(address: String): Glasses? = inRange.firstOrNull { g -> g.adverts().any { it.address == address } }

    internal fun scanResult(advert: Advert): ScanResult {
        val name = advert.name.toByteArray()
        val record = byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            if (advert.manufacturerData.isEmpty()) ByteArray(0) else byteArrayOf(
                (advert.manufacturerData.size + 3).toByte(), 0xFF.toByte(),
                advert.manufacturerId.toByte(), (advert.manufacturerId shr 8).toByte(),
            ) + advert.manufacturerData
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(advert.address)
        @Suppress("DEPRECATION")
        return ScanResult(device, ScanRecord.parseFromBytes(record), -48, System.nanoTime())
    }
}

@Implements(BluetoothLeScanner::class)
class GlassesRadio : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        GlassesWorld.inRange.flatMap { it.adverts() }.forEach {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, GlassesWorld.scanResult(it))
        }
    }
}

@Implements(BluetoothGatt::class)
class GlassesGatt : ShadowBluetoothGatt() {
    @field:RealObject
    private lateinit var gatt: BluetoothGatt

    private val glasses get() = GlassesWorld.at(gatt.device.address)

    @Implementation
    override fun connect(): Boolean {
        val target = glasses ?: return false
        addDiscoverableService(target.service(gatt.device.address) ?: return false)
        target.links[gatt.device.address] = ::notifyPhone
        return super.connect()
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        val agreed = minOf(mtu, glasses?.mtu ?: 23)
        gattCallback?.onMtuChanged(gatt, agreed, BluetoothGatt.GATT_SUCCESS)
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        @Suppress("DEPRECATION")
        val bytes = characteristic.value ?: return false
        val target = glasses ?: return false
        val replies = mutableListOf<ByteArray>()
        val status = target.onWrite(gatt.device.address, bytes) { synchronized(replies) { replies += it } }
        gattCallback?.onCharacteristicWrite(gatt, characteristic, status)
        synchronized(replies) { replies.toList() }.forEach(::notifyPhone)
        return true
    }

    /** Sends bytes to the phone on the service's notify characteristic. */
    fun notifyPhone(bytes: ByteArray) {
        val callback: BluetoothGattCallback = gattCallback ?: return
        val characteristic = gatt.services.flatMap { it.characteristics }
            .firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 } ?: return
        @Suppress("DEPRECATION")
        characteristic.value = bytes
        callback.onCharacteristicChanged(gatt, characteristic, bytes)
    }
}

@Implements(BluetoothDevice::class)
class GlassesBond : ShadowBluetoothDevice() {
    @field:RealObject
    private lateinit var device: BluetoothDevice

    /** The link comes up a moment later, as a radio's does. */
    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt =
        super.connectGatt(context, autoConnect, callback).also { Handler(Looper.getMainLooper()).post { it.connect() } }

    @Implementation
    override fun fetchUuidsWithSdp(): Boolean {
        val glasses = GlassesWorld.at(device.address) ?: return false
        setUuids(glasses.uuids(device.address))
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_UUID, uuids),
        )
        return true
    }

    @Implementation
    override fun createBond(): Boolean = change(BluetoothDevice.BOND_BONDED)

    @Implementation
    override fun removeBond(): Boolean = change(BluetoothDevice.BOND_NONE)

    private fun change(state: Int): Boolean {
        val glasses = GlassesWorld.at(device.address) ?: return false
        val previous = bondState
        setBondState(state)
        glasses.onBond(device.address, state == BluetoothDevice.BOND_BONDED)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous),
        )
        return true
    }
}

/** A Classic audio profile of glasses, as the phone's profile proxy: [connect] links it. */
class GlassesAudioProfile(private val profileId: Int) : BluetoothProfile {
    private val connected = java.util.concurrent.CopyOnWriteArrayList<BluetoothDevice>()

    fun connect(device: BluetoothDevice): Boolean {
        if (GlassesWorld.at(device.address) == null) return false
        connected.addIfAbsent(device)
        org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(profileId, BluetoothProfile.STATE_CONNECTED)
        return true
    }

    override fun getConnectedDevices(): List<BluetoothDevice> = connected.toList()

    override fun getDevicesMatchingConnectionStates(states: IntArray): List<BluetoothDevice> =
        if (BluetoothProfile.STATE_CONNECTED in states) connectedDevices else emptyList()

    override fun getConnectionState(device: BluetoothDevice): Int =
        if (device in connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED

    // The platform's own binding members; a stand-in is bound from the start.
    override fun onServiceConnected(service: android.os.IBinder) {}

    override fun onServiceDisconnected() {}

    override fun getAdapter(): BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
}
