/*
 * Callback for devices a DeviceManager finds and for scan changes.
 */
package com.bratavan.scan.device

interface ScanListener {
    fun onDeviceFound(service: DeviceManager, device: BleDevice)
    fun onScanChanged()
}
