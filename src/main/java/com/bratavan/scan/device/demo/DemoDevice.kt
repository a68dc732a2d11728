/*
 * A simulated device that reports a fixed address, zero distance and the current time as lastSeen,
 * and an rssi of 0.8 only in demo mode. DemoManager drives its connection through the internal
 * pendingConnect, pendingScan and state setter, with the companion update finishing a connect.
 * scan needs Ready and shares one request that is in progress. It resolves with a D50-converted
 * sample named "TEST", taken either from the first collection's colors or, after one second, from
 * Measurements.
 */
package com.bratavan.scan.device.demo

import com.bratavan.core.model.DataSource
import com.bratavan.core.model.Measurements
import com.bratavan.core.model.ScanSample
import com.bratavan.core.model.WhitePoint
import com.bratavan.deck.model.CardInfo
import com.bratavan.scan.ScanFragment
import com.bratavan.scan.ScanSettings2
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

  override val lastSeen: Date
    get() = Date()

  /**
   * The listener hears of a change only when the new value differs, so setting the same state
   * twice notifies once.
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
        "Scan_Device_Type" to source.displayName(),
        "Scan_Device_State" to state.describe()
    )

  override fun release() {
  }

  override fun update(device: BleDevice) {
  }

  private fun clearPendingScan() {
    pendingScan = null
  }

  internal var pendingConnect: org.jdeferred.Deferred<Unit, DeviceError, Unit>? = null
  internal var pendingScan: org.jdeferred.Deferred<ScanSample, DeviceError, Unit>? = null

  override fun scan(ectx: com.bratavan.core.TaskScope): org.jdeferred.Promise<ScanSample, DeviceError, Unit> {
    val deferred = org.jdeferred.impl.DeferredObject<ScanSample, DeviceError, Unit>()
    if (state != DeviceState.Ready) {
      return deferred.reject(DeviceError.NotConnected).promise()
    } else if (null != pendingScan) {
      // A concurrent scan gets the existing promise, and the deferred just created is dropped.
      return pendingScan!!.promise()
    } else {
      pendingScan = deferred

      if (isDemoMode()) {
        // In demo mode the color comes from the first collection's colors passed through
        // DemoColorLookup, and the result is cast to CardInfo.
        ScanFragment.collections().first().allColors().then(DemoColorLookup)
            .done {
              val card = it as CardInfo
              deferred.resolve(ScanSample(source, card.color.convert(WhitePoint.D50), null, demoName))
              // The pending slot is cleared after resolving, so the next scan starts a new
              // request.
              clearPendingScan()
            }
      } else {
        // Outside demo mode a one-second delay on the main looper stands in for a measurement.
        handler.postDelayed({
          deferred.resolve(ScanSample(source, Measurements.instance().sample().convert(WhitePoint.D50), null, demoName))
          clearPendingScan()
        }, 1000)
      }
    }

    return deferred
  }

  override fun disconnect(ectx: com.bratavan.core.TaskScope): org.jdeferred.Promise<Unit, DeviceError, Unit> {
    // This disconnect resolves at once and leaves state unchanged; DemoManager.disconnect is what
    // resets the device.
    return org.jdeferred.impl.DeferredObject<Unit, DeviceError, Unit>().resolve(Unit).promise()
  }

  var stateListener: DeviceStateListener? = null
    private set

  override fun setStateListener(listener: DeviceStateListener) {
    stateListener = listener
  }

  companion object {
    /**
     * Read from settings once, when the companion is first used, and not reread here.
     */
    private var demoFlag: Boolean = ScanSettings2.get().demoEnabled

    fun isDemoMode() = demoFlag

    /**
     * The device moves to Ready only if it is still Connecting, so a disconnect during the
     * one-second delay leaves it Disconnected.
     */
    fun update(device: DemoDevice) {
      if (device.state == DeviceState.Connecting) {
        device.pendingConnect?.resolve(Unit)
        device.pendingConnect = null

        device.state = DeviceState.Ready
      }
    }
  }

  private val demoName = "TEST"
  internal val handler = android.os.Handler(android.os.Looper.getMainLooper())
}
