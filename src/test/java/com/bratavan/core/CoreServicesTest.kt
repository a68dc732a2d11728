/*
 * Robolectric tests of configuration loading, the crash log buffer, TaskScope lifetimes and
 * DeferredUtil.delay, driven by advancing the main looper's simulated clock.
 */
package com.bratavan.core

import android.os.Looper
import com.logging.printer.Logger
import org.jdeferred.DoneCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreServicesTest {

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun configurationComesFromTheAssetsWithDefaultsForMissingSections() {
        assertTrue(AppConfiguration.instance.production)
        // A section absent from the configuration yields an object with default values.
        assertFalse(ConfigLoader.get("NoSuchSection", AppConfiguration::class.java).production)
        assertEquals("ashland", ConfigLoader.getAppName())
    }

    @Test
    fun crashLogKeepsTheNewest60LinesNewestFirst() {
        val log = Logger.tag("Test")
        (1..70).forEach { log.d("line $it") }
        // The text ends with a separator, so the empty last piece of the split is dropped.
        val lines = CrashLogAdapter.instance.getLogText().split(app.system.LineSeparator.lineSeparator).dropLast(1)
        assertEquals(60, lines.size)
        assertEquals("Test: line 70", lines.first())
        assertEquals("Test: line 11", lines.last())
    }

    @Test
    fun forkEndsOnceWithItsParentOrItsTaskChildWithItsParentDelayedChildAfterItsDelay() {
        val root = TaskScope.root()
        val (end, fork) = TaskScope.fork(root)
        var ends = 0
        fork.done.then(DoneCallback { ends++ })
        end()
        TaskScope.resolve(root)
        // Ending the fork, resolving its root and then ending it again still runs its done
        // callback only once.
        end()
        assertEquals(1, ends)
        val parent = TaskScope.root()
        val (_, fork2) = TaskScope.fork(parent)
        val child = TaskScope.child(parent, "c")
        assertFalse(fork2.isDone || child.isDone)
        TaskScope.resolve(parent)
        assertTrue(fork2.isDone && child.isDone)
        assertEquals(listOf("c"), child.labels)
        // The delayed child is done exactly at 1000 ms of simulated time, not at 999.
        val (_, delayed) = TaskScope.delayedChild(TaskScope.root(), 1000)
        idleFor(999)
        assertFalse(delayed.isDone)
        idleFor(1)
        assertTrue(delayed.isDone)
    }

    @Test
    fun delayResolvesAfterItsTimeUnlessTheScopeEndsFirst() {
        var value: String? = null
        DeferredUtil.delay(TaskScope.root(), 500, "v").then(DoneCallback { value = it })
        idleFor(499)
        assertNull(value)
        idleFor(1)
        assertEquals("v", value)
        val (end, scope) = TaskScope.fork(TaskScope.root())
        val ended = DeferredUtil.delay(scope, 500, "w")
        // Ending the scope before 500 ms rejects the pending delay instead of resolving it.
        end()
        idleFor(1000)
        assertTrue(ended.isRejected)
    }
}
