/*
 * Exercises the Bluetooth LE transport and the Nix device protocol against Robolectric's shadow
 * adapter and scanner, with NixPeripheral standing in for the sensor. nix() builds a peripheral
 * whose characteristics hold calibration rows, a serial number, battery level and revision
 * strings. It can also ignore a number of connection attempts or return a short calibration row.
 * Tests find devices through DeviceScanner or BleManager, connect them, then drive scans by
 * queuing raw channel readings and advancing the looper clock. result() settles each promise into
 * its value or error, so the connect, scan, activation, timeout and link-drop paths are checked as
 * plain values.
 */
package com.bratavan.scan.device.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.bratavan.core.TaskScope
import com.bratavan.core.model.DataSource
import com.bratavan.core.model.ScanSample
import com.bratavan.core.model.WhitePoint
import com.bratavan.scan.ScanSettings2
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceManager
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.ScanListener
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Date
import java.util.Random
import java.util.UUID
import com.bratavan.scan.device.BleDevice as ScanDevice

@RunWith(RobolectricTestRunner::class)
class BleTransportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The adapter comes from the system BluetoothManager, so it is the one Robolectric shadows;
     * bluetoothOn switches it on before each test.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val looper = shadowOf(Looper.getMainLooper())
    private val rnd = Random()
    /**
     * Three rows of ten random coefficients in [-0.5, 0.5), one row per output axis;
     * scanMeasuresThroughTheCalibration recomputes the expected XYZ from them.
     */
    private val calibration = List(3) { DoubleArray(10) { rnd.nextDouble() - 0.5 } }
    /**
     * One day in milliseconds, for activation ages.
     */
    private val day = 24L * 3600 * 1000

    @Before
    fun bluetoothOn() {
        // Grants coarse location and turns the adapter on before each test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    }

    private fun idle(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    /**
     * Packs doubles little-endian into a zeroed buffer of size bytes, taking size / 8 values: 80
     * bytes hold all ten, while 79 bytes hold nine and leave 7 bytes of padding.
     */
    private fun row(values: DoubleArray, size: Int = 80) =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply { values.take(size / 8).forEach { putDouble(it) } }.array()

    /** The serial number characteristic's raw value, as the sensor gives it. */
    private val serial = listOf<Byte>(0x1A, -1)

    /**
     * unanswered is how many connection attempts the peripheral ignores. calib sets the byte
     * length of the third calibration row, so 79 makes it one byte short.
     */
    private fun nix(address: String, name: String = "Nix Mini", unanswered: Int = 0, calib: Int = 80): NixPeripheral {
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        // The last four entries are what deviceInfoAndDistance reads back as firmware, hardware
        // and software revisions and battery level. The battery byte 87 is read as 0.87.
        val values = mapOf("400b" to row(calibration[0]), "400c" to row(calibration[1]), "400d" to row(calibration[2], calib),
            "400e" to serial.toByteArray(), "2a19" to byteArrayOf(87),
            "2a26" to "1.4".toByteArray(), "2a27" to "B".toByteArray(), "2a28" to "2.0".toByteArray())
        return NixPeripheral(device, values, unanswered)
    }

    private fun stateBroadcast(state: Int) {
        // Sends the adapter's state-change broadcast and runs the looper so receivers react before
        // the test checks them.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        looper.idle()
    }

    /**
     * Scan results must be added before the scan starts, because the shadow scanner hands them
     * only to scans started afterwards.
     */
    private fun scanner(vararg found: Pair<BluetoothDevice, Int>): DeviceScanner {
        // The shadow scanner hands its results to each scan that starts.
        found.forEach { (device, rssi) -> shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0)) }
        val scanner = Robolectric.buildService(DeviceScanner::class.java).create().get()
        scanner.requestScan()
        looper.idle()
        return scanner
    }

    /**
     * Only Nix devices; other scanner entries are dropped.
     */
    private fun nixDevices(scanner: DeviceScanner) = scanner.devices.filterIsInstance<NitroNixDevice>()

    /** Finds [p] through the scanner and connects it; the device is Ready when this returns. */
    private fun connected(p: NixPeripheral, rssi: Int = -63): NitroNixDevice {
        val scanner = scanner(p.device to rssi)
        val device = nixDevices(scanner).single()
        scanner.connect(device, true)
        idle(2000)
        return device
    }

    /**
     * Returns the done value or the fail error, whichever arrives within ms of looper time, or
     * null if the promise has not settled by then.
     */
    private fun <D> result(p: Promise<D, DeviceError, Unit>?, ms: Long = 2000): Any? {
        var r: Any? = null
        p!!.then(DoneCallback { r = it }, FailCallback { r = it })
        idle(ms)
        return r
    }

    /**
     * Stores an activation time under "nix:" plus the decoded serial, in the "nd" preferences; the
     * time decides whether a scan needs the online check.
     */
    private fun activate(at: Long) = app.getSharedPreferences("nd", Context.MODE_PRIVATE).edit().putLong("nix:1AFF", at).commit()

    /**
     * Queues readings for the peripheral to return, then scans and settles within 2000 ms.
     */
    private fun scan(p: NixPeripheral, d: NitroNixDevice, vararg readings: IntArray): Any? {
        p.readings.addAll(readings)
        return result(d.scan(TaskScope.root()))
    }

    /**
     * All-zero channels; the tests queue this before the colour reading.
     */
    private val dark = intArrayOf(0, 0, 0, 0)
    private val colour = intArrayOf(5, 40000, 700, 12000)

    @Test
    fun discoveryKeepsNixDevicesAndFollowsTheAdapter() {
        val scanner = scanner(nix("00:00:00:00:00:01").device to -63, nix("00:00:00:00:00:02", "Nix Pro").device to -70,
            nix("00:00:00:00:00:03", "Speaker").device to -50)
        assertEquals(listOf(DataSource.NixMini, DataSource.NixPro), nixDevices(scanner).map { it.source })
        scanner.onDestroy()

        val ble = BleManager(app)
        var changes = 0
        ble.setScanListener(object : ScanListener {
            override fun onDeviceFound(service: DeviceManager, device: ScanDevice) {}
            override fun onScanChanged() { changes++ }
        })
        val le = shadowOf(adapter.bluetoothLeScanner)
        val before = le.activeScans.size
        ble.start(); ble.start(); ble.stop()
        assertEquals(before + 1, le.activeScans.size)
        ble.stop()
        assertEquals(before, le.activeScans.size)
        assertEquals(2, changes)

        ble.start()
        stateBroadcast(BluetoothAdapter.STATE_OFF)
        assertEquals(4, changes)
        stateBroadcast(BluetoothAdapter.STATE_ON)
        assertEquals(before + 2, le.activeScans.size)

        le.activeScans.last().scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        looper.idle()
        assertFalse(adapter.isEnabled)
        stateBroadcast(BluetoothAdapter.STATE_OFF)
        assertTrue(adapter.isEnabled)
        stateBroadcast(BluetoothAdapter.STATE_ON)
        assertEquals(before + 3, le.activeScans.size)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        stateBroadcast(BluetoothAdapter.STATE_OFF)
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun connectRetriesThenCalibratesBlinksAndPollsBattery() {
        val p = nix("00:00:00:00:00:04", unanswered = 3)
        val scanner = scanner(p.device to -63)
        val device = nixDevices(scanner).single()
        scanner.connect(device, true)
        // The wait is 3 × 16000 ms plus 2000 ms, 50 s in all; the fourth attempt is the one the
        // peripheral answers.
        idle(3 * 16000 + 2000)
        assertEquals(4, p.attempts)
        assertEquals(listOf(true, true, true, false), p.clients.map { shadowOf(it).isClosed })
        assertEquals(DeviceState.Ready, device.state)
        assertEquals(listOf(true, false), p.led)
        assertEquals("1AFF", device.services.toMap()["Scan_Device_Serial_Number"])
        assertEquals(0.87f, device.batteryLevel)
        p.set("2a19", byteArrayOf(50))
        shadowOf(p.gatt).setRssi(-84)
        idle(5000)
        assertEquals(0.5f, device.batteryLevel)
        assertEquals("-84 dB", device.services.toMap()["Scan_Device_Signal_Strength"])
    }

    @Test
    fun connectFailuresAndDisconnect() {
        // A peripheral that ignores nine attempts is still tried only four times and ends in
        // Timeout within 70 s. A calibration row one byte short gives ProtocolError and leaves the
        // device Disconnected.
        val ble = BleManager(app)
        val silent = nix("00:00:00:00:00:05", unanswered = 9)
        val never = ble.findDevice(silent.device.address) as NitroNixDevice
        assertEquals(DeviceError.Timeout, result(ble.connect(TaskScope.root(), never), 70000))
        assertEquals(4, silent.attempts)

        val short = ble.findDevice(nix("00:00:00:00:00:06", calib = 79).device.address) as NitroNixDevice
        assertEquals(DeviceError.ProtocolError, result(ble.connect(TaskScope.root(), short)))
        assertEquals(DeviceState.Disconnected, short.state)

        val p = nix("00:00:00:00:00:07")
        val device = connected(p)
        // A fresh activation keeps the scan from waiting on the activation check; the silent
        // peripheral then keeps the scan pending until the disconnect.
        activate(Date().time)
        p.readings += dark
        p.silent = true
        val scan = device.scan(TaskScope.root())
        looper.idle()
        assertEquals(Unit, result(ble.disconnect(TaskScope.root(), device)))
        // Disconnecting rejects the pending scan with NotConnected and closes the gatt.
        assertEquals(DeviceError.NotConnected, result(scan))
        assertEquals(DeviceState.Disconnected, device.state)
        assertTrue(shadowOf(p.gatt).isClosed)
    }

    @Test
    fun scanMeasuresThroughTheCalibration() {
        val p = nix("00:00:00:00:00:08")
        val device = connected(p)
        activate(Date().time)
        p.readings.addAll(listOf(dark, colour))
        val running = device.scan(TaskScope.root())
        looper.idle()
        // A second scan while one is running fails at once, which is why no looper time is given.
        assertEquals(DeviceError.Unreachable, result(device.scan(TaskScope.root()), 0))
        val sample = result(running) as ScanSample
        val (a, b, c) = listOf(40000.0, 12000.0, 700.0)
        val xyz = calibration.map { k ->
            (k[0] * a * a + k[1] * a * b + k[2] * a * c + k[3] * a + k[4] * b * b + k[5] * b * c + k[6] * b + k[7] * c * c + k[8] * c + k[9]) / 100
        }
        assertEquals(xyz, sample.observation.xyz.let { listOf(it.a, it.b, it.c) })
        assertEquals(WhitePoint.D50, sample.observation.whitePoint)
        assertEquals("1AFF", sample.serialNumber)
        assertEquals(listOf(true, false, true, false), p.led)

        // Using 0, 1, 1, 0 as the dark reading fails the scan with AmbientLight; the LED still
        // blinks once.
        assertEquals(DeviceError.AmbientLight, scan(p, device, intArrayOf(0, 1, 1, 0)))
        assertEquals(listOf(true, false, true, false), p.led.drop(4))

        // Only the dark reading is queued, so the scan times out within 17 s, after one LED blink.
        assertEquals(DeviceError.Timeout, result(device.scan(TaskScope.root()).also { p.readings += dark }, 17000))
        assertEquals(listOf(true, false), p.led.drop(8))
    }

    /**
     * Sets the private free-scan limit on the settings singleton by reflection;
     * freeScansThenUnauthorized puts it back to 0 in finally.
     */
    private fun freeScans(n: Int) = ScanSettings2::class.java.getDeclaredField("freeScanLimit").apply { isAccessible = true }.setInt(ScanSettings2.get(), n)

    @Test
    fun freeScansThenUnauthorized() {
        val p = nix("00:00:00:00:00:09")
        val device = connected(p)
        freeScans(2)
        try {
            repeat(2) { assertTrue(scan(p, device, dark, colour) is ScanSample) }
            assertEquals(DeviceError.UnauthorizedDevice, scan(p, device, dark, colour))
            assertEquals(DeviceState.Locked, device.state)
        } finally {
            freeScans(0)
        }
    }

    @Test
    fun storedActivationElseOnlineCheckLocks() {
        val p = nix("00:00:00:00:00:0A")
        val device = connected(p)
        activate(Date().time - 99 * day)
        assertTrue(scan(p, device, dark, colour) is ScanSample)
        activate(Date().time - 101 * day)
        p.readings.addAll(listOf(dark, colour))
        val online = device.scan(TaskScope.root())
        var outcome: Any? = null
        online.fail { outcome = it }
        // Polls up to 300 times, running the looper and sleeping 20 ms of real time between
        // rounds, until the scan settles.
        for (i in 0 until 300) { if (outcome != null) break; looper.idle(); Thread.sleep(20) }
        assertEquals(DeviceError.UnauthorizedDevice, outcome)
        assertEquals(DeviceState.Locked, device.state)
        assertFalse(app.getSharedPreferences("nd", Context.MODE_PRIVATE).contains("nix:1AFF"))
    }

    @Test
    fun deviceInfoAndDistance() {
        val p = nix("00:00:00:00:00:0B")
        val device = connected(p)
        shadowOf(p.gatt).setRssi(-63)
        idle(5000)
        assertEquals(0.35f, device.distance, 0.01f)
        assertNull(device.services.toMap()["Scan_Device_Firmware_Revision"])
        result(device.load(TaskScope.root()))
        val info = device.services.toMap()
        assertEquals(listOf("1.4", "B", "2.0", "87.0%"), listOf("Firmware", "Hardware", "Software", "Battery").map { info["Scan_Device_${it}_Revision"] ?: info["Scan_Device_$it"] })
        shadowOf(p.gatt).setRssi(-84)
        idle(5000)
        assertEquals(3.78f, device.distance, 0.01f)
    }

    /** A bare transport to [p], connected. */
    private fun link(p: NixPeripheral) = BleDevice(app, p.device, 0).also { assertEquals(Unit, result(it.connect(TaskScope.root()))) }

    /**
     * Puts the short id into a fixed 128-bit UUID template and pairs it with one fixed service
     * UUID.
     */
    private fun ref(id: String) = CharacteristicRef("bebc$id-c4ba-e4a6-4422-dbb176d3a537", UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537"), 0)

    @Test
    fun failedOperationsLeaveNoStaleWaiters() {
        val p = nix("00:00:00:00:00:0C")
        val b = link(p)
        // Discovery that cannot start fails this call only; a subscription fails with it, or
        // with a missing characteristic.
        p.hide(true)
        assertEquals(DeviceError.Unreachable, result(b.subscribeNotifications(TaskScope.root(), ref("4002"))))
        p.hide(false)
        assertEquals(DeviceError.NotConnected, result(b.subscribeNotifications(TaskScope.root(), ref("4099"))))

        // Each retry of a timed-out read waits for its own answer.
        p.silent = true
        val late = b.read(TaskScope.root(), ref("400e"))
        idle(6000)
        p.silent = false
        assertEquals(serial, (result(late, 4000) as? ByteArray)?.toList())

        // A write the stack refuses leaves no waiter to take the next write's answer.
        shadowOf(p.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        assertEquals(DeviceError.Unreachable, result(b.write(TaskScope.root(), ref("4003"), true)))
        shadowOf(p.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
        assertEquals(Unit, result(b.write(TaskScope.root(), ref("4003"), false)))
    }

    @Test
    fun refusedAndDroppedLinksAreClosed() {
        val p = nix("00:00:00:00:00:0D").apply { refused = 1 }
        val b = link(p)
        assertEquals(listOf(true, false), p.clients.map { shadowOf(it).isClosed })

        // The sensor drops the link while a read is in flight and a CCCD write waits behind it.
        p.silent = true
        b.read(TaskScope.root(), ref("400e"))
        b.subscribeNotifications(TaskScope.root(), ref("4002"))
        shadowOf(p.gatt).notifyDisconnection(p.device.address)
        idle(2500)
        // That CCCD write, refused for want of a gatt, leaves no waiter to stall the next one.
        p.silent = false
        assertEquals(Unit, result(b.connect(TaskScope.root())))
        b.subscribeNotifications(TaskScope.root(), ref("4002"))
        looper.idle()
        assertEquals(serial, (result(b.read(TaskScope.root(), ref("400e"))) as? ByteArray)?.toList())
    }

    @Test
    fun codecRules() {
        val coefficients = DoubleArray(10) { it * 1.5 - 3 }
        assertEquals(coefficients.toList(), NitroNixDevice.decodeCalibration(row(coefficients))!!.toList())
        assertNull(NitroNixDevice.decodeCalibration(ByteArray(79)))
        assertEquals("1AFF", NitroNixDevice.decodeSerialNumber(byteArrayOf(0x1A, 0xFF.toByte())))
        assertEquals("", NitroNixDevice.decodeSerialNumber(ByteArray(0)))
        assertEquals(0.87f, NitroNixDevice.decodeBatteryLevel(byteArrayOf(87)))
        assertNull(NitroNixDevice.decodeBatteryLevel(ByteArray(2)))
        val channels = byteArrayOf(1, 0, 2, 0, 0xFF.toByte(), 0xFF.toByte(), 4, 1)
        // Eight bytes are read as four little-endian 16-bit channels, 1, 2, 65535 and 260, and
        // channels 1, 3 and 2 are returned. Seven bytes give null.
        assertEquals(listOf(2.0, 260.0, 65535.0), NitroNixDevice.decodeAmbient(channels)!!.toList())
        assertNull(NitroNixDevice.decodeAmbient(ByteArray(7)))
    }
}
