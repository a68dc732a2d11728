/*
 * Robolectric tests of MainActivity's three stacked frames: the project page, the bottom sheet
 * holding the scan and fan-deck tabs, and a full-screen frame. Every test starts with launch,
 * which saves a project titled Kitchen for the signed-in user, builds the activity and then moves
 * the main looper on so posted work runs. The helpers find views by walking the layer trees, open
 * the sheet through the page's add button, and drive the sheet's slide by calling
 * BottomSheetBehavior's callback directly. The tests then check fragments, status bar colour, page
 * alpha and scale, and what each back press undoes, in order.
 */
package com.bratavan.ui

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bratavan.ashland.android.R
import com.bratavan.cloud.CloudService
import com.bratavan.deck.DeckCardView
import com.bratavan.deck.DeckDialog
import com.bratavan.deck.DeckFragment
import com.bratavan.deck.card.CardCatalog
import com.bratavan.deck.model.DeckMatch
import com.bratavan.prisma.MainActivity
import com.bratavan.projects.ProjectFragment
import com.bratavan.projects.ProjectsSlideFragment
import com.bratavan.projects.model.MatchDetail
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.scan.ScanFragment
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SheetTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var project: Project
    /**
     * Status bar colour when nothing covers the page; the blend test darkens it by the sheet
     * offset.
     */
    private val primary = Color.parseColor("#1565C0")

    /**
     * Advances the main looper's clock two seconds and runs what falls due, including delayed
     * posts and the database listeners posted there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun launch() {
        // project is assigned inside the callback, so the tests depend on it having run by the end
        // of launch.
        CloudService.instance.user.done { project = Project.create(it.uid).apply { title = "Kitchen"; save() } }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    // A live activity would keep following the shared in-process database into the next test.
    @After
    fun finish() { if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy(); idle() }

    // The activity's layers: the page, the sheet and the full screen frame.
    private fun layer(index: Int) = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index) as FrameView

    /**
     * Depth first, the root before its children and children in index order, so first picks the
     * outermost, earliest match.
     */
    private fun <T : View> all(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)) else listOf()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: listOf())

    private fun shown(root: View) = root.isShown && root.width > 0

    /**
     * Searches the whole page tree for the id and takes the first shown match, so a hidden view
     * with the same id is passed over.
     */
    private fun addButton() = all(layer(0), View::class.java).first { it.id == R.id.fragment_project_add && shown(it) }

    private fun openSheet() {
        addButton().performClick()
        idle()
    }

    private fun tabs() = activity.supportFragmentManager.fragments.filterIsInstance<TabsFragment>()

    // Touches the page where the add button is; true when something on the page takes it.
    private fun tapAddButton(): Boolean {
        val button = IntArray(2).also { addButton().getLocationInWindow(it) }
        val page = IntArray(2).also { layer(0).getLocationInWindow(it) }
        // Centre of the button in page coordinates: its window position minus the page's window
        // position, plus half its size; a 56-pixel button at window x 300 on a page at x 0 gives
        // 328.
        val x = button[0] - page[0] + addButton().width / 2f
        val y = button[1] - page[1] + addButton().height / 2f
        val time = SystemClock.uptimeMillis()
        return layer(0).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    }

    private fun slide(offset: Float) {
        // Reads BottomSheetBehavior's private field named callback and calls onSlide on it
        // directly, so no drag or layout happens; offsets run from -1 hidden through 0 collapsed
        // to 1 expanded.
        val field = BottomSheetBehavior::class.java.getDeclaredField("callback").also { it.isAccessible = true }
        (field.get(BottomSheetBehavior.from(layer(1).getChildAt(0))) as BottomSheetBehavior.BottomSheetCallback).onSlide(layer(1).getChildAt(0), offset)
    }

    @Test
    fun addButtonOpensTheScanAndFanDeckTabsOnce() {
        launch()
        assertTrue(tapAddButton())
        openSheet()

        val navigations = tabs().single().tabs.map { it.fragment as NavigationFragment }
        assertEquals(listOf(ScanFragment::class.java, DeckFragment::class.java),
            navigations.map { it.childFragmentManager.fragments.single().javaClass })
        val toolbar = all(layer(1), Toolbar::class.java).single { shown(it) }
        assertEquals(R.drawable.ic_cross, shadowOf(toolbar.navigationIcon).createdFromResId)
        // With the sheet open, the same tap is no longer taken by the page.
        assertFalse(tapAddButton())

        // Asking for the scan sheet again while it is open must not add a second TabsFragment.
        MainActivity.showScanSheet(activity, project.id!!)
        idle()
        assertEquals(1, tabs().size)
    }

    @Test
    fun statusBarFollowsTheSlideAndHidingRestoresThePage() {
        launch()
        openSheet()
        assertEquals(Color.BLACK, activity.window.statusBarColor)

        activity.onBackPressed()
        idle()
        assertEquals(View.GONE, layer(1).visibility)
        assertEquals(0, layer(1).childCount)
        assertTrue(tabs().isEmpty())
        assertTrue(layer(0).userInteractionEnabled)
        assertEquals(primary, activity.window.statusBarColor)
        assertFalse(activity.isFinishing)

        openSheet()
        // The toolbar's only ImageButton is its navigation button, the cross checked in the first
        // test; clicking it hides the sheet as back does.
        all(all(layer(1), Toolbar::class.java).single { shown(it) }, ImageButton::class.java).single().performClick()
        idle()
        assertTrue(tabs().isEmpty())
        assertEquals(primary, activity.window.statusBarColor)
    }

    @Test
    fun pickingAFanDeckCardSavesItIntoTheProject() {
        launch()
        val before = project.modified
        openSheet()
        // Of the images whose grandparent is the TabsFragment's view, index 1 belongs to the
        // second tab, Deck, by the order the first test checks.
        all(layer(1), ImageView::class.java).filter { it.parent.parent == tabs().single().view }[1].performClick()
        idle()
        val card = CardCatalog.collections[1].cards[2]
        all(layer(1), DeckCardView::class.java).first { all(it, TextView::class.java).any { t -> t.text == card.code } }.performClick()
        idle()

        assertTrue(tabs().isEmpty())
        var saved: Project? = null
        Project.load(project.id!!).done { saved = it }
        idle()
        // The project holds exactly the one picked colour, and its modified time has moved past
        // the one read before opening.
        assertEquals(listOf(card.color.argb()), saved!!.colors)
        assertTrue(saved!!.modified.after(before))
        assertTrue(all(layer(0), DeckCardView::class.java).any { v -> shown(v) && all(v, TextView::class.java).any { it.text == card.code } })
    }

    @Test
    fun fullScreenFragmentShowsOnceAndHides() {
        launch()
        val first = Fragment()
        (activity as SheetListener).showFullScreenFragment(first)
        (activity as SheetListener).showFullScreenFragment(Fragment())
        idle()
        assertEquals(View.VISIBLE, layer(2).visibility)
        assertEquals(listOf(first), activity.supportFragmentManager.fragments.filter { it.id == layer(2).id })
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)

        (activity as SheetListener).hideFullScreen()
        // Hiding takes effect at once; these checks run without idling.
        assertEquals(View.GONE, layer(2).visibility)
        assertEquals(primary, activity.window.statusBarColor)
    }

    @Test
    fun blendColorDarkensThePrimaryColourBySheetOffset() {
        launch()
        openSheet()
        slide(-1f)
        assertEquals(primary, activity.window.statusBarColor)
        slide(-0.5f)
        // Offset -0.5 halves each channel of primary (red 21 to 10, green 101 to 50, blue 192 to
        // 96, truncated), so the darkening grows as the sheet moves away from hidden.
        assertEquals(Color.rgb(Color.red(primary) / 2, Color.green(primary) / 2, Color.blue(primary) / 2), activity.window.statusBarColor)
        slide(0f)
        assertEquals(Color.BLACK, activity.window.statusBarColor)
    }

    @Test
    fun slideFadesAndShrinksThePage() {
        launch()
        openSheet()
        val page = layer(0)
        // Offset to (alpha, scale): the three points lie on alpha = (1 - offset) / 2 and scale =
        // 0.98 - 0.02 × offset, so the page fades out and shrinks by 4% from hidden to expanded.
        listOf(-1f to (1f to 1f), 0f to (0.5f to 0.98f), 1f to (0f to 0.96f)).forEach { (offset, expected) ->
            slide(offset)
            assertEquals(expected.first, page.alpha, 0.001f)
            assertEquals(expected.second, page.scaleX, 0.001f)
            assertEquals(expected.second, page.scaleY, 0.001f)
        }
    }

    @Test
    fun backClearsTheBackTargetThenPopsThenAsksTheListenerThenLeaves() {
        // A second project, saved before launch, gives the projects slide a second page for the
        // two-page steps below.
        CloudService.instance.user.done { Project.create(it.uid).apply { createdAt = Date(0); save() } }
        launch()
        val card = CardCatalog.collections[0].cards[0]
        // An item holding a deck match for the first catalogue card gives the page a card, which
        // the dialog step opens.
        CloudService.instance.user.done { ProjectItem(project.id!!, it.uid, MatchDetail(DeckMatch(null, card))).save() }
        idle()

        // Two pages in view, both selecting: back goes only to the selected page, the one under the centre.
        val slide = activity.supportFragmentManager.fragments.filterIsInstance<ProjectsSlideFragment>().single()
        slide.onPositionChanged(0.25f)
        idle()
        val bars = activity.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>()
            .sortedBy { IntArray(2).also { xy -> it.view!!.getLocationInWindow(xy) }[0] }.map { all(it.view!!, Toolbar::class.java).single() }
        fun selecting() = bars.map { it.menu.findItem(R.id.fragment_project_select_actions_trash) != null }
        bars.forEach { it.menu.performIdentifierAction(R.id.fragment_project_actions_select, 0) }
        idle()
        assertEquals(listOf(true, true), selecting())
        activity.onBackPressed()
        idle()
        assertEquals(listOf(false, true), selecting())
        // At position 1 the right page is the selected one, so the next back clears only its
        // selection.
        slide.onPositionChanged(1f)
        idle()
        activity.onBackPressed()
        idle()
        assertEquals(listOf(false, false), selecting())
        slide.onPositionChanged(0f)
        idle()
        // Back at position 0, a single page is both resumed and shown, and the remaining steps run
        // on it.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().single { it.isResumed && shown(it.view!!) }
        val toolbar = all(page.view!!, Toolbar::class.java).single()

        toolbar.menu.performIdentifierAction(R.id.fragment_project_actions_select, 0)
        idle()
        assertNotNull(toolbar.menu.findItem(R.id.fragment_project_select_actions_trash))
        activity.onBackPressed()
        idle()
        assertNotNull(toolbar.menu.findItem(R.id.fragment_project_actions_select))

        all(page.view!!, DeckCardView::class.java).first { shown(it) }.performClick()
        idle()
        assertTrue(page.childFragmentManager.fragments.last() is DeckDialog)
        activity.onBackPressed()
        idle()
        assertTrue(page.childFragmentManager.fragments.single() is ProjectFragment)

        all(toolbar, ImageButton::class.java).single().performClick()
        idle()
        val list = activity.findViewById<View>(R.id.fragment_projects_slide_projects_list)
        assertEquals(View.VISIBLE, list.visibility)
        activity.onBackPressed()
        idle()
        assertEquals(View.INVISIBLE, list.visibility)
        assertFalse(activity.isFinishing)

        // With nothing left to undo, back finishes the activity; isFinishing is set at once, so no
        // idle is needed.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
