/*
 * Holds advertised pairing state; generation defaults to null and ownerChanged to false.
 */
package com.garvira.bluetoothsdk.sgcs

data class GarviraLivePairingAdvertisement(
    val pairingMode: Boolean,
    val pairingCode: String,
    val pairingGeneration: Int? = null,
    val ownerChanged: Boolean = false,
)
