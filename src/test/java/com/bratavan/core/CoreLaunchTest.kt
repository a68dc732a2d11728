/*
 * Robolectric tests that launch MainActivity and check the build authorization flow, the launch
 * report and string lookups. A RequestQueue event listener records every queued and finished
 * request so tests can filter them by URL part; it is added when the test object is built and
 * removed after each test. startAndWaitForTheDashboard runs the main looper until the
 * authorization request has finished. answer feeds a chosen server error to that request without
 * using the network.
 */
package com.bratavan.core

import android.os.Looper
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.bratavan.ashland.android.R
import com.bratavan.cloud.CloudService
import com.bratavan.prisma.ExpiredFragment
import com.bratavan.prisma.MainActivity
import com.bratavan.projects.model.Project
import com.bratavan.scan.device.DeviceState
import com.bratavan.ui.NavigationFragment
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

// MainActivity as the app starts it. The dashboard (dashboard.vendor.example) cannot be reached
// here: every request to it fails.
@RunWith(RobolectricTestRunner::class)
class CoreLaunchTest {

    private val queued = mutableListOf<Request<*>>()
    private val finished = mutableListOf<Request<*>>()
    /**
     * Both lists are touched only under this lock, which requests also takes when it reads them.
     */
    private val listener = RequestQueue.RequestEventListener { request, event ->
        synchronized(this) {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request)
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request)
        }
    }
    private val prefs = AppConfiguration.SharedPreferences(SingletonApplication.get())

    init {
        SingletonApplication.Queue.addRequestEventListener(listener)
    }

    @After
    fun tearDown() = SingletonApplication.Queue.removeRequestEventListener(listener)

    private fun requests(path: String, list: List<Request<*>>) = synchronized(this) { list.filter { it.url.contains(path) } }

    private fun startAndWaitForTheDashboard(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A real-time limit of 20 s; the loop sleeps 20 ms between runs of the main looper so the
        // request can finish on Volley's own threads.
        val until = System.currentTimeMillis() + 20000
        while (requests("authorize-build", finished).isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more simulated second lets any work queued after the response run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    private fun root(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("root")

    @Test
    fun firstStartGoesThroughAndABlockedBuildShowsTheExpiredScreen() {
        // A first launch leaves the b flag false; once it is set to true, the next launch shows
        // the expired screen with its text.
        assertFalse(root(startAndWaitForTheDashboard()) is ExpiredFragment)
        assertFalse(prefs.getBoolean("b", false))
        prefs.edit().putBoolean("b", true).commit()
        // Clearing finished makes the next launch wait for its own authorization request.
        finished.clear()
        val expired = root(startAndWaitForTheDashboard())
        assertTrue(expired is ExpiredFragment)
        assertEquals("This build has expired.", expired!!.view!!.findViewById<TextView>(R.id.fragment_expired_text).text)
    }

    @Test
    fun aSuccessfulCheckIsRememberedForAWeek() {
        val day = 24L * 60 * 60 * 1000
        // A stored time 6 days back still counts, so authorize resolves without a request; 8 days
        // back, it queues exactly one request and stays pending.
        prefs.edit().putLong("la", Date().time - 6 * day).commit()
        assertTrue(AppConfiguration.authorize().isResolved)
        assertTrue(requests("authorize-build", queued).isEmpty())
        prefs.edit().putLong("la", Date().time - 8 * day).commit()
        assertTrue(AppConfiguration.authorize().isPending)
        assertEquals(1, requests("authorize-build", queued).size)
    }

    // Hands the build check's request an answer of the dashboard, as Volley's dispatcher would.
    private fun answer(status: Int, text: String): Boolean {
        // Stopping the queue keeps the request from being dispatched, so only the error delivered
        // here reaches it.
        SingletonApplication.Queue.stop()
        queued.clear()
        val check = AppConfiguration.authorize()
        val request = requests("authorize-build", queued).single()
        // parseNetworkError is protected in Volley's Request, so it is called by reflection to
        // build the error ApiRequest would make from this response.
        val parse = ApiRequest::class.java.getDeclaredMethod("parseNetworkError", VolleyError::class.java).apply { isAccessible = true }
        request.deliverError(parse.invoke(request, ServerError(NetworkResponse(status, text.toByteArray(), false, 0, listOf()))) as VolleyError)
        // Cancelling keeps the restarted queue from sending the request.
        request.cancel()
        SingletonApplication.Queue.start()
        return check.isRejected
    }

    @Test
    fun notAuthorizedBlocksTheBuildAndThenEveryFailureKeepsItBlocked() {
        // A 500 leaves the check unrejected. A 403 with that text rejects it and sets the b flag,
        // after which even a 500 rejects.
        assertFalse(answer(500, "Server busy"))
        assertTrue(answer(403, "Build not authorized"))
        assertTrue(prefs.getBoolean("b", false))
        assertTrue(answer(500, "Server busy"))
    }

    @Test
    fun launchLogsOneBuildReport() {
        var user = ""
        // Records the uid that the launch should report.
        CloudService.instance.user.done { user = it.uid }
        startAndWaitForTheDashboard()
        val reports = requests("build-report", queued)
        assertEquals(1, reports.size)
        // The report body is JSON with type, bundle and user fields.
        val json = JsonParser.parseString(String(reports[0].body)).asJsonObject
        assertEquals("launch", json["type"].asString)
        assertEquals("com.bratavan.ashland.android", json["bundle"].asString)
        assertTrue(user.isNotEmpty())
        assertEquals(user, json["user"].asString)
    }

    @Test
    fun deviceStatesAndMenuTitlesShowWordsFromTheStringTable() {
        assertEquals("Ready", DeviceState.Ready.describe())
        assertEquals("Unauthorized", DeviceState.Locked.describe())
        // A missing key comes back as the key itself.
        assertEquals("No_Such_Key", Strings["No_Such_Key"])
        CloudService.instance.user.done { Project.create(it.uid).apply { title = "Kitchen"; save() } }
        val activity = startAndWaitForTheDashboard()
        // The single NavigationFragment that is resumed and visible is the page whose toolbar is
        // checked.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().single { it.isResumed && it.view!!.isShown }
        val toolbar = page.view!!.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
        assertEquals("Select", toolbar.menu.findItem(R.id.fragment_project_actions_select).title)
        // Entering selection mode swaps the menu, which then holds the trash action titled Delete.
        toolbar.menu.performIdentifierAction(R.id.fragment_project_actions_select, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Delete", toolbar.menu.findItem(R.id.fragment_project_select_actions_trash).title)
    }
}
