/*
 * Drives the projects screens of MainActivity under Robolectric against the app's database and
 * signed-in user. Each test clears the database root and seeds projects and items with controlled
 * creation times. It then starts the activity and advances the main looper before checking views
 * and stored data. Helpers find the carousel fragment, the page at the carousel's centre, that
 * page's item list and the expandable projects list, so the checks read what is on screen. start()
 * and stop() are paired through the running flag, which lets one test restart the activity and
 * lets teardown skip tests that never started it.
 */
package com.bratavan.projects

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bratavan.cloud.CloudService
import com.bratavan.core.DatabaseHolder
import com.bratavan.deck.DeckDialog
import com.bratavan.deck.model.CardInfo
import com.bratavan.deck.model.DeckMatch
import com.bratavan.prisma.MainActivity
import com.bratavan.projects.model.MatchDetail
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.projects.view.ProjectItemHolder
import com.bratavan.projects.view.ProjectView
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.ToolbarTitleView
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Date

/**
 * Runs every test on one fixed screen size, so the carousel and lists get the same dimensions in
 * each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp")
class ProjectsTest {

    /**
     * Filled in setUp from the signed-in user; project() and item() use it as the owner, so it
     * must be set before either is called.
     */
    private lateinit var uid: String
    /**
     * Assigned only by start(); stop() reads it only when running is true, because a lateinit read
     * before assignment would throw.
     */
    private lateinit var app: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Clears all stored data so that each test starts with no projects;
        // firstStartCreatesProjectAndShowsItsPage relies on this to see exactly one project.
        DatabaseHolder.instance.root().removeValue()
        // The user arrives through a promise, so uid is set in its callback; the idle() that
        // follows gives that callback time to run before any test reads uid.
        CloudService.instance.user.done { uid = (it as FirebaseUser).uid }
        idle()
    }

    /**
     * Advances the main looper's clock by ms and runs whatever is due in that window; the default
     * is 2000 ms.
     */
    private fun idle(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Tells stop() whether there is an activity to tear down, and lets
     * lastShownPageIsShownOnNextStart stop and start again within one test.
     */
    private var running = false
    private fun start() { app = Robolectric.buildActivity(MainActivity::class.java).setup(); running = true; idle() }

    @After
    fun stop() { if (running) app.pause().stop().destroy(); running = false; idle() }

    /**
     * createdAt is set age milliseconds in the past, which fixes the order: a project with age
     * 60000 is one minute older than one with age 0, so the second one is listed first.
     */
    private fun project(title: String?, description: String?, age: Long) = Project.create(uid).apply {
        this.title = title; this.description = description; createdAt = Date(Date().time - age); save()
    }

    /**
     * Saves one item under p whose card uses code as both its first two fields and names it "Card
     * <code>"; the tests later read the code back from the card view and from the database.
     */
    private fun item(p: Project, code: String) =
        ProjectItem(p.id!!, uid, MatchDetail(DeckMatch(null, CardInfo(code, code, "Card $code", 0xFF336699.toInt(), "Deck", "D")))).apply { save() }

    /**
     * The carousel fragment is the one added under the tag "root".
     */
    private val slide get() = app.get().supportFragmentManager.findFragmentByTag("root") as ProjectsSlideFragment
    private val list get() = app.get().supportFragmentManager.fragments.filterIsInstance<ProjectsListFragment>().first()
    private val pages get() = slide.view!!.findViewById<RecyclerView>(R.id.fragment_projects_slide_recyclerview)
    /**
     * The visible page is the holder under the carousel's centre point; the !! throws if no page
     * is laid out there.
     */
    private val page: ProjectsSlideFragment.ProjectHolder
        get() = pages.getChildViewHolder(pages.findChildViewUnder(pages.width / 2f, pages.height / 2f)!!) as ProjectsSlideFragment.ProjectHolder
    /**
     * The list counts as expanded only while its view is VISIBLE.
     */
    private val expanded get() = slide.view!!.findViewById<View>(R.id.fragment_projects_slide_projects_list).visibility == View.VISIBLE
    private val toolbar get() = page.itemView.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
    private val items get() = page.itemView.findViewById<RecyclerView>(R.id.fragment_project_recyclerview)
    /**
     * Only attached item views are collected, and filterIsInstance drops the header row, so index
     * 0 is the first card.
     */
    private fun cards() = (0 until items.childCount).map { items.getChildViewHolder(items.getChildAt(it)) }.filterIsInstance<ProjectItemHolder>()
    private fun listHolder(position: Int) = list.recyclerView.findViewHolderForAdapterPosition(position)!!
    /**
     * Returns the first text found depth-first, or null if the view tree holds no TextView.
     */
    private fun text(v: View): String? = (v as? TextView)?.text?.toString() ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { text(g.getChildAt(it)) } }
    private fun codes() = cards().map { text(it.cardView) }
    /**
     * Reads the items straight from the database rather than from the screen. Equal startAt and
     * endAt on projectId select only p's items. The listener fills codes during idle(), so the
     * list stays empty if it has not fired by then.
     */
    private fun dbCodes(p: Project): List<String?> {
        var codes = listOf<String?>()
        DatabaseHolder.instance.root().child(ProjectItem.path()).orderByChild("projectId").startAt(p.id!!).endAt(p.id!!)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Each child is parsed as a ProjectItem, and the card code is taken from its
                    // MatchDetail content.
                    codes = snapshot.children.map { (ProjectItem.parser()(it).content as MatchDetail).match.card?.code }
                }
            })
        idle()
        return codes
    }
    /**
     * Runs the toolbar menu action as a tap would, then lets its effects settle.
     */
    private fun menu(id: Int) { toolbar.menu.performIdentifierAction(id, 0); idle() }
    /**
     * Project ids in the list fragment's own order.
     */
    private fun listed() = list.projects.list.map { it.id }

    /**
     * Clicks the first ImageButton among the toolbar's direct children; the tests expect this to
     * open the projects list.
     */
    private fun expand() {
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().first().performClick()
        idle()
    }

    /**
     * With an empty database, starting the app must create one project owned by uid, show it as
     * the page and hide the loading view. The logo must be set and the empty placeholder shown,
     * since the project has no items.
     */
    @Test
    fun firstStartCreatesProjectAndShowsItsPage() {
        start()
        val projects = list.projects.list
        assertEquals(1, projects.size)
        assertEquals(uid, projects[0].owner)
        assertEquals(projects[0], page.project)
        assertEquals(View.GONE, slide.view!!.findViewById<View>(R.id.fragment_projects_slide_loading_holder).visibility)
        assertNotNull(toolbar.findViewById<ImageView>(ToolbarTitleView.ID_LOGO).drawable)
        assertEquals(View.VISIBLE, page.itemView.findViewById<View>(R.id.fragment_project_empty).visibility)
    }

    /**
     * The list adapter holds header cells around the projects: position 1 creates a project, and
     * the projects start at position 2, newest first.
     */
    @Test
    fun carouselCreatesShowsSnapsDeletesAndCollapses() {
        val kitchen = project("kitchen", "north wall", 60_000)
        start()
        expand()
        assertTrue(expanded)
        // Clicking position 1 creates a project; as the newest one, it becomes list entry 0 and
        // the shown page.
        listHolder(1).itemView.performClick()
        idle()
        val created = list.projects.list[0]
        assertEquals(created, page.project)
        assertEquals(listOf(created.id, kitchen.id), listed())
        // The new project has no title, so its summary label shows "?"; kitchen's label shows the
        // upper-cased title and the description on two lines.
        assertEquals("?", (listHolder(2) as ProjectsListFragment.ProjectSummaryHolder).label.text.toString())
        assertEquals("KITCHEN\nnorth wall", (listHolder(3) as ProjectsListFragment.ProjectSummaryHolder).label.text.toString())
        // the header offset: two cells before the projects, one after
        assertEquals(2 + 2 + 1, list.recyclerView.adapter!!.itemCount)

        // Choosing kitchen's card both switches the page to kitchen and collapses the list.
        listHolder(3).itemView.findViewById<View>(R.id.view_project_summary_card).performClick()
        idle()
        assertEquals(kitchen, page.project)
        assertFalse(expanded)

        expand()
        // Deleting the new project at position 2 leaves one project in the list, one carousel
        // page, and kitchen still shown.
        listHolder(2).itemView.findViewById<View>(R.id.view_project_summary_delete).performClick()
        idle()
        assertEquals(listOf(kitchen.id), listed())
        assertEquals(1, pages.adapter!!.itemCount)
        assertEquals(kitchen, page.project)

        // Back closes the list that was opened again before the delete.
        app.get().onBackPressed()
        idle()
        assertFalse(expanded)
    }

    @Test
    fun projectPageShowsSelectsTrashesAndOpensCards() {
        // other is older, so p is the newest project and is shown at start; X belongs to other and
        // must not appear on p's page.
        val other = project("other", null, 60_000)
        val p = project("wall", null, 0)
        item(p, "A"); item(p, "B"); item(p, "C"); item(other, "X")
        start()
        assertEquals(p, page.project)
        // the header row comes first, then the project's items in the order they were added
        assertTrue(items.getChildAt(0) is ProjectView)
        assertEquals(listOf("A", "B", "C"), codes())
        // One header row plus p's three items; X is not counted.
        assertEquals(1 + 3, items.adapter!!.itemCount)
        assertEquals(View.GONE, page.itemView.findViewById<View>(R.id.fragment_project_empty).visibility)

        menu(R.id.fragment_project_actions_select)
        // The third card is clicked twice, so its selection toggles off again, leaving A and B
        // selected.
        cards()[0].container.performClick(); cards()[1].container.performClick(); cards()[2].container.performClick()
        cards()[2].container.performClick()
        assertEquals(listOf(true, true, false), cards().map { it.container.isSelected })
        // Trash removes the selected items from the page and from the database; both checks expect
        // only C to remain.
        menu(R.id.fragment_project_select_actions_trash)
        assertEquals(listOf("C"), codes())
        assertEquals(listOf("C"), dbCodes(p))

        menu(R.id.fragment_project_actions_select)
        cards()[0].container.performClick()
        assertTrue(cards()[0].container.isSelected)
        // Back leaves selection mode, which clears the selection.
        app.get().onBackPressed()
        idle()
        assertFalse(cards()[0].container.isSelected)

        // Tapping a card opens a DeckDialog in the page's navigation fragment, carrying the
        // project's title; back dismisses it.
        cards()[0].cardView.performClick()
        idle()
        val navigation = page.navigationFragment
        val dialog = navigation.childFragmentManager.fragments.filterIsInstance<DeckDialog>().single()
        assertEquals("wall", dialog.projectInfo)
        app.get().onBackPressed()
        idle()
        assertTrue(navigation.childFragmentManager.fragments.none { it is DeckDialog })
    }

    @Test
    fun lastShownPageIsShownOnNextStart() {
        // newer is listed at position 2 and older at position 3, so the click below moves the page
        // to older.
        val older = project("older", null, 60_000)
        val newer = project("newer", null, 0)
        start()
        assertEquals(newer, page.project)
        expand()
        listHolder(3).itemView.findViewById<View>(R.id.view_project_summary_card).performClick()
        idle()
        assertEquals(older, page.project)
        // A full stop and start recreates the activity; the page shown last must be shown again.
        stop()
        start()
        assertEquals(older, page.project)
    }

    @Test
    fun sorterPutsNewestFirst() {
        // sort(a, b) is true when a is not older than b: with old created 1000 ms earlier, (new,
        // old) gives true and (old, new) gives false. Equal projects give true.
        val sorter = ProjectsListFragment.ProjectDiffCallback()
        val old = project(null, null, 1000)
        val new = project(null, null, 0)
        assertTrue(sorter.sort(new, old))
        assertFalse(sorter.sort(old, new))
        assertTrue(sorter.sort(old, old))
    }
}
