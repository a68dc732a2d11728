/*
 * Describes the contract every scannable device offers to the scanner: identity and signal data,
 * connection state, scan and disconnect operations returning jdeferred promises, and a state
 * listener hook. batteryLevel and load default to null, so implementations without them need not
 * override.
 */
package com.bratavan.scan.device

import com.bratavan.core.TaskScope
import com.bratavan.core.model.DataSource
import com.bratavan.core.model.ScanSample
import org.jdeferred.Promise
import java.util.Date

interface BleDevice {
    val source: DataSource
    fun update(device: BleDevice)
    fun scan(task: TaskScope): Promise<ScanSample, DeviceError, Unit>
    fun disconnect(task: TaskScope): Promise<Unit, DeviceError, Unit>
    fun release()

    fun setStateListener(listener: DeviceStateListener)

    val address: String
    val rssi: Float?
    val distance: Float
    val lastSeen: Date
    val services: List<Pair<String, String>>
    val state: DeviceState
    val batteryLevel: Float? get() = null
    fun load(task: TaskScope): Promise<Unit, DeviceError, Unit>? = null
}
