/*
 * Shows projects as full-screen horizontal pages, one per project, with a project list hidden
 * behind them. ProjectsAdapter turns each list item into a ProjectHolder whose frame hosts a
 * NavigationFragment that wraps a ProjectFragment. The fragment is attached when the page reaches
 * the window and filled in when the holder's ActiveProjectSaver runs. The list fragment and the
 * pages share position through ProjectsListener: list movement scrolls the pages, and tapping the
 * navigation icon slides the pages aside to reveal the list. A loading screen covers the pages
 * until the first ActiveProjectSaver runs. That run stores the active project id and animates the
 * logo onto the centered page.
 */
package com.bratavan.projects

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.animation.DynamicAnimation
import android.support.animation.SpringAnimation
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.bratavan.core.DatabaseHolder
import com.bratavan.core.ItemAdapter
import com.bratavan.core.ItemList
import com.bratavan.projects.model.Project
import com.bratavan.ui.ToolbarTitleView
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.TransitionUtils

class ProjectsSlideFragment: Fragment(), ProjectsListFragment.ProjectsListener {

    /**
     * Handed to each ProjectHolder's ProjectFragment as onAddClick when the holder is built, so it
     * must be set before the adapter creates holders.
     */
    var onProjectSelected: ((Project) -> Boolean)? = null

    private val tag = "ProjectsSlideFragment"
    private val activeProjectKey = "ActiveProject"

    /**
     * The list shown beside the pages. Its items back the adapter, and it reports scroll position
     * and settling back through this listener.
     */
    private val projectsFragment = ProjectsListFragment()

    /**
     * Main-thread handler that runs the delayed ActiveProjectSaver callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var layoutManager: ProjectsLayoutManager
    private lateinit var projectsListContainer: ViewGroup
    private lateinit var loadingHolder: ViewGroup
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar

    /**
     * The adapter is built here rather than in onCreateView, so it shares the list fragment's
     * project list across view re-creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        projectsFragment.listener = this
        adapter = ProjectsAdapter(projectsFragment.projects)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_projects_slide, container, false)

        loadingHolder = view.findViewById(R.id.fragment_projects_slide_loading_holder)
        projectsListContainer = view.findViewById(R.id.fragment_projects_slide_projects_list)
        recyclerView = view.findViewById(R.id.fragment_projects_slide_recyclerview)
        progressBar = view.findViewById(R.id.fragment_projects_slide_progress)

        layoutManager = ProjectsLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.setBackgroundColor(Color.TRANSPARENT)

        // Whichever page sits under the recycler's center becomes selectedHolder, which moves back
        // handling to that page.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val v = rv.findChildViewUnder(rv.width * 0.5f, rv.height * 0.5f) ?: return
                selectedHolder = rv.getChildViewHolder(v) as? ProjectHolder
            }
        })

        // Makes flings settle on exactly one page.
        PagerSnapHelper().attachToRecyclerView(recyclerView)

        // The list stays invisible until setExpanded(true) reveals it.
        projectsListContainer.visibility = View.INVISIBLE

        fragmentManager!!
            .beginTransaction()
            .replace(R.id.fragment_projects_slide_projects_list, projectsFragment)
            .commit()

        setPagesShown(true, false)

        // fade in
        progressBar.alpha = 0f
        ObjectAnimator.ofFloat(progressBar, View.ALPHA, 1f)
            .apply {
                duration = 400L
            }
            .start()

        return view
    }

    override fun onResume() {
        super.onResume()
        adapter?.startListening()
    }

    /**
     * Collapses before stopping updates, so a paused screen never stays with the pages slid aside.
     */
    override fun onPause() {
        setExpanded(false)
        adapter?.stopListening()
        super.onPause()
    }

    /**
     * Holds a ProjectsAdapter once onCreate has run. Null before that, so the lifecycle calls use
     * safe calls.
     */
    private var adapter: ProjectsAdapter? = null

    /**
     * True while the pages are slid aside and the project list is showing.
     */
    private var expanded = false

    /**
     * Animates between the collapsed and expanded layouts. A repeated call with the current state
     * returns at once, so navigation clicks, back presses, touches and onSettled can all call it
     * freely.
     */
    private fun setExpanded(expand: Boolean) {

        if (expand == expanded) return
        expanded = expand

        // slide the pages aside
        val slideDistance = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, if (expand) 200f else 0f,
            resources.displayMetrics)
        // 200dp converts to pixels by display density, for example 600px at density 3. A spring
        // rather than a fixed-duration animation carries the pages there.
        SpringAnimation(recyclerView, DynamicAnimation.TRANSLATION_X, slideDistance).apply {
            spring.dampingRatio = 0.8f
            spring.stiffness = 400f
        }.start()

        // show the project list view
        ObjectAnimator.ofFloat(recyclerView, View.ALPHA, if (expand) 0.5f else 1f).apply {
            duration = 200L
        }.start()
        // When expanding, the container becomes visible before the fade starts. When collapsing,
        // it is hidden only in onAnimationEnd, so the fade-out can still be seen.
        ObjectAnimator.ofFloat(projectsFragment.view, View.ALPHA, if (expand) 1f else 0f).apply {
            duration = 300L
            if (expanded) {
                projectsListContainer.visibility = View.VISIBLE
            }
            else {
                // After the fade-out, every summary row still on screen is collapsed without
                // animation, so the list reopens in its compact state.
                addListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        val rv = projectsFragment.recyclerView
                        for (i in 0 until rv.childCount) {
                            val holder = rv.getChildViewHolder(rv.getChildAt(i))
                            if (holder is ProjectsListFragment.ProjectSummaryHolder) {
                                holder.setExpanded(false, false)
                            }
                        }
                        projectsListContainer.visibility = View.INVISIBLE
                    }
                })

            }
        }.start()

        // manual scrolling of the pages is only allowed while expanded
        layoutManager.scrollEnabled = expand
    }

    /**
     * The list reports a fractional page position. For example, offset 2.25 on a 1000px-wide
     * recycler gives page 2 shifted left by 250px, so the pages track the list continuously.
     */
    override fun onPositionChanged(offset: Float) {
        // Before layout the width is zero and no pixel offset can be computed.
        if (recyclerView.width <= 0) return
        val pos = offset.toInt()
        val off = offset - pos
        layoutManager.scrollToPositionWithOffset(pos, (-recyclerView.width * off).toInt())
    }

    /**
     * Once the list stops moving, the pages slide back over it.
     */
    override fun onSettled() {
        setExpanded(false)
    }

    /**
     * Holds the last loading value passed to setPagesShown: true while the loading screen covers
     * the pages.
     */
    private var pagesShown = true

    /**
     * loading shows the loading holder and hides the pages. animate moves the logo from the loading
     * screen onto the centered page, but only when a page sits under the center.
     */
    private fun setPagesShown(loading: Boolean, animate: Boolean) {
        // Calls that repeat the current state do nothing, so the logo transition plays at most
        // once per change.
        if (pagesShown == loading) return
        pagesShown = loading

        // The logo can only fly to a page that is laid out under the center. Without one, the
        // views switch without animation.
        val v = recyclerView.findChildViewUnder(recyclerView.width * 0.5f, recyclerView.height * 0.5f)
        if (animate && v != null) {
            TransitionUtils.run {
                val iv1 = loadingHolder.findViewById<ImageView>(R.id.fragment_projects_slide_logo)
                val iv2 = v.findViewById<ImageView>(ToolbarTitleView.ID_LOGO)
                createLogoAnimator(iv1, iv2, PathInterpolator(0.77f, 0f, 0.175f, 1f)).apply {
                    duration = 600L
                    addListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            loadingHolder.visibility = if (loading) View.VISIBLE else View.GONE
                        }
                    })
                    startDelay = 100
                }.run { start() }
            }

            // fade in slide list
            recyclerView.alpha = 0f
            ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 1f).apply {
                this.duration = 600L
                this.interpolator = PathInterpolator(0.55f,0.085f,0.68f,0.53f)
                startDelay = 100
            }.start()

            // fade out progress
            ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0f).apply {
                duration = 600L
                startDelay = 100
            }.start()
            // Visibility flips right away. The recycler starts at alpha 0 and fades in over the
            // delayed animation.
            recyclerView.visibility = if (loading) View.INVISIBLE else View.VISIBLE
            return
        }

        loadingHolder.visibility = if (loading) View.VISIBLE else View.GONE
        recyclerView.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Binds each project to a full-size page. The fragment work follows window attachment rather
     * than binding, because a fragment can only be placed into a container that is attached.
     */
    inner class ProjectsAdapter(projects: ItemList<Project>): ItemAdapter<Project>(projects) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val fl = FrameLayout(parent.context)
            fl.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            fl.setBackgroundColor(Color.TRANSPARENT)

            return ProjectHolder(fl)
        }

        /**
         * Throws if a holder is attached twice. commitNow makes the navigation fragment exist
         * before attached is set and the saver is scheduled.
         */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            holder as ProjectHolder
            if (holder.attached)
                throw Exception("already attached")

            fragmentManager!!.beginTransaction()
                .replace(holder.contentFrame.id, holder.navigationFragment)
                .commitNow()

            holder.attached = true
            // While the loading screen is up, the page is applied at once. Otherwise it waits 500
            // ms, and the saver does nothing if the page was detached in between.
            handler.postDelayed(holder.ActiveProjectSaver(), if (pagesShown) 0L else 500L)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ProjectHolder
            val project = items.list[position]
            holder.project = project
            // A rebind to an attached page updates its fragment directly. Otherwise the project
            // waits for ActiveProjectSaver.
            if (holder.attached) {
                holder.projectFragment.setProject(project)
            }
        }

        /**
         * Mirrors attach and throws on an unmatched detach. The fragment is cleared so a recycled
         * holder does not keep showing the old project.
         */
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

            holder as ProjectHolder
            if (!holder.attached)
                throw Exception("not attached")
            holder.attached = false
            holder.projectFragment.refreshAdapter()
            holder.projectFragment.setProject(null)
        }

        override fun onDataChanged() {

            // With no projects, the list is moved to its summary position.
            if (items.list.isEmpty()) {
                projectsFragment.snapToSummary(false)
            }

            // While the database is not ready, the list jumps to the project whose id was last
            // stored by ActiveProjectSaver. A missing or empty id, or one no longer in the list,
            // leaves the position unchanged.
            if (!DatabaseHolder.isReady()) {
                val id = ProjectPreferences.preferences(context!!).getString(activeProjectKey, "")
                if (id.isNullOrEmpty()) return
                val p = items.list.firstOrNull { it.id == id }
                if (p != null) {
                    projectsFragment.snapToProject(p, false)
                }

            }
        }
    }

    /**
     * Only the selected page handles back. The setter deactivates the old holder before activating
     * the new one, and ignores a repeated value.
     */
    private var selectedHolder: ProjectHolder? = null
        set(value) {
            if (value == field) return
            field?.setNavigationActive(false)
            field = value
            field?.setNavigationActive(true)
        }

    /**
     * One page. The container stacks contentFrame, which holds the navigation fragment, under a
     * transparent touch overlay.
     */
    inner class ProjectHolder(private val container: FrameLayout): RecyclerView.ViewHolder(container) {

        var attached = false
        var project: Project? = null

        val projectFragment = ProjectFragment()
        /**
         * Clicking the navigation icon toggles the expanded layout. Back collapses it when
         * expanded and is otherwise left to others. The page does not handle back until it is
         * selected.
         */
        val navigationFragment = NavigationFragment.factory.create(projectFragment, 0).apply {
            setNavigationIconRes(R.drawable.ic_projects)
            listener = object: NavigationFragment.NavigationListener {
                override fun onNavigationClick(navigationFragment: NavigationFragment) {
                    setExpanded(!expanded)
                }
                override fun onBack(navigationFragment: NavigationFragment): Boolean {
                    if (expanded) {
                        setExpanded(false)
                        return true
                    }
                    return false
                }
            }
            setHandlesBack(false)
        }

        /**
         * Added last, so it lies over the content. While expanded, any touch collapses the pages
         * and is consumed. Otherwise touches pass through to the fragment.
         */
        private val touchOverlay = View(container.context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (expanded) {
                        setExpanded(false)
                        return true
                    }
                    return false
                }
            })
        }

        /**
         * A generated id gives each page a distinct container for its fragment transaction.
         */
        val contentFrame = FrameLayout(container.context).apply {
            id = View.generateViewId()
        }

        fun setNavigationActive(active: Boolean) {
            navigationFragment.setHandlesBack(active)
        }

        init {
            container.addView(contentFrame, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

            projectFragment.paused = true
            // Reads onProjectSelected at construction, so a later change to it does not reach
            // existing holders.
            projectFragment.onAddClick = this@ProjectsSlideFragment.onProjectSelected

            container.addView(touchOverlay, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }

        /**
         * Deferred page activation. It stores the project id, or an empty string when the holder
         * has no project, as the active project. Then it loads and refreshes the fragment, and
         * dismisses the loading screen on its first run.
         */
        inner class ActiveProjectSaver: Runnable {
            override fun run() {
                val ctx = context ?: return
                // Covers the holder being detached, or the fragment losing its context, before the
                // delayed run.
                if (!attached) return
                ProjectPreferences.preferences(ctx).edit().putString(
                    activeProjectKey, project?.id ?: "").apply()
                projectFragment.setProject(project)
                projectFragment.refresh()

                // Only the first activation after loading animates the logo. Later runs find
                // pagesShown false.
                if (pagesShown) {
                    setPagesShown(false, true)
                }
            }
        }
    }

    /**
     * Horizontal layout whose user scrolling is switched by scrollEnabled, which starts false.
     * setExpanded turns it on only while the list is showing.
     */
    class ProjectsLayoutManager(context: Context?): LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        var scrollEnabled = false
        override fun canScrollHorizontally(): Boolean {
            return scrollEnabled
        }
    }
}
