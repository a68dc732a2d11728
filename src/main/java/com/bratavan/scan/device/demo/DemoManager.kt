/*
 * Manages the single shared demo device. start reports that device to the listener only in demo
 * mode, lookup finds nothing, and stop does nothing. connect stores a deferred in pendingConnect
 * and sets the device to Connecting. One second later DemoDevice.update resolves that deferred and
 * sets Ready. disconnect rejects any pending scan and connect with Unreachable and resets the
 * device to Disconnected.
 */
package com.bratavan.scan.device.demo

import com.bratavan.scan.device.BleDevice
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceManager
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanListener

class DemoManager : DeviceManager {
  override fun start() {
    if (DemoDevice.isDemoMode()) {
      scanListener?.onDeviceFound(this, DEMO_DEVICE)
    }
  }

  override fun findDevice(uuid: String): BleDevice? {
    return null
  }

  override fun setScanListener(listener: ScanListener?) {
    scanListener = listener
  }

  override fun stop() {
  }

  override fun connect(ectx: com.bratavan.core.TaskScope, device: BleDevice): org.jdeferred.Promise<Unit, DeviceError, Unit>? {
    if (device is DemoDevice) {
      val deferred = org.jdeferred.impl.DeferredObject<Unit, DeviceError, Unit>()
      // Any state other than Disconnected, Connecting included, is rejected with AlreadyConnected.
      if (device.state != DeviceState.Disconnected) {
        return deferred.reject(DeviceError.AlreadyConnected).promise()
      }
      if (null != device.pendingConnect) {
        return device.pendingConnect!!.promise()
      }
      device.pendingConnect = deferred
      device.state = DeviceState.Connecting
      // the demo device becomes ready after a short delay
      device.handler.postDelayed({ DemoDevice.update(device) }, 1000)
      return deferred
    }
    return null
  }

  override fun disconnect(ectx: com.bratavan.core.TaskScope, device: BleDevice): org.jdeferred.Promise<Unit, DeviceError, Unit>? {
    if (device is DemoDevice) {
      val deferred = org.jdeferred.impl.DeferredObject<Unit, DeviceError, Unit>()
      if (device.state != DeviceState.Disconnected) {
        device.pendingScan?.reject(DeviceError.Unreachable)
        device.pendingScan = null
        device.pendingConnect?.reject(DeviceError.Unreachable)
        device.pendingConnect = null
        device.state = DeviceState.Disconnected
        device.stateListener?.onDeviceStateChanged(device)
      }
      // The returned promise resolves even when the device was already disconnected.
      return deferred.resolve(Unit).promise()
    }
    return null
  }

  private var scanListener: ScanListener? = null

  companion object {
    /**
     * One demo device instance is shared by every DemoManager.
     */
    val DEMO_ADDRESS = "00:00:00:00:00"
    val DEMO_DEVICE = DemoDevice(DEMO_ADDRESS)
  }
}
