/*
 * An Android bound service that merges devices reported by one or more transport managers into a
 * distance-ordered list, connects to a chosen or remembered device, and reports changes to
 * registered listeners. Transports call onDeviceFound, and addOrUpdateDevice inserts or updates
 * entries and auto-connects when the preferred address appears. Scanning is reference counted
 * through requestScan and releaseScan. updateScanState holds one extra request while a preferred
 * address exists and no device is Ready. A main-looper handler runs pruneDevices every five
 * seconds to drop stale or distant devices, and the running flag, set in onCreate and cleared in
 * onDestroy, makes discovery, connect and reconnect do nothing while stopped.
 */
package com.bratavan.scan.device

import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.bratavan.core.CrashLogAdapter
import com.bratavan.core.DeferredUtil
import com.bratavan.core.TaskScope
import com.bratavan.core.model.DataSource
import com.bratavan.scan.ScanPrefs
import com.bratavan.scan.ScanSettings2
import com.bratavan.scan.device.ble.BleManager
import com.bratavan.scan.device.demo.DemoDevice
import com.bratavan.scan.device.demo.DemoManager
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Date
import java.util.HashSet
import java.util.LinkedList

/**
 * Manager for scanning devices and data transfer.
 * On started, will start scanning and restore the preferred device.
 * On stopped, will remember the connected device for reconnection and stop scanning.
 */
class DeviceScanner : Service(), DeviceStateListener, ScanListener {
    /**
     * Returned from onBind so clients in the same process get this service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: DeviceScanner get() = this@DeviceScanner
    }

    /**
     * Key in ScanPrefs under which the preferred device address persists across restarts.
     */
    private val preferredKey = "preferred_device"
    private val scanTimeoutMessage = 1
    /**
     * New devices farther than 6 (logged as metres) are not added; listed devices beyond
     * lostThreshold (10) are pruned, so a device between 6 and 10 stays listed but cannot join.
     */
    private val weakSignalThreshold = 6f
    private val lostThreshold = 10f

    interface Listener {
        fun onDeviceAdded(device: BleDevice)
        fun onDeviceMoved(device: BleDevice, to: Int)
        fun onDevicesRemoved(positions: List<Int>)
        fun onDeviceConnected(device: BleDevice)
        fun onDeviceDisconnected(device: BleDevice)
        fun onDeviceUpdated(device: BleDevice)
        fun onScanChanged()
    }

    private val logger = com.logging.printer.Logger.tag("DeviceScanner")
    /**
     * Parent scope for connection work: each connect forks a child from it, and disconnect passes
     * it to the transports.
     */
    private val connectionConfig = TaskScope.root()
    /**
     * Only scanTimeoutMessage is handled, by pruning; pruneDevices reschedules the message, which
     * forms the periodic loop.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what == scanTimeoutMessage) {
            pruneDevices()
            return@Callback true
        }
        return@Callback false
    })
    /**
     * A set, so adding the same listener twice registers it once.
     */
    private val listeners = HashSet<Listener>()

    /**
     * Fixed at construction. Order matters because connect, disconnect and reconnectPreferred use
     * the first transport that returns a non-null result, so the demo manager gets first chance
     * when demo mode is on.
     */
    private val transports = if (ScanSettings2.get().demoEnabled || DemoDevice.isDemoMode()) {
        arrayOf(DemoManager(), BleManager(this))
    } else {
        arrayOf(BleManager(this))
    }

    // All available devices.
    val devices = LinkedList<BleDevice>()

    // The device in use.
    var currentDevice: BleDevice? = null
    /**
     * Null whenever scanning is stopped; getScanElapsed measures from it.
     */
    private var scanStartTime: Long? = null
    private var preferredAddress: String? = null
    /**
     * Device that was connected when the service was destroyed, re-fed into the list by onCreate.
     */
    private var pausedDevice: BleDevice? = null
    /**
     * Number of outstanding scan requests; scanRequested below marks whether updateScanState's own
     * request is one of them.
     */
    private var scanRequests = 0
    private var scanRequested = false
    private var running = false
    private val binder = LocalBinder()
    /**
     * Cancel function of the in-flight connection's task scope; disconnect invokes it before
     * clearing currentDevice.
     */
    private var pendingConnection: (() -> Unit)? = null
    /**
     * Consecutive failed connects to devices judged reachable; reset on any successful connect.
     */
    private var retryCount = 0

    init {
        for (service in transports) {
            service.setScanListener(this)
        }
        // Runs at construction, before onCreate. A stored demo address is discarded, so a demo
        // device is never auto-reconnected.
        preferredAddress = ScanPrefs.get().getString(preferredKey, null)
        if (preferredAddress == DemoManager.DEMO_ADDRESS) {
            preferredAddress = null
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        com.logging.printer.Logger.addLogAdapter(com.logging.printer.AndroidLogAdapter())
        logger.d("Starting service")
        // Set before anything below so that addOrUpdateDevice, connect and updateScanState act
        // normally during start-up.
        running = true

        // Resume scanning
        if (scanRequests > 0) {
            // onDestroy stops the transports without resetting scanRequests, so requests held
            // before the stop resume here.
            logger.d("Restarting scan")
            startScanning()
        }

        // Drop devices that are no longer seen.
        pruneDevices()

        // Refresh the old device.
        pausedDevice?.apply {
            // The paused device is released and passed back through addOrUpdateDevice, which
            // reconnects it only if its address is the preferred one and nothing is connected.
            release()
            logger.d("Reconnecting paused device")
            addOrUpdateDevice(this)
            pausedDevice = null
        }

        // Validate scanning state.
        updateScanState()

        // Initialize the scan loop.
        handler.postDelayed({
            // Rechecked because the service may be destroyed during the 100 ms delay.
            if (running)
                reconnectPreferred()
        }, 100)
        // scheduleTimeout cancels first, so the timer set by pruneDevices is replaced and only one
        // prune message is pending.
        scheduleTimeout()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system does not recreate this service after killing it; it lives through binding.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the prune loop.
        cancelTimeout()

        // Cleared before disconnecting, so discoveries, new connects and the delayed reconnect are
        // ignored from here on.
        running = false

        // Pause the current device.
        if (currentDevice != null) {
            logger.d("Pausing device")
            // disconnect(false) keeps the stored preferred address, so the device can be restored
            // on the next onCreate.
            pausedDevice = currentDevice
            disconnect(false)
        }

        // Stop scanning.
        if (scanRequests > 0) {
            logger.d("Stopping scan")
            // Transports are stopped directly, not through releaseScan, so the request count
            // survives for onCreate.
            stopScanning()
        }

        logger.d("Service stopped")
    }

    override fun onScanChanged() {
        listeners.forEach { it.onScanChanged() }
    }

    override fun onDeviceFound(service: DeviceManager, device: BleDevice) {
        // Devices reported while the service is stopped are dropped.
        if (!running)
            return
        addOrUpdateDevice(device)
    }

    private fun addOrUpdateDevice(device: BleDevice) {
        // Membership is decided by the device's equals, so a fresh object that compares equal
        // updates the existing entry.
        var index = devices.indexOf(device)
        var newDevice = device

        // Insert the device.
        if (index == -1) {
            // Only new entries are filtered: a device first seen at distance 7 is skipped, but an
            // already listed device is updated whatever its distance.
            if (newDevice.distance > weakSignalThreshold) {
                logger.d("Ignoring device, weak signal: ${newDevice} (${newDevice.distance}m)")
                return
            }
            logger.d("New device: ${newDevice} (${newDevice.distance}m)")
            // A device with the current device's address (for example, one pruned while connected)
            // reuses the connected instance, so its state and listener stay on the object in use,
            // merged with the new data.
            if (newDevice.address == currentDevice?.address) {
                newDevice = currentDevice!!
                newDevice.update(device)
            }
            // Inserts before the first device that is strictly farther. With distances [1, 3, 5] a
            // new device at 4 goes to index 2, and a tie goes after the existing equal entries.
            index = devices.size
            for ((i, a) in devices.withIndex()) {
                if (newDevice.distance < a.distance) {
                    index = i
                    break
                }
            }
            devices.add(index, newDevice)
            // Routes this device's state changes to onDeviceStateChanged.
            newDevice.setStateListener(this)

            // Listeners learn the insertion position through onDeviceMoved; onDeviceAdded is
            // reserved for connect.
            listeners.forEach { it.onDeviceMoved(newDevice, index) }
        }
        // Use existing device.
        else {
            logger.d("Updating device: ${newDevice} (${newDevice.distance}m)")
            // The existing instance absorbs the update, and its list position is not re-sorted if
            // its distance changes.
            devices[index].update(device)
        }

        // Check if preferred device was found.
        if (newDevice.address == preferredAddress && currentDevice == null) {
            // Auto-connect when the remembered device shows up and nothing is in use;
            // markPreferred is false because it is already preferred.
            logger.d("Discovered preferred device")
            connect(devices[index], false)
        }
    }

    /**
     * Request scanning; scanning runs while any request is held.
     */
    fun requestScan() {
        // Only the first request starts the transports; later ones just add to the count.
        scanRequests++
        if (scanRequests != 1) {
            return
        }
        startScanning()
    }

    /**
     * Release scanning request.
     */
    fun releaseScan() {
        // Only the call that brings the count to zero stops the transports.
        scanRequests--
        if (scanRequests != 0) {
            return
        }
        stopScanning()
    }

    private fun startScanning() {
        // Start time recorded for getScanElapsed.
        scanStartTime = System.currentTimeMillis()
        logger.d("Start scanning")
        transports.forEach { it.start() }
    }

    private fun stopScanning() {
        logger.d("Stop scanning")
        scanStartTime = null
        transports.forEach { it.stop() }
    }

    /**
     * Connect to a device, optionally marking it as the preferred one.
     */
    fun connect(device: BleDevice, markPreferred: Boolean): Promise<Unit, DeviceError, Unit> {
        // While stopped, connect fails immediately with ProtocolError.
        if (!running)
            return DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.ProtocolError)

        // Disconnect current device.
        var disconnectFirst = if (device.address == currentDevice?.address) {
            // Reconnecting the same device waits for its disconnect. disconnect returns null when
            // no transport handled it, so a resolved promise stands in.
            disconnect(false) ?: DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
        } else {
            // A different device's disconnect is not awaited. With markPreferred, the old device's
            // stored preference is cleared if it matches, and persistPreferred below records the
            // new one.
            disconnect(markPreferred)
            DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
        }

        // Fork a task scope.
        val (cancelFn, task) = TaskScope.fork(connectionConfig)
        // Stored so a later disconnect or connect can cancel this attempt's task.
        pendingConnection = cancelFn
        // Set before connecting so that addOrUpdateDevice and updateScanState treat the device as
        // in use while the attempt runs.
        currentDevice = device

        // Reset the scanning state.
        logger.d("Connecting to ${device}")
        if (markPreferred)
            persistPreferred(device)

        // The device is not Ready yet, so with a preferred address this keeps or starts scanning
        // until it is.
        updateScanState()

        // onDeviceAdded marks the start of a connection attempt; onDeviceConnected follows on
        // success.
        listeners.forEach { it.onDeviceAdded(device) }

        // A device counts as expected when its distance is above 0 and below 6 and it was seen
        // less than 20 s ago; for example, 2.5 m seen 5 s ago qualifies. Only failures on such
        // devices count toward retryCount.
        val now = Date()
        val isExpected = (device.distance > 0f && device.distance < 6f &&
                (now.time - device.lastSeen.time) < 20000)
        return disconnectFirst.then(object : DonePipe<Unit, Unit, DeviceError, Unit> {
            override fun pipeDone(value: Unit): Promise<Unit, DeviceError, Unit> {
                // Pause 500 ms within this attempt's task scope between the disconnect and the new
                // connect.
                return DeferredUtil.delay(task, 500, Unit)
            }
        }).then(object : DonePipe<Unit, Unit, DeviceError, Unit> {
            override fun pipeDone(value: Unit): Promise<Unit, DeviceError, Unit> {
                // The first transport whose connect returns a promise handles the device, and
                // later transports are not asked; if none does, the attempt fails with
                // Unreachable.
                val connect = transports.fold(null as Promise<Unit, DeviceError, Unit>?, { connect, conn ->
                    connect ?: conn.connect(task, device)
                }) ?: DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.Unreachable).promise()

                return connect.then(object : DoneCallback<Unit> {
                    override fun onDone(result: Unit?) {
                        listeners.forEach { it.onDeviceConnected(device) }
                    }
                }).then(object : DonePipe<Unit, Unit, DeviceError, Unit> {
                    override fun pipeDone(value: Unit): Promise<Unit, DeviceError, Unit> {
                        logger.d("Connected to ${device}")
                        // A success clears the failure streak.
                        retryCount = 0
                        return DeferredObject<Unit, DeviceError, Unit>().resolve(value).promise()
                    }
                }, object : FailPipe<DeviceError, Unit, DeviceError, Unit> {
                    override fun pipeFail(error: DeviceError): Promise<Unit, DeviceError, Unit> {
                        logger.d("Failed to connect to ${device}: ${error}")

                        if (isExpected) {
                            // Failures only count while the device looked reachable.
                            retryCount++
                            if (retryCount == 4) {
                                // Only the fourth consecutive expected failure reports, sending a
                                // warning with the collected log text; further failures send
                                // nothing until a success resets the count.
                                val event = EventBuilder()
                                        .withFingerprint("sensor-connect")
                                        .withMessage("Unable to connect to sensor device\n" + CrashLogAdapter.instance.getLogText())
                                        .withLevel(Event.Level.WARNING)
                                        .build()
                                // If no stored Sentry client exists, the event is silently not
                                // sent.
                                io.sentry.Sentry.getStoredClient().let { client ->
                                    client?.sendEvent(event)
                                }
                            }
                        }

                        // Every connect failure reaches the caller as Unreachable, whatever the
                        // transport's error.
                        return DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.Unreachable).promise()
                    }
                })
            }
        }).always(object : AlwaysCallback<Unit, DeviceError> {
            override fun onAlways(state: Promise.State, resolved: Unit?, rejected: DeviceError?) {
                // Identity check, so a failed old attempt does not clear a device chosen by a
                // later connect.
                if (state == Promise.State.REJECTED && currentDevice === device)
                    currentDevice = null

                // The task scope is released on success and failure alike, then scanning is
                // re-evaluated for the new state.
                cancelFn()
                updateScanState()
            }
        })
    }

    /**
     * Disconnect the current device.
     */
    fun disconnect(persist: Boolean): Promise<Unit, DeviceError, Unit>? {
        // With nothing connected, the call succeeds immediately.
        val device = currentDevice ?: return DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
        // persist = true means the user is dropping this device, so its stored preference is
        // removed when it matches.
        if (persist && device.address == preferredAddress) {
            persistPreferred(null)
        }

        // Cancels any in-flight connection task before currentDevice is cleared.
        pendingConnection?.invoke()
        currentDevice = null

        // With persist = false the scan state is left to the caller, as in pruneDevices and
        // connect.
        if (persist)
            updateScanState()

        // The first transport that returns a promise performs the disconnect. Listeners hear
        // onDeviceDisconnected only on success, and a failure is just logged.
        for (transport in transports) {
            val fn = transport.disconnect(connectionConfig, device)
            if (fn != null) {
                return fn.then(object : DoneCallback<Unit> {
                    override fun onDone(result: Unit?) {
                        logger.d("Disconnected ${device.address}")
                        listeners.forEach { it.onDeviceDisconnected(device) }
                    }
                }, object : org.jdeferred.FailCallback<DeviceError> {
                    override fun onFail(result: DeviceError?) {
                        logger.w("Disconnect failed ${device.address}")
                    }
                })
            }
        }
        // Null when no transport handled the device; callers must allow for it, as connect does.
        return null
    }

    /**
     * Manage the scanning state, to turn on / off according to service need.
     */
    private fun updateScanState() {
        // Start scanning if no device is connected.
        if (running && preferredAddress != null) {
            // While a preferred device is known but none is Ready, hold one scan request;
            // scanRequested keeps repeated calls from stacking requests.
            if (currentDevice?.state != DeviceState.Ready) {
                if (!scanRequested) {
                    scanRequested = true
                    logger.d("No device connected. Start scanning")
                    requestScan()
                }
            }
        }

        // Stop scanning if a device is connected.
        if (currentDevice?.state == DeviceState.Ready) {
            // Once a device is Ready, the held request is released exactly once.
            if (scanRequested) {
                logger.d("Device connected. Stop scanning")
                releaseScan()
                scanRequested = false
            }
        }
    }

    /**
     * Cancelling first keeps at most one prune message queued, 5 s out.
     */
    private fun scheduleTimeout() {
        cancelTimeout()
        handler.sendEmptyMessageDelayed(scanTimeoutMessage, 5000)
    }

    private fun cancelTimeout() {
        handler.removeMessages(scanTimeoutMessage)
    }

    private fun pruneDevices() {
        val time = Date()
        val removed = ArrayList<Int>()
        var hasLost = false
        for ((i, a) in devices.withIndex()) {
            val isConnected = a.state == DeviceState.Ready

            // Removal rules: a non-Ready device unseen for over 60 s, a Ready device unseen for
            // over 20 s, or any device beyond distance 10. For example, a Ready device last seen
            // 25 s ago is removed.
            if (!isConnected && (time.time - a.lastSeen.time) > 60000 ||
                    isConnected && (time.time - a.lastSeen.time) > 20000 ||
                    a.distance > lostThreshold) {

                logger.d("Device lost: ${a.address}")
                removed.add(i)
                if (isConnected) {
                    hasLost = true
                }
            }
        }
        if (removed.size > 0) {
            // Removed from highest index down so earlier indices stay valid; listeners receive the
            // original indices in ascending order.
            removed.reversed().forEach { i ->
                devices.removeAt(i)
            }
            listeners.forEach { it.onDevicesRemoved(removed) }
        }
        if (hasLost) {
            logger.d("Lost connected device")
            // Losing a Ready device drops the connection without touching the preference, so
            // updateScanState resumes scanning to find it again.
            disconnect(false)
            updateScanState()
        }

        // Rescheduling here keeps pruning every 5 s until cancelTimeout.
        scheduleTimeout()
    }

    private fun persistPreferred(device: BleDevice?) {
        // Null clears both memory and storage. A demo device is remembered only in memory, so the
        // preference is not restored after a restart.
        preferredAddress = device?.address
        if (device == null) {
            ScanPrefs.get().edit().remove(preferredKey).apply()
        } else if (device.source != DataSource.Demo) {
            ScanPrefs.get().edit().putString(preferredKey, device.address).apply()
        }
    }

    fun hasPreferredDevice(): Boolean {
        return preferredAddress != null
    }

    override fun onDeviceStateChanged(device: BleDevice) {
        // Re-evaluated on every state change, which is how scanning stops once a connecting device
        // becomes Ready.
        updateScanState()
        listeners.forEach { it.onDeviceUpdated(device) }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isBluetoothEnabled(): Boolean {
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // True only when the adapter exists, is enabled and provides an LE scanner.
        return adapter != null && adapter.isEnabled && adapter.bluetoothLeScanner != null
    }

    fun hasLocationPermission(): Boolean {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun getScanElapsed(): Long? {
        // Null while not scanning, otherwise milliseconds since startScanning.
        return scanStartTime?.let {
            System.currentTimeMillis() - it
        }
    }

    /**
     * Select a known preferred device.
     */
    private fun reconnectPreferred(): Boolean {
        // Asks each transport for a known device at the preferred address, and the first hit wins.
        // It connects only when idle, and returns true when any device is found, even without
        // connecting.
        if (preferredAddress != null) {
            for (transport in transports) {
                transport.findDevice(preferredAddress!!)?.let { device ->
                    logger.d("Retrieved preferred device: ${device}")
                    if (currentDevice == null) {
                        device.setStateListener(this)
                        connect(device, false)
                    }
                    return true
                }
            }
        }
        return false
    }
}
