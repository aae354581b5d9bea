package com.example.ble.models

import android.bluetooth.BluetoothDevice

/**
 * A device seen by a BLE scan: its advertised name, the radio's handle to it and the signal
 * strength of that sighting.
 */
class BleDevice {
    var name: String? = null
    lateinit var bluetoothDevice: BluetoothDevice
    var rssi: Int = 0
}
