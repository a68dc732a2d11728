/*
 * Callback for an object told when a device's state changes.
 */
package com.bratavan.scan.device

interface DeviceStateListener {
    fun onDeviceStateChanged(device: BleDevice)
}
