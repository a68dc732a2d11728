/*
 * Shows the signed-in user's projects as a horizontal carousel of snapping cards, with a
 * new-project card and blank spacers around them. onCreate waits for the user promise and then
 * hands ItemList a query for that user's projects. ProjectsAdapter lays the list out after two
 * header slots (a spacer and the new-project card) and before one trailing spacer. Each scroll
 * reports a fractional centered index to the listener and fades cards by their distance from
 * center. Snaps return promises: the scroll listener resolves an animated snap when scrolling goes
 * idle and rejects it when the user drags. recyclerView and layoutManager are lateinit, so the
 * padding, position and snap methods need onCreateView to have run first.
 */
package com.bratavan.projects

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.LinearSnapHelper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.bratavan.core.DatabaseHolder
import com.bratavan.core.ItemAdapter
import com.bratavan.core.ItemList
import com.bratavan.core.colors.ColorPalette
import com.bratavan.projects.model.Project
import com.bratavan.projects.view.ProjectColorsView
import android.support.animation.DynamicAnimation
import android.support.animation.SpringAnimation
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import org.jdeferred.Deferred
import org.jdeferred.DoneCallback
import org.jdeferred.DoneFilter
import org.jdeferred.DonePipe
import org.jdeferred.FailFilter
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.concurrent.CancellationException

class ProjectsListFragment : android.support.v4.app.Fragment() {

    /**
     * Callbacks to the host. onPositionChanged gets the getCenteredPosition value after scrolls,
     * snaps and add/remove animations, and onSettled fires only when a snapToProject scroll
     * resolves.
     */
    interface ProjectsListener {
        fun onPositionChanged(position: Float)
        fun onSettled()
    }

    /**
     * Stays null until set from outside; every call on it uses ?. so null just skips the
     * notifications.
     */
    var listener: ProjectsListener? = null

    private val tag = "ProjectsListFragment"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared with the adapter below and kept in order by ProjectDiffCallback.
     */
    val projects = ItemList<Project>(Project.parser(), ProjectDiffCallback(), 4)
    private val adapter = ProjectsAdapter(projects)
    private lateinit var layoutManager: ProjectsLayoutManager
    lateinit var recyclerView: RecyclerView

    /**
     * Written only by snapToSummary, with the id of the project it creates.
     */
    private var selectedProjectId: String? = null
    /**
     * 150dp in pixels, e.g. 300px at density 2.0. It is 0 until onCreateView sets it.
     */
    private var cardWidth: Float = 0f
    /**
     * The only animated snap in flight. The scroll listener settles it, and snapToPosition rejects
     * it before starting a new snap, so chained callbacks run at most once.
     */
    private var pendingPromise: Deferred<Unit, Unit, Unit>? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The query is built only after the user promise resolves, so the list stays without a
        // query until then.
        DatabaseHolder.instance.userPromise.done(DoneCallback<FirebaseUser> { user ->
            val uid = user.uid
            val query: Query = DatabaseHolder.instance.root().child(Project.ownerPath()).orderByChild("owner")
            // equalTo(uid): the query must not already have a start or an end
            if (query.params.hasStart()) {
                throw IllegalArgumentException("Can't call equalTo() and startAt() combined")
            }
            if (query.params.hasEnd()) {
                throw IllegalArgumentException("Can't call equalTo() and endAt() combined")
            }
            projects.setQuery(query.startAt(uid).endAt(uid))
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Same 150dp value that computePadding works out again on its own.
        cardWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics)

        layoutManager = ProjectsLayoutManager(context)
        val view = inflater.inflate(R.layout.fragment_projects_list, container, false)
        recyclerView = view.findViewById(R.id.fragment_projects_list_recyclerview) as RecyclerView
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = ProjectItemAnimator()
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Position and alphas change on every scroll frame, so both are refreshed here
                // rather than only at idle.
                listener?.onPositionChanged(getCenteredPosition())
                updateCardAlphas()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A drag rejects the pending snap, so its onSettled or new-project step never
                // runs. Idle resolves it, and the next snap then starts with no pending promise.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pendingPromise?.reject(Unit)
                    pendingPromise = null
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pendingPromise?.resolve(Unit)
                    pendingPromise = null
                }
            }
        })
        // After a fling, LinearSnapHelper settles on whichever card is nearest the center.
        val helper = LinearSnapHelper()
        helper.attachToRecyclerView(recyclerView)
        // Padding depends on the view's width, so it is recomputed only when that width changes,
        // not on every layout pass.
        view.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                updateLayoutPadding()
                updateCardAlphas()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        adapter.startListening()
        updateLayoutPadding()
    }

    override fun onPause() {
        adapter.stopListening()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        updateLayoutPadding()
    }

    /**
     * The padding is half the width minus half a card, so a card starting there sits centered,
     * e.g. (1080 − 300) / 2 = 390. Non-animated snaps and the smooth scroller both read it as
     * scrollOffset.
     */
    private fun updateLayoutPadding() {
        adapter.refreshItems()
        val padding = ((recyclerView.width * .5f) - cardWidth * .5f).toInt()
        layoutManager.scrollOffset = padding
    }

    /**
     * Same formula as updateLayoutPadding, but it converts 150dp itself instead of reading the
     * cardWidth field. The adapter uses it to size spacers.
     */
    private fun computePadding() : Int {
        val cardWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics)
        return ((recyclerView.width * .5f) - cardWidth * .5f).toInt()
    }

    // Index of the project card under the horizontal center, with the fraction of the way to the next one
    fun getCenteredPosition() : Float {
        // Returns 0 when nothing lies under the center point, e.g. an empty view.
        val child = recyclerView.findChildViewUnder(recyclerView.width * .5f, 0f) ?: return 0f
        val position = recyclerView.getChildAdapterPosition(child) - 1

        val target = (recyclerView.width * .5f) - cardWidth * .5f
        val offset = target - child.x
        // The two subtracted 1s remove the two header slots. A project at adapter position 2
        // sitting exactly at target gives 2 − 1 + 0 − 1 = 0. With cardWidth 300, moving it 150px
        // left gives 0.5, and the new-project card gives −1.
        return position + (offset / cardWidth) - 1f
    }

    /**
     * indexOf relies on Project equality. A project not in the list makes the call do nothing, so
     * onSettled never fires.
     */
    fun snapToProject(project: Project, animated: Boolean) {
        val index = adapter.items.list.indexOf(project)
        if (index == -1) {
            return
        }
        val position = index + adapter.headerCount()
        snapToPosition(position, animated).then(DoneCallback<Unit> {
            listener?.onSettled()
        })
    }

    /**
     * Any earlier pending snap is rejected first. If the target is already centered (centered
     * index + 2 equals the adapter position, compared as exact floats), the promise resolves at
     * once after the usual notifications.
     */
    private fun snapToPosition(position: Int, animated: Boolean) : Promise<Unit, Unit, Unit> {
        pendingPromise?.reject(Unit)
        pendingPromise = null
        val promise = DeferredObject<Unit, Unit, Unit>()
        if (getCenteredPosition() + 2f == position.toFloat()) {
            listener?.onPositionChanged(getCenteredPosition())
            updateCardAlphas()
            return promise.resolve(Unit).promise()
        }
        if (animated) {
            pendingPromise = promise
            // This promise is left for the scroll listener to resolve on idle or reject on a drag.
            recyclerView.smoothScrollToPosition(position)
        } else {
            // scrollOffset places the card's left edge at the padding, which centers it, so this
            // branch can resolve right away.
            layoutManager.scrollToPositionWithOffset(position, layoutManager.scrollOffset)
            updateCardAlphas()
            promise.resolve(Unit)
        }
        return promise.promise()
    }

    private fun updateCardAlphas() {
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            applyCardAlpha(child)
        }
    }

    private fun applyCardAlpha(view: View) {
        // Distance in card widths between the view's center and the RecyclerView's center, clamped
        // to 0..1. Alpha runs from 1 at the center down to 0.5, e.g. half a card away gives 0.75.
        val distance = Math.abs((recyclerView.width * 0.5f) - (view.x - recyclerView.scrollX + view.width * .5f)) / cardWidth
        view.alpha = .5f + .5f * (1f - Math.max(0f, Math.min(1f, distance)))
    }

    /**
     * Scrolls to adapter position 1, the new-project card, and then waits on the user promise. A
     * rejected snap becomes a CancellationException. The user becomes a Project from
     * Project.create(uid), its id is recorded, and any Exception is turned into a DatabaseError.
     */
    fun snapToSummary(animated: Boolean) : Promise<Project, DatabaseError, Unit> {
        return snapToPosition(1, animated).then(
                DonePipe<Unit, FirebaseUser, Exception, Unit> { _ ->
                    DatabaseHolder.instance.userPromise
                },
                FailPipe<Unit, FirebaseUser, Exception, Unit> {
                    DeferredObject<FirebaseUser, Exception, Unit>().reject(CancellationException()).promise()
                }
        ).then(
                DoneFilter<FirebaseUser, Project> { user ->
                    val project = Project.create(user.uid)
                    selectedProjectId = project.id
                    project
                },
                FailFilter<Exception, DatabaseError> {
                    DatabaseError.fromException(it)
                }
        )
    }

    companion object {
        @JvmStatic
        fun deleteProject(project: Project?) {
            // A null project or a null id does nothing. Otherwise it removes the project's node
            // under ROOT_PATH, touching no fragment state.
            project?.id?.let {
                DatabaseHolder.instance.root().child(Project.ROOT_PATH).child(it).removeValue()
            }
        }
    }

    /**
     * Adapter positions: 0 is a spacer, 1 is the new-project card, 2 onward are projects, and the
     * last position is a spacer. This matches headerCount 2 and footerCount 1.
     */
    inner class ProjectsAdapter(items: ItemList<Project>) : ItemAdapter<Project>(items) {

        private var spacerType: Int = 0
        private val newProjectType: Int = 1
        private val summaryType: Int = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == summaryType) {
                val view = this@ProjectsListFragment.activity!!.layoutInflater.inflate(R.layout.view_project_summary, parent, false)
                ProjectSummaryHolder(view)
            } else if (viewType == newProjectType) {
                val view = this@ProjectsListFragment.activity!!.layoutInflater.inflate(R.layout.view_project_new, parent, false)
                NewProjectHolder(view)
            } else {
                SpacerHolder(View(parent.context))
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The first and last positions are checked first, so the trailing spacer wins over the
            // summary type.
            return if (position == 0 || position == itemCount - 1) {
                spacerType
            } else if (position == 1) newProjectType else summaryType
        }

        override fun headerCount(): Int = 2

        override fun footerCount(): Int = 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ProjectSummaryHolder) {
                // Subtracting the two header slots turns an adapter position into a list index,
                // e.g. position 2 maps to items.list[0].
                val project = items.list[position - 2]
                holder.project = project
                val builder = SpannableStringBuilder()
                // The title is shown upper-cased, or "?" when the title or project is null, at
                // 13dp (the true flag means dip units) in black.
                val title = SpannableString(project?.title?.uppercase() ?: "?")
                title.setSpan(AbsoluteSizeSpan(13, true), 0, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                title.setSpan(ForegroundColorSpan(Color.BLACK), 0, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(title)
                // The description is appended on a new line only when it is non-empty, at 11dp in
                // black with 0x99 alpha.
                project?.description?.let {
                    if (it.isNotEmpty()) {
                        val secondPart = SpannableString("\n" + project.description)
                        secondPart.setSpan(AbsoluteSizeSpan(11, true), 0, secondPart.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        secondPart.setSpan(ForegroundColorSpan(0x99000000.toInt()), 0, secondPart.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        builder.append(secondPart)
                    }
                }
                holder.label.text = builder
                holder.colors.setColors(project?.colors ?: listOf())
                holder.colors.setEmptyColor(project?.emptyColor ?: ColorPalette.instance.defaultColor())
                // Holders are reused, so each bind collapses the card without animation.
                holder.setExpanded(false, false)
            } else if (holder is SpacerHolder) {
                val padding = computePadding()
                // The trailing spacer is the full padding so the last card can reach the center.
                // The leading one is one card narrower, e.g. 390 − 300 = 90.
                val width = if (position == 0) padding - cardWidth.toInt() else padding
                holder.view.layoutParams = layoutManager.generateLayoutParams(ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            if (holder is ProjectSummaryHolder) {
                // Resets a recycled card's scroll before its next bind.
                holder.setExpanded(false, false)
            }
        }

        override fun onItemMoved(snapshot: Project, fromIndex: Int, toIndex: Int) {
            // fromIndex is a list index, compared with the rounded centered index. If the centered
            // project moves, the view jumps to its new adapter position so it stays centered.
            if (fromIndex == Math.round(getCenteredPosition())) {
                snapToPosition(toIndex + headerCount(), false)
            }
            super.onItemMoved(snapshot, fromIndex, toIndex)
        }
    }

    /**
     * A tap runs snapToSummary and ignores the promise it returns, so the project is created only
     * if the scroll settles without a drag.
     */
    inner class NewProjectHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            snapToSummary(true)
        }
    }

    class SpacerHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * A project card: a label, color strip and delete button, with a ScrollView that snaps between
     * collapsed and expanded.
     */
    inner class ProjectSummaryHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val label: TextView = view.findViewById(R.id.view_project_summary_label) as TextView
        val colors: ProjectColorsView = view.findViewById(R.id.view_project_summary_colors) as ProjectColorsView
        var project: Project? = null

        private val deleteButton: Button
        private val scrollView: ScrollView

        init {
            deleteButton = view.findViewById(R.id.view_project_summary_delete) as Button
            deleteButton.setOnClickListener {
                deleteProject(project)
            }
            scrollView = view.findViewById(R.id.view_project_summary_scrollview) as ScrollView
            // On ACTION_UP, scrolling past half the range expands the card and anything less
            // collapses it. E.g. content 400 and view 250 give a range of 150, so scrollY 80 > 75
            // expands.
            scrollView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val h1 = scrollView.getChildAt(0).height
                    val h2 = scrollView.height
                    val coeff = h1 - h2
                    if (scrollView.scrollY > coeff * .5) {
                        setExpanded(true, true)
                    } else {
                        setExpanded(false, true)
                    }
                }
                // Forward the touch to the delete button lying under the scroll view
                val cloned = MotionEvent.obtain(event)
                // Shifts the copy's y by the button height minus the scroll view height before
                // dispatching. The copy is recycled afterwards, and returning false lets the
                // ScrollView handle the original event too.
                cloned.offsetLocation(0f, (deleteButton.height - scrollView.height).toFloat())
                deleteButton.dispatchTouchEvent(cloned)
                cloned.recycle()
                false
            }
            val card = view.findViewById<View>(R.id.view_project_summary_card)
            card.setOnClickListener(this)
        }

        fun setExpanded(expanded: Boolean, animated: Boolean) {
            // The full scroll range is the content height minus the viewport height. Expanding
            // scrolls to its end and collapsing scrolls back to 0.
            val maxScroll = scrollView.getChildAt(0).height - scrollView.height
            val target = if (expanded) maxScroll else 0
            if (animated) {
                // Animates SCROLL_Y with a spring, which is why the touch handler passes animated
                // true.
                SpringAnimation(scrollView, DynamicAnimation.SCROLL_Y, target.toFloat()).start()
            } else {
                scrollView.scrollTo(0, target)
            }
        }

        override fun onClick(view: View?) {
            project?.let {
                // Tapping a card centers its project and then calls onSettled.
                snapToProject(it, true)
            }
        }
    }

    /**
     * Adds and removes shift cards without firing scroll events, so position and alphas are
     * refreshed when those animations end.
     */
    inner class ProjectItemAnimator : DefaultItemAnimator() {
        override fun onAddFinished(holder: RecyclerView.ViewHolder?) {
            super.onAddFinished(holder)
            /** Signal the new position */
            listener?.onPositionChanged(getCenteredPosition())
            updateCardAlphas()
        }

        override fun onRemoveFinished(holder: RecyclerView.ViewHolder?) {
            super.onRemoveFinished(holder)
            /** Signal the new position */
            listener?.onPositionChanged(getCenteredPosition())
            updateCardAlphas()
        }
    }

    class ProjectDiffCallback : ItemList.Sorter<Project> {
        override fun sort(lhs: Project, rhs: Project): Boolean {
            // True when lhs was created no earlier than rhs, ties included.
            return lhs.createdAt >= rhs.createdAt
        }
    }

    /**
     * Horizontal layout whose scrollOffset comes from updateLayoutPadding. Smooth scrolls use it
     * to center their target.
     */
    class ProjectsLayoutManager(private val context: Context?) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        var scrollOffset: Int = 0
        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            val scroller = object : LinearSmoothScroller(context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // Milliseconds per pixel, e.g. 90 / 480 = 0.1875 at 480dpi, so 1000px takes
                    // about 188ms.
                    return 90f / displayMetrics.densityDpi
                }

                override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                    // −1 is SNAP_TO_START, which aligns the view's start with the parent's. Adding
                    // scrollOffset moves it to the padding, the same centered spot the
                    // non-animated path uses.
                    return super.calculateDxToMakeVisible(view, -1) + scrollOffset
                }
            }
            scroller.targetPosition = position
            startSmoothScroll(scroller)
        }
    }
}
