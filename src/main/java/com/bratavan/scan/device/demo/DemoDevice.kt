package com.bratavan.scan.device.demo

import com.bratavan.core.color.DataSource
import com.bratavan.core.color.Illuminant
import com.bratavan.core.color.Measurements
import com.bratavan.core.color.ScanSample
import com.bratavan.deck.model.CardInfo
import com.bratavan.scan.ScanFragment
import com.bratavan.scan.device.BleDevice
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.DeviceStateListener
import java.util.Date

class DemoDevice(
  private val deviceId: String
) : BleDevice {
  override val address: String
    get() = deviceId

  override val distance: Float
    get() = 0f

  override val rssi: Float?
    get() {
      if (isDemoMode()) {
        return 0.8f
      }
      return null
    }

  override val source: DataSource = DataSource.Demo

  /**
   * Always the current time, so the demo device never looks stale.
   */
  override val lastSeen: Date?
    get() = Date()

  /**
   * Listeners are notified only on a real change, so setting the same state twice fires nothing.
   */
  override var state: DeviceState = DeviceState.Disconnected
    internal set(value) {
      if (value != field) {
        field = value
        stateListener?.onDeviceStateChanged(this)
      }
    }

  override val services: List<Pair<String, String>>
    get() = listOf(
        "Scan_Device_Type" to source.describe(),
        "Scan_Device_State" to state.describe()
    )

  override fun release() {
  }

  override fun update(device: BleDevice) {
  }

  private fun clearPendingScan() {
    pendingScan = null
  }

  internal var pendingConnect: org.a.d<Unit, DeviceError, Unit>? = null
  internal var pendingScan: org.a.d<ScanSample, DeviceError, Unit>? = null

  /**
   * Only one scan runs at a time; a second call while one is pending gets that same pending scan
   * instead of a new sample.
   */
  override fun scan(ectx: com.bratavan.core.TaskScope): org.a.o<ScanSample, DeviceError, Unit> {
    val deferred = org.a.a.b<ScanSample, DeviceError, Unit>()
    if (state != DeviceState.Ready) {
      return deferred.b(DeviceError.NotConnected).a()
    } else if (null != pendingScan) {
      return pendingScan!!.a()
    } else {
      // Stored before the sample is produced and cleared once it is delivered, so the next call
      // starts a fresh scan.
      pendingScan = deferred

      if (isDemoMode()) {
        ScanFragment.collections().first().allColors().a(DemoColorLookup)
            .a {
              val card = it as CardInfo
              deferred.a(ScanSample(source, card.color.convert(Illuminant.D50), null, demoName))
              clearPendingScan()
            }
      } else {
        // Runs on the main looper after 1000 ms, the same delay the demo connect uses.
        handler.postDelayed({
          deferred.a(ScanSample(source, Measurements.instance().sample().convert(Illuminant.D50), null, demoName))
          clearPendingScan()
        }, 1000)
      }
    }

    return deferred
  }

  override fun disconnect(ectx: com.bratavan.core.TaskScope): org.a.o<Unit, DeviceError, Unit> {
    return org.a.a.b<Unit, DeviceError, Unit>().a(Unit).a()
  }

  override var stateListener: DeviceStateListener? = null

  companion object {
    private var demoFlag: Boolean = false

    fun isDemoMode() = demoFlag

    /**
     * Acts only on a device still Connecting, so if the device was disconnected before the delayed
     * call fires, nothing happens.
     */
    fun update(device: DemoDevice) {
      if (device.state == DeviceState.Connecting) {
        device.pendingConnect?.a(Unit)
        device.pendingConnect = null

        device.state = DeviceState.Ready
      }
    }
  }

  private val demoName = "TEST"
  /**
   * Bound to the main looper, so the delayed connect and scan callbacks run on the main thread.
   */
  internal val handler = android.os.Handler(android.os.Looper.getMainLooper())
}
