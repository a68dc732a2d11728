/*
 * Tests the scanning flow end to end under Robolectric: the device scanner service, the shared
 * demo device, the Scan tab opened from MainActivity, and the scan records sent over the network.
 * A single Fake device type supplies sensors that report a distance and last-seen time but can
 * never connect. This lets the scanner's ordering, pruning, preference and failure reporting be
 * checked without real hardware. Requests are collected from the app's request queue, and the
 * record bodies are parsed as JSON. The demo device is a singleton whose state carries over
 * between tests, so it is reset before each test and demo mode is switched back on after each.
 */
package com.bratavan.scan

import android.os.Looper
import android.support.v4.app.FragmentManager
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.bratavan.cloud.CloudService
import com.bratavan.core.SingletonApplication
import com.bratavan.core.TaskScope
import com.bratavan.core.model.ColorValue
import com.bratavan.core.model.DataSource
import com.bratavan.core.model.Measurement
import com.bratavan.core.model.Reading
import com.bratavan.core.model.ScanSample
import com.bratavan.core.model.WhitePoint
import com.bratavan.deck.model.DeckMatch
import com.bratavan.prisma.MainActivity
import com.bratavan.prisma.startScanner
import com.bratavan.projects.model.Project
import com.bratavan.scan.device.BleDevice
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.DeviceStateListener
import com.bratavan.scan.device.demo.DemoDevice
import com.bratavan.scan.device.demo.DemoManager
import com.google.gson.JsonParser
import com.logging.printer.Logger
import io.sentry.Sentry
import io.sentry.event.Event
import org.jdeferred.DoneCallback
import org.jdeferred.impl.DeferredObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    // A sensor as a transport reports it; no transport can connect it.
    class Fake(override val address: String, override var distance: Float, override val lastSeen: Date = Date(),
               override val state: DeviceState = DeviceState.Disconnected) : BleDevice {
        /**
         * Every fake reports itself as this source, whatever address is given.
         */
        override val source = DataSource.NixMini
        override val rssi: Float? = null
        override val services = listOf<Pair<String, String>>()
        override fun update(device: BleDevice) {}
        /**
         * Never settles, so a scan on a fake stays pending; disconnect, by contrast, resolves at
         * once.
         */
        override fun scan(task: TaskScope) = DeferredObject<ScanSample, DeviceError, Unit>().promise()
        override fun disconnect(task: TaskScope) = DeferredObject<Unit, DeviceError, Unit>().resolve(Unit).promise()
        override fun release() {}
        override fun setStateListener(listener: DeviceStateListener) {}
    }

    /**
     * One shared instance for all tests; resetDemoDevice disconnects it before each test.
     */
    private val demo = DemoManager.DEMO_DEVICE
    /**
     * Filled by the queue listener that openScanTab adds; scanRecords() filters it.
     */
    private val requests = mutableListOf<Request<*>>()
    private var app: ActivityController<MainActivity>? = null
    /**
     * Hands a device to the scanner as though a fresh DemoManager had just discovered it.
     */
    private val found = { scanner: DeviceScanner, device: BleDevice -> scanner.onDeviceFound(DemoManager(), device) }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Sets the static field demoFlag through reflection (hence the null receiver). tearDown sets
     * it back to true, so tests that switch it off do not leak the setting.
     */
    private fun demoMode(on: Boolean) =
        DemoDevice::class.java.getDeclaredField("demoFlag").run { isAccessible = true; setBoolean(null, on) }

    // The Scan tab of a project's sheet, as MainActivity opens it; records the requests sent.
    private fun openScanTab(): Pair<LinearLayout, String> {
        // Adds a listener to the app-wide request queue; it records each request when it is
        // queued.
        SingletonApplication.Queue.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.add(request)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
        var id = ""
        // id is read right after then returns, so it holds the new project's id only if the
        // callback has already run.
        CloudService.instance.user.then(DoneCallback { id = Project.create(it.uid).id!! })
        MainActivity.showScanSheet(activity, id)
        idleFor(1000)
        // The tab's root view is cast to LinearLayout; the tests read child 0 as the device list,
        // child 1 as device info, child 2 as the scan button and child 3 as the status text.
        return scanTab(activity.supportFragmentManager)!!.view as LinearLayout to id
    }

    /**
     * Searches depth-first through each fragment's child manager, so a ScanFragment nested in the
     * sheet is found.
     */
    private fun scanTab(fm: FragmentManager): ScanFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? ScanFragment ?: scanTab(it.childFragmentManager) }

    /**
     * Keeps only requests whose URL ends in /scan-record and parses each body as a JSON object.
     */
    private fun scanRecords() = requests.filter { it.url.endsWith("/scan-record") }.map { JsonParser.parseString(String(it.body)).asJsonObject }

    private fun LinearLayout.text(i: Int) = (getChildAt(i) as TextView).text.toString()
    /**
     * The i-th row of the device list, which is the first child of the tab.
     */
    private fun LinearLayout.row(i: Int) = (getChildAt(0) as LinearLayout).getChildAt(i) as TextView

    @Before
    fun resetDemoDevice() {
        // Replaces any listener left on the shared demo device with one that ignores changes, then
        // disconnects the device, so no test starts with it connected.
        demo.setStateListener(object : DeviceStateListener {
            override fun onDeviceStateChanged(device: BleDevice) {}
        })
        DemoManager().disconnect(TaskScope.root(), demo)
    }

    @After
    fun tearDown() {
        // app is null for tests that never open the Scan tab, so each step is null-guarded.
        app?.pause()?.stop()?.destroy()
        demoMode(true)
    }

    @Test
    fun demoDeviceIsListedConnectedAndScannedToItsCard() {
        val scanner = startScanner()
        val (tab, projectId) = openScanTab()
        assertEquals("Demo 00:00:00:00:00: Not connected", tab.row(0).text)
        tab.row(0).performClick()
        idleFor(1300)
        assertEquals("Demo 00:00:00:00:00: Connecting", tab.row(0).text)
        idleFor(300)
        assertEquals("Demo 00:00:00:00:00: Ready", tab.row(0).text)
        assertEquals("Type: Demo\nState: Ready", tab.text(1))
        assertTrue(scanner.hasPreferredDevice())
        assertNull(ScanPrefs.get().getString("preferred_device", null))
        tab.getChildAt(2).performClick()
        idleFor(1000)
        val record = scanRecords().single()
        // The record's code must name a card in the first collection; that card's colour is what
        // the project is expected to store.
        val card = ScanFragment.collections().first().cards.single { it.code == record["code"].asString }
        assertEquals(0.0, record["deltae"].asDouble, 1e-9)
        assertTrue(record["saved"].asBoolean)
        var colors = listOf<Int>()
        Project.load(projectId).then(DoneCallback { colors = it.colors })
        idleFor(100)
        assertEquals(listOf(card.color.argb()), colors)
    }

    @Test
    fun scanWithoutDeviceShowsNotConnectedUntilAConnectAndARunningScanIsShared() {
        startScanner()
        val tab = openScanTab().first
        tab.getChildAt(2).performClick()
        // Scanning with nothing connected shows this message at once, without waiting for the
        // looper.
        assertEquals("No sensor connected", tab.text(3))
        tab.row(0).performClick()
        idleFor(1600)
        // Connecting the demo device clears the status text.
        assertEquals("", tab.text(3))
        demoMode(false)
        val first = demo.scan(TaskScope.root())
        // With demo mode off, a second scan request while one is running gets the same promise
        // back, so the two button clicks below share one scan and send one record.
        assertSame(first, demo.scan(TaskScope.root()))
        tab.getChildAt(2).performClick()
        tab.getChildAt(2).performClick()
        idleFor(1000)
        assertTrue(first.isResolved)
        assertEquals(1, scanRecords().size)
    }

    @Test
    fun tabOpenedWhileADeviceIsConnectedShowsItsInfo() {
        // The device is connected before the tab exists, so the tab must read the current state
        // when it opens.
        startScanner().connect(demo, false)
        idleFor(1600)
        assertEquals("Type: Demo\nState: Ready", openScanTab().first.text(1))
    }

    @Test
    fun scannerInsertsNearDevicesByDistanceAndPrunesLostOnes() {
        val scanner = startScanner()
        val removed = mutableListOf<List<Int>>()
        scanner.addListener(object : DeviceScanner.Listener {
            override fun onDeviceAdded(device: BleDevice) {}
            override fun onDeviceMoved(device: BleDevice, to: Int) {}
            override fun onDevicesRemoved(positions: List<Int>) { removed.add(positions.toList()) }
            override fun onDeviceConnected(device: BleDevice) {}
            override fun onDeviceDisconnected(device: BleDevice) {}
            override fun onDeviceUpdated(device: BleDevice) {}
            override fun onScanChanged() {}
        })
        val now = Date().time
        val far = Fake("far", 7f)
        val idle = Fake("idle", 3f, Date(now - 61000))
        val recent = Fake("recent", 1f, Date(now - 30000))
        val connected = Fake("connected", 2f, Date(now - 21000), DeviceState.Ready)
        val leaving = Fake("leaving", 5f)
        listOf(far, idle, recent, connected, leaving).forEach { found(scanner, it) }
        assertEquals(listOf(recent, connected, idle, leaving), scanner.devices)
        leaving.distance = 11f
        idleFor(5000)
        assertEquals(listOf(recent), scanner.devices)
        assertEquals(listOf(listOf(1, 2, 3)), removed)
    }

    @Test
    fun preferredDeviceIsStoredAndReconnectedButTheDemoOneIsNot() {
        val scanner = startScanner()
        val device = Fake("AA", 2f)
        found(scanner, device)
        var error: DeviceError? = null
        // Passing true asks for the device to be remembered; the address is stored even though the
        // fake can never connect, so the connect fails with Unreachable.
        scanner.connect(device, true).fail { error = it }
        idleFor(600)
        assertEquals(DeviceError.Unreachable, error)
        assertEquals("AA", ScanPrefs.get().getString("preferred_device", null))
        // Finding the preferred address again makes the device current.
        found(scanner, device)
        assertSame(device, scanner.currentDevice)
        // A new scanner with a stored preference starts scanning, shown by a non-null elapsed
        // time, and adopts any device with that address.
        val restarted = startScanner()
        assertTrue(restarted.getScanElapsed() != null)
        found(restarted, Fake("AA", 3f))
        assertEquals("AA", restarted.currentDevice?.address)
        // Storing the demo address as the preference does not count as having a preferred device.
        ScanPrefs.get().edit().putString("preferred_device", DemoManager.DEMO_ADDRESS).commit()
        assertFalse(startScanner().hasPreferredDevice())
    }

    @Test
    fun scanRequestsAreCountedAndTheFourthFailureIsReportedOnce() {
        val scanner = startScanner()
        scanner.requestScan()
        scanner.requestScan()
        assertEquals(listOf<BleDevice>(demo), scanner.devices)
        scanner.releaseScan()
        assertTrue(scanner.getScanElapsed() != null)
        scanner.releaseScan()
        assertNull(scanner.getScanElapsed())
        val events = mutableListOf<Event>()
        Sentry.getStoredClient().addShouldSendEventCallback { events.add(it); false }
        val device = Fake("BB", 2f)
        repeat(5) {
            // it == 3 is the fourth attempt; the event's message must include this line.
            if (it == 3) Logger.tag("ScanTest").d("before connecting")
            scanner.connect(device, false)
            idleFor(600)
        }
        assertEquals(1, events.size)
        assertEquals(Event.Level.WARNING, events[0].level)
        assertTrue(events[0].message.contains("ScanTest: before connecting"))
    }

    @Test
    fun disconnectingTheDemoDeviceRejectsItsPendingConnectAndScan() {
        // With demo mode off, the demo device is still Connecting after 600 ms, so a pending
        // connect can be caught.
        demoMode(false)
        val scanner = startScanner()
        var connectError: DeviceError? = null
        scanner.connect(demo, true).fail { connectError = it }
        idleFor(600)
        assertEquals(DeviceState.Connecting, demo.state)
        // Disconnecting while the connect is pending rejects it with Unreachable.
        scanner.disconnect(true)
        assertEquals(DeviceError.Unreachable, connectError)
        scanner.connect(demo, true)
        idleFor(1600)
        var scanError: DeviceError? = null
        demo.scan(TaskScope.root()).fail { scanError = it }
        // The same applies to a scan in progress: disconnecting rejects it with Unreachable.
        scanner.disconnect(true)
        assertEquals(DeviceError.Unreachable, scanError)
    }

    @Test
    fun nearestCardHasTheSmallestDeltaE() {
        val cards = ScanFragment.collections().flatMap { it.cards }
        val target = cards[7]
        val c = target.color.xyz
        val sample = ScanSample(DataSource.Demo, Measurement(WhitePoint.D65, Reading(c.a * 1.02, c.b, c.c * 0.99)), null, null)
        val match = ScanFragment.nearest(sample)
        assertSame(target, match.card)
        assertTrue(match.deltae()!! > 0)
        assertTrue(cards.all { it === target || DeckMatch(sample, it).deltae()!! > match.deltae()!! })
    }

    @Test
    fun scanRecordJsonHasEmptyStringsNotNullsWithoutUserOrCard() {
        // Without a user, sample or card, the string fields are written as empty strings, and the
        // sample-derived fields are left out altogether.
        val empty = ScanRecord.gson.toJsonTree(ScanRecord(DeckMatch(null, null), null, false)).asJsonObject
        listOf("user", "code", "serialNumber", "collection", "collectionCode").forEach { assertEquals("", empty[it].asString) }
        assertEquals("com.bratavan.ashland.android", empty["bundle"].asString)
        assertFalse(empty.has("observation") || empty.has("match") || empty.has("deltae"))
        val sample = ScanSample(DataSource.NixPro, ColorValue(0.2, 0.3, 0.4, WhitePoint.D50).toColor(), null, "SN1")
        val json = ScanRecord.gson.toJsonTree(ScanRecord(DeckMatch(sample, null), null, true)).asJsonObject
        // NixPro is written as the number 2, and the observation keeps the given XYZ values; index
        // 1 is 0.3.
        assertEquals(2, json["source"].asInt)
        assertEquals("SN1", json["serialNumber"].asString)
        assertEquals(0.3, json["observation"].asJsonObject["xyz"].asJsonArray[1].asDouble, 0.0)
        assertTrue(json["saved"].asBoolean)
    }
}
