/*
 * Device source contract: discovery reported to a listener, lookup by identifier, and connect or
 * disconnect, with null for devices the source does not own.
 */
package com.bratavan.scan.device

interface DeviceManager {
  fun start()
  fun setScanListener(listener: ScanListener?)
  fun stop()
  fun findDevice(identifier: String): BleDevice?

  fun connect(ectx: com.bratavan.core.TaskScope, device: BleDevice): org.jdeferred.Promise<Unit, DeviceError, Unit>?
  fun disconnect(ectx: com.bratavan.core.TaskScope, device: BleDevice): org.jdeferred.Promise<Unit, DeviceError, Unit>?
}
