/*
 * Shows one project as a vertical list: a header row drawn by ProjectView, then one row per
 * ProjectItem, where COLOR items become deck cards and other types become empty placeholders.
 * setProject builds a database range query for the project's items and hands it to the ItemList,
 * and the adapter's load callbacks switch the loading state that fades the list, add button and
 * progress bar. A selection mode, entered from the options menu and left on pause, on menu clear
 * or after trashing, lets rows be toggled into the selectedItems set. The fragment and its inner
 * adapter share selectedItems, selecting and project. onResume and onPause start and stop the
 * adapter listening unless paused is set.
 */
package com.bratavan.projects

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.bratavan.core.DatabaseHolder
import com.bratavan.core.ItemAdapter
import com.bratavan.core.ItemList
import com.bratavan.deck.DeckCardView
import com.bratavan.deck.DeckDialog
import com.bratavan.deck.model.DeckMatch
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.projects.model.MatchDetail
import com.bratavan.projects.view.ProjectItemHolder
import com.bratavan.projects.view.ProjectView
import com.bratavan.ui.NavigationFragment
import java.util.HashSet

/**
 * Primary view for the contents of a project, composed of a list of items with a section header
 */
class ProjectFragment: Fragment(), NavigationFragment.MenuProvider {

    /**
     * Handles display of a single data item by creating and/or populating a view holder
     */
    private inner class ProjectAdapter(items: ItemList<ProjectItem>): ItemAdapter<ProjectItem>(items) {

        /**
         * Header rows use -1 so they never clash with item codes. Only header and COLOR rows get a
         * dedicated holder, so itemViewType rows fall through to PlaceholderHolder in
         * onCreateViewHolder.
         */
        private val itemViewType = 0
        private val headerViewType = -1
        private val colorViewType = 1

        /**
         * Dropping the item from selectedItems keeps the trash action from acting on an item that
         * is no longer in the list.
         */
        override fun onItemRemoved(item: ProjectItem, index: Int) {
            super.onItemRemoved(item, index)
            selectedItems.remove(item)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                headerViewType -> {
                    val projectView = ProjectView(parent.context)
                    // 80dp is converted to pixels for the header height; at a display density of
                    // 2.0 this is 160px.
                    val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, resources.displayMetrics)
                    projectView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
                    ProjectHolder(projectView)
                }
                colorViewType -> {
                    val cardView = DeckCardView(parent.context)
                    // Card margins are 10dp and card height is 125dp; at a density of 2.0 that
                    // gives a 250px card inset by 20px on every side.
                    val cardMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt()
                    val cardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, resources.displayMetrics).toInt()
                    cardView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight)
                    (cardView.layoutParams as FrameLayout.LayoutParams).setMargins(cardMargin, cardMargin, cardMargin, cardMargin)
                    // The card is wrapped in an ItemContainer so that the container can take the
                    // selection click and the card can take the dialog click, both set in
                    // onBindViewHolder.
                    val itemView = ProjectItemHolder.ItemContainer(cardView.context).also {
                        it.addView(cardView)
                    }
                    ProjectItemHolder(itemView, cardView)
                }
                else -> {
                    PlaceholderHolder(View(parent.context))
                }
            }
        }

        /**
         * A row that scrolls in or is recycled after setSelecting has run was missed by that
         * method's loop over attached children, so it takes the current selecting flag here
         * without animation.
         */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            when (holder) {
                is ProjectItemHolder -> holder.setSelectionMode(selecting, false)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ProjectHolder -> {
                    holder.projectView.setProject(project)
                }
                is ProjectItemHolder -> {

                    // Row positions are shifted by one for the header row. For example, position 1
                    // reads items.list[0].
                    val item = items.list[position - 1]
                    // This is null unless the item's content is a MatchDetail; otherwise the
                    // card gets no click handler or match.
                    val content: DeckMatch? = (item.content as? MatchDetail)?.match

                    // Handle clicks for items
                    holder.container.setOnClickListener {
                        // Items with an empty id cannot be selected, matching the id check in the
                        // trash action. Each tap toggles membership in selectedItems and animates
                        // the row to match.
                        if (item.id.isNotEmpty()) {
                            val value = !selectedItems.contains(item)
                            if (value) {
                                selectedItems.add(item)
                            } else {
                                selectedItems.remove(item)
                            }
                            holder.setItemSelected(value, true)
                        }
                    }

                    // Adjust selection state
                    holder.setItemSelected(selectedItems.contains(item), false)

                    // Handle populating inner view
                    if (content != null) {
                        // The dialog is pushed onto the navigation host found for this fragment,
                        // and nothing opens if no host is found. projectInfo is null when no
                        // project is set.
                        holder.cardView.setOnClickListener {
                            val deckDialog = DeckDialog.newInstance(content)
                            deckDialog.projectInfo = project?.info()
                            val host = NavigationFragment.factory.find(this@ProjectFragment)
                            host?.push(deckDialog)
                        }
                        holder.cardView.setMatch(content)
                    }

                }
                else -> { }
            }
        }

        /**
         * Position 0 is the header (-1). After that, a COLOR item maps to 1 and every other type
         * maps to 0.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return headerViewType
            }
            val item = items.list[position - 1]
            return when (item.type) {
                ProjectItem.Type.COLOR -> {
                    colorViewType
                }
                else -> itemViewType
            }
        }

        // One header row precedes the items
        override fun headerCount(): Int {
            return 1
        }

        /**
         * Starting a load only refreshes the empty view and the select action. The loading flag is
         * set elsewhere, in refresh or setProject.
         */
        override fun onLoadStarted() {
            super.onLoadStarted()
            updateViews()
        }

        /**
         * Loading ends here with a fade. setLoading returns early when the flag is already false,
         * so repeated finishes do not replay the animation.
         */
        override fun onLoadFinished() {
            super.onLoadFinished()
            setLoading(false, true)
        }
    }

    /**
     * Empty view holder for item types without a dedicated view
     */
    class PlaceholderHolder(v: View): RecyclerView.ViewHolder(v)

    /**
     * View holder for the top header portion of the project
     */
    class ProjectHolder(view: ProjectView): RecyclerView.ViewHolder(view) {
        /**
         * The header's ProjectView is reached through this field by binding, by setSelecting and
         * indirectly by setProject's in-place refresh.
         */
        val projectView = view
    }

    // Selection handling
    private var selectMenuItem: MenuItem? = null
    /**
     * The adapter reads this flag when rows attach, so rows created after the mode changes still
     * show it.
     */
    private var selecting: Boolean = false

    // Child views
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var addButton: FloatingActionButton
    private var emptyView: View? = null

    // Project reference
    private var project: Project? = null

    // Items, their adapter and the currently selected items
    private val items: ItemList<ProjectItem> = ItemList(ProjectItem.parser())
    /**
     * The adapter is built over items when the fragment is constructed, so the same ItemList backs
     * the list for the fragment's whole life.
     */
    private val adapter: ProjectAdapter = ProjectAdapter(items)
    private val selectedItems: HashSet<ProjectItem> = hashSetOf()

    // When set, resuming does not refresh and pausing does not stop the adapter
    var paused: Boolean = false

    // Loading flag
    private var loading: Boolean = true

    /**
     * Called by the add button only while a project is set. Its Boolean result is not used here.
     */
    var onAddClick: ((Project) -> Boolean)? = null

    /**
     * The loading flag starts out true, so a fresh view opens with the list and add button
     * transparent and the progress bar shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.fragment_project, container, false)

        recyclerView = root.findViewById(R.id.fragment_project_recyclerview)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        emptyView = root.findViewById(R.id.fragment_project_empty)
        progressBar = root.findViewById(R.id.fragment_project_progress)

        addButton = root.findViewById<FloatingActionButton>(R.id.fragment_project_add).also {
            it.setOnClickListener {
                val p = project
                if (p != null) {
                    onAddClick?.invoke(p)
                }
            }
        }

        // Determine correct visibility for views
        setLoading(loading, false)

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

    }


    /**
     * A changed non-null project swaps the query, and equality decides "changed". The same project
     * only redraws the header in place. A null project shows the loading state without animation.
     */
    fun setProject(p: Project?) {
        val oldProject = project
        project = p
        if (p != null) {
            // Only reload if project has changed
            if (oldProject != p) {
                // The fade to the loading state only runs when the view exists.
                if (view != null) {
                    setLoading(true, true)
                }
                // A project with a null id queries with an empty prefix.
                val projectId = p.id ?: ""
                // dborder keys are matched from "<id>_" to "<id>`". A backtick sorts right after
                // an underscore, so the range covers keys that begin with the id and an
                // underscore. For example, id "p1" matches "p1_7" but not "p10_7", since '0' sorts
                // below '_'.
                val query = DatabaseHolder.instance.root().child(ProjectItem.path())
                        .orderByChild("dborder")
                        .startAt("${projectId}_")
                        .endAt("${projectId}`")
                items.setQuery(query)
            } else {
                // When the project is unchanged, only an attached header row is updated, with no
                // reload and no loading fade.
                for (index in 0 until recyclerView.childCount) {
                    val subView = recyclerView.getChildAt(index)
                    when (subView) {
                        is ProjectView -> subView.setProject(p)
                        else -> { }
                    }
                }
            }
        } else {
            setLoading(true, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // While paused is set, the host keeps the adapter's listening state unchanged across
        // resume and pause.
        if (!paused) {
            refresh()
        }
    }

    override fun onPause() {
        if (!paused) {
            adapter.stopListening()
        }
        // Selection always ends on pause, without animation, and the selected set is cleared.
        setSelecting(false, false)
        super.onPause()
    }

    fun refresh() {
        // The list is hidden at once, before listening starts. The adapter's load-finished
        // callback later fades it back in.
        setLoading(true, false)
        adapter.startListening()
    }

    fun refreshAdapter() {
        // Listening only stops here. A later refresh or onResume starts it again.
        adapter.stopListening()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_project_actions, menu)

        // The select action is kept so updateViews can hide it whenever the list is empty.
        selectMenuItem = menu.findItem(R.id.fragment_project_actions_select)

        updateViews()

    }

    /**
     * Supplies the selection-mode actions, including the trash action handled in
     * onOptionsItemSelected.
     */
    override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_project_select_actions, menu)
    }

    /**
     * When the host clears that menu, selection mode is left with animation.
     */
    override fun onMenuCleared() {
        setSelecting(false, true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // The method returns false after handling select or trash, as well as for unknown items.
        if (super.onOptionsItemSelected(item)) {
            return true
        }

        when (item?.itemId) {
            R.id.fragment_project_actions_select -> setSelecting(true, true)
            R.id.fragment_project_select_actions_trash -> {
                for (projectItem in selectedItems) {
                    if (projectItem.id.isNotEmpty()) {
                        // Each selected item with a non-empty id has its entry removed under
                        // ProjectItem.REMOVED_LIST, keyed by the item id.
                        DatabaseHolder.instance.root().child(ProjectItem.REMOVED_LIST).child(projectItem.id).removeValue()
                    }
                }
                // Leaving selection clears selectedItems, so the items just trashed are not kept.
                setSelecting(false, true)
            }
        }

        return false

    }

    /**
     * Updates the empty view and the select action based on the current state
     */
    private fun updateViews() {

        // Show empty view when there are no items
        emptyView?.visibility = if (loading || items.list.size > 0) View.GONE else View.VISIBLE

        // Hide select button if no items are present
        selectMenuItem?.setVisible(items.list.size > 0)


    }

    /**
     * Update loading state and related views
     */
    private fun setLoading(isLoading: Boolean, animate: Boolean) {

        // Only proceed if loading state is changing
        if (animate && isLoading == loading) {
            // The early return only applies when animating. A non-animated call always rewrites
            // the alphas, which onCreateView relies on to match a new view to the stored flag.
            return
        }

        // Store the loading state
        loading = isLoading

        // Refresh views
        updateViews()

        // Animate new layout
        if (animate) {
            // Over 200ms, loading fades the list and add button to 0 and the progress bar to 1.
            // Finishing reverses this.
            val animatorSet = AnimatorSet().also {
                it.playTogether(listOf<Animator>(
                        ObjectAnimator.ofFloat(recyclerView, View.ALPHA, if(isLoading) 0f else 1f),
                        ObjectAnimator.ofFloat(addButton, View.ALPHA, if(isLoading) 0f else 1f),
                        ObjectAnimator.ofFloat(progressBar, View.ALPHA, if(isLoading) 1f else 0f)
                ).also {
                    it.forEach {
                        it.duration = 200
                    }
                })
            }
            animatorSet.start()
        } else {
            recyclerView.alpha = if(isLoading) 0f else 1f
            addButton.alpha = if(isLoading) 0f else 1f
            progressBar.alpha = if(isLoading) 1f else 0f
        }
    }


    // Handle update to selection state
    private fun setSelecting(select: Boolean, animate: Boolean) {

        // Only proceed if boolean state is changing
        if (animate && selecting == select) {
            // As in setLoading, only animated calls skip an unchanged state. Non-animated calls,
            // such as the one in onPause, always clear the selection and reset rows.
            return
        }
        // Set state
        selecting = select

        // Clear collection
        selectedItems.clear()

        // For each visible item, adjust selected state
        val cnt = recyclerView.childCount
        // Only attached children are reset here. Rows that attach later pick up the mode in
        // onViewAttachedToWindow.
        for(index in 0 until cnt) {
            val item = recyclerView.getChildAt(index)
            val holder = recyclerView.getChildViewHolder(item)
            when (holder) {
                is ProjectItemHolder -> {
                    holder.setItemSelected(false, false)
                    holder.setSelectionMode(select, animate)
                }
                is ProjectHolder -> holder.projectView.setSelectionMode(select, animate)
            }
        }

        // Alter show or hide add button
        if (animate) {
            // The button is made visible before it fades in so the fade can be seen. When
            // selecting, it is set to GONE only after the fade-out ends.
            if (!select) {
                addButton.visibility = View.VISIBLE
            }
            ObjectAnimator.ofFloat(addButton, View.ALPHA, if (select) 0f else 1f).also {
                it.duration = 200
                if (select) {
                    it.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            addButton.visibility = View.GONE
                        }
                    })
                }
            }.start()
        } else {
            addButton.alpha = if(select) 0f else 1f
            addButton.visibility = if (select) View.GONE else View.VISIBLE
        }

        // Pass the selection state on to the navigation host
        val host = NavigationFragment.factory.find(this@ProjectFragment)
        // While selecting, the host gets back target 1; otherwise the back target is cleared with
        // null.
        host?.setBackTarget(if (select) 1 else null)

    }

}
