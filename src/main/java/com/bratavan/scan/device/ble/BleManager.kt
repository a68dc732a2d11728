/*
 * Discovers BLE devices whose advertised name is one of two fixed names, wraps each as a
 * NitroNixDevice with its data source and hands it to the scan listener. start and stop are
 * counted: each start raises the count, registers the adapter state receiver once and tries to
 * begin scanning, while only the stop that brings the count to zero halts the scan and
 * unregisters. Scan callbacks are reposted to a main-looper handler, so the fields are read and
 * changed on the main thread. A scan registration failure disables the adapter, the state receiver
 * re-enables it, and STATE_ON restarts the scan if requests remain.
 */
package com.bratavan.scan.device.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import com.bratavan.core.model.DataSource
import com.bratavan.scan.device.BleDevice
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceManager
import com.bratavan.scan.device.ScanListener
import java.util.Collections

class BleManager(
    private val context: Context
) : DeviceManager {
  companion object {
    private val PRO_NAME = "Nix Pro"
    private val MINI_NAME = "Nix Mini"
  }

  private val log = com.logging.printer.Logger.tag("NitroNixService")
  /**
   * Number of start calls not yet matched by stop; a scan is begun only while this is above zero.
   */
  private var scanRequests = 0
  private var scanListener: ScanListener? = null

  /**
   * Non-null while a scan runs, which stops startScanIfNeeded from starting a second one; it is
   * cleared when the adapter turns off and on the final stop.
   */
  private var scanner: BluetoothLeScanner? = null
  /**
   * Tracks whether stateReceiver is registered, so register and unregister each happen once.
   */
  private var scanning = false
  /**
   * Set when a registration failure disables the adapter, so the STATE_OFF branch knows to turn it
   * back on.
   */
  private var restartingAdapter = false

  /**
   * Scan callbacks are posted through this handler so they run on the main thread, where the
   * assertions expect them.
   */
  private val handler = android.os.Handler(android.os.Looper.getMainLooper())
  private val stateReceiver = object: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      MainThread.assertMainThread()

      when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
        BluetoothAdapter.STATE_TURNING_OFF -> {
          log.d("Bluetooth turning off")
        }
        BluetoothAdapter.STATE_OFF -> {
          // The old scanner is dropped when the adapter goes off, so that a fresh scan can start
          // on STATE_ON.
          scanner = null
          log.d("Bluetooth off")

          // The adapter is re-enabled only when this class turned it off, and the flag is reset
          // first so that a later power-off stays off.
          if (true == restartingAdapter) {
            restartingAdapter = false

            val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            bluetooth?.adapter?.enable()
          }

          scanListener?.onScanChanged()
        }
        BluetoothAdapter.STATE_TURNING_ON -> {
          log.d("Bluetooth turning on")
        }
        BluetoothAdapter.STATE_ON -> {
          log.d("Bluetooth on")


          // Scanning resumes here only if start requests remain and no scanner is set.
          startScanIfNeeded()
        }
      }
    }
  }

  private val scanCallback: ScanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      handler.post {
        MainThread.assertMainThread()

        log.d("Found device: $result")
        val device = result.device
        onDeviceFound(device, result.rssi)
      }
    }

    override fun onScanFailed(errorCode: Int) {
      handler.post {
        log.e("Scan failed: $errorCode")

        // Only a registration failure triggers the adapter restart; any other error code is just
        // logged.
        if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
          log.w("Bluetooth adapter recover")
          restartingAdapter = true

          val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
          bluetooth?.adapter?.disable()
        }
      }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
      handler.post {
        for (result in results ?: Collections.emptyList<ScanResult>()) {
          // Each batched result goes back through onScanResult, which posts it again, so every
          // device is reported on a later main-thread turn.
          this.onScanResult(0, result)
        }
      }
    }
  }

  private fun onDeviceFound(device: BluetoothDevice, rssi: Int?) {
    MainThread.assertMainThread()

    createDevice(device, rssi)?.let {
      scanListener?.onDeviceFound(this, it)
    }
  }

  /**
   * Matches on the exact advertised name: "Nix Mini" gives NixMini, "Nix Pro" gives NixPro, and
   * any other or null name gives null, so that device is ignored. A null rssi becomes 0.
   */
  private fun createDevice(device: BluetoothDevice, rssi: Int?): NitroNixDevice? {
    val source: DataSource? = when (device.name) {
      MINI_NAME -> DataSource.NixMini
      PRO_NAME -> DataSource.NixPro
      else -> null
    }

    if (source != null) {
      return NitroNixDevice(context, device, source, rssi ?: 0)
    }

    return null
  }

  private fun startScanIfNeeded() {
    if (scanRequests <= 0 || null != scanner) {
      return
    }

    // Without coarse location permission nothing starts and scanner stays null, so a later start
    // or STATE_ON tries again.
    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
      return
    }

    val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
    val adapter: BluetoothAdapter? = bluetooth?.adapter
    // With no adapter or no LE scanner this returns early, and the STATE_ON branch retries later.
    val scanner2 = adapter?.bluetoothLeScanner ?: return

    var settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
    // setCallbackType exists only from API level 23, so older releases keep the default callback
    // type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      settings = settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
    }

    log.d("Start scanning")
    // No scan filters are passed; devices are filtered by name later, in createDevice.
    scanner2.startScan(null, settings.build(), scanCallback)

    // Devices already connected over GATT are reported as well, with rssi 0, through the same name
    // filter. Here bluetooth cannot be null, because scanner2 was obtained from it.
    for (device in bluetooth!!.getConnectedDevices(BluetoothProfile.GATT)) {
      log.d("Discovered already connected device: ${device.name}")
      onDeviceFound(device, 0)
    }

    // scanner is set only once the scan has started, and the listener is then told that the scan
    // state changed.
    scanner = scanner2
    scanListener?.onScanChanged()
  }

  override fun start() {
    MainThread.assertMainThread()

    // Nested start calls register the receiver only once.
    if (false == scanning) {
      scanning = true
      context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    // The count is raised before the check in startScanIfNeeded, so the first start passes it.
    ++scanRequests
    startScanIfNeeded()
  }

  override fun stop() {
    MainThread.assertMainThread()

    --scanRequests
    // While other requests remain, the scanner and the state receiver are left as they are. The
    // last stop unregisters the receiver even when no scan is running.
    if (scanRequests > 0) {
      return
    }

    log.d("Stop scanning")
    try {
      // An IllegalStateException from stopScan is ignored, so clearing the scanner and
      // unregistering still happen.
      scanner?.stopScan(scanCallback)
    } catch (e: IllegalStateException) {
    }

    scanner = null
    scanListener?.onScanChanged()

    if (true == scanning) {
      scanning = false
      context.unregisterReceiver(stateReceiver)
    }
  }

  override fun setScanListener(listener: ScanListener?) {
    MainThread.assertMainThread()
    scanListener = listener
  }

  /**
   * Only NitroNixDevice instances are connected, by the device itself; any other device type gets
   * null.
   */
  override fun connect(ectx: com.bratavan.core.TaskScope, device: BleDevice): org.jdeferred.Promise<Unit, DeviceError, Unit>? {
    MainThread.assertMainThread()

    if (device is NitroNixDevice) {
      return device.connect(ectx)
    }

    return null
  }

  override fun disconnect(ectx: com.bratavan.core.TaskScope, device: BleDevice): org.jdeferred.Promise<Unit, DeviceError, Unit>? {
    if (device is NitroNixDevice) {
      return device.disconnect()
    }

    return null
  }

  override fun findDevice(identifier: String): BleDevice? {
    MainThread.assertMainThread()

    val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
    val adapter: BluetoothAdapter? = bluetooth?.adapter

    // Only a well-formed Bluetooth address is looked up, and the result still goes through the
    // name filter with a null rssi. An unmatched name therefore returns null.
    if (BluetoothAdapter.checkBluetoothAddress(identifier)) {
      adapter?.getRemoteDevice(identifier)?.let {
        return createDevice(it, null)
      }
    }

    return null
  }
}
