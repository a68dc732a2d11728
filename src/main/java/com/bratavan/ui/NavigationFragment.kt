/*
 * Hosts a NavigationController stack in a child container and mirrors the current child into its
 * own toolbar: title, menu, tint and navigation icon. updateToolbar runs again after every root or
 * fragment transaction, and whenever the icon or back target changes. A back press goes through
 * handleBack: it clears a set back target first, then pops the stack, and asks the listener only
 * at the root. The fragment registers with BackHandlers only while it is resumed and handlesBack
 * is true. A back target is a separate menu mode that only MenuProvider children can enter.
 */
package com.bratavan.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.navigation.NavigationController
import com.navigation.TransactionOptions
import com.bratavan.core.Translator

public class NavigationFragment : Fragment(), NavigationController.TransactionListener, NavigationController.RootFragmentListener, BackHandler {

    /**
     * Built in onCreate and null before then; updateToolbar and pop tolerate null, but the menu
     * click handler does not.
     */
    private var navigator: NavigationController? = null
    /**
     * True between onResume and onPause.
     */
    private var started: Boolean = false
    /**
     * Records whether this fragment is registered with BackHandlers, so register and unregister
     * are called only on a change.
     */
    private var shown: Boolean = false

    /**
     * Set only by create and returned from stackId; otherwise it stays 0.
     */
    private var containerId: Int = 0
    /**
     * Each instance gets its own generated id, which replaces the layout's content id in
     * onCreateView, so two of these fragments never share a content view id. It is kept in
     * the saved state.
     */
    private var contentId: Int = View.generateViewId()

    var listener: NavigationListener? = null

    private var navigationIconRes: Int? = null
    /**
     * When not null, the toolbar is tinted, shows the back arrow and uses the child's MenuProvider
     * menu. Any transaction, a navigation click or a back press clears it.
     */
    private var backTarget: Int? = null

    private var toolbar: Toolbar? = null
    private var toolbarView: ToolbarTitleView? = null
    private var toolbarVisible: Boolean = true

    /**
     * The tint last applied, so the 200 ms transition starts only when the state flips.
     */
    private var tinted: Boolean = false

    private var handlesBack: Boolean = true

    /**
     * Placeholder until setRootFragment is called; rootFragment() returns whatever is set at that point.
     */
    private var rootFragment: Fragment = Fragment()

    override fun stackId(): Int = containerId

    public fun setRootFragment(fragment: Fragment) {
        rootFragment = fragment
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflated = inflater.inflate(R.layout.fragment_navigation, group, false)
        val content = inflated.findViewById<View>(R.id.fragment_navigation_content)
        content.id = contentId
        content.setBackgroundColor(Theme.current().backgroundColor)

        val toolbar = inflated.findViewById<Toolbar>(R.id.fragment_navigation_toolbar).also { toolbar = it }
        // Order matters: first a set back target is cleared, then at the root the listener is
        // told, and otherwise the stack is popped.
        toolbar.setNavigationOnClickListener { view ->
            val backTarget = this.backTarget
            if (backTarget != null) {
                setBackTarget(null)
                return@setNavigationOnClickListener
            }

            val nav = this.navigator
            // A null navigator counts as not root, so pop runs, finds no navigator and does
            // nothing.
            if (nav?.isRoot() ?: false) {
                listener?.onNavigationClick(this)

                return@setNavigationOnClickListener
            }

            pop()
        }

        this.toolbarView = ToolbarTitleView(context!!).also { toolbar.addView(it, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        toolbar.setOnMenuItemClickListener {
            // Menu items are handled by the current child, and this throws if there is no
            // navigator or current fragment.
            val provider = navigator!!.currentFragment()!!

            return@setOnMenuItemClickListener provider.onOptionsItemSelected(it)
        }
        toolbar.visibility = if (toolbarVisible) View.VISIBLE else View.GONE

        // Runs after toolbar and toolbarView are assigned, since updateToolbar only touches them
        // through safe calls.
        updateToolbar()

        return inflated
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A recreated fragment takes back its content id, which its restored children refer to.
        contentId = bundle?.getInt("contentId", contentId) ?: contentId
        // Passing the saved bundle lets the controller restore its stack, and it asks
        // rootFragment() for the root through the listener.
        navigator = NavigationController.Builder(
                bundle,
                childFragmentManager,
                contentId)
                .rootFragmentListener(this)
                .transactionListener(this)
                .build()

        setHasOptionsMenu(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("contentId", contentId)
    }

    override fun rootFragment(): Fragment = rootFragment

    override fun onOptionsItemSelected(m: MenuItem?): Boolean {
        val result = super.onOptionsItemSelected(m)

        // handleBack runs only for the home item, because the check short-circuits. Its true
        // result wins over super's result.
        if (m != null && m.itemId == android.R.id.home && handleBack()) {
            return true
        }

        return result
    }

    private fun updateToolbar() {
        // Does nothing while detached from a context.
        val context = context ?: return

        val fragment = navigator?.currentFragment()

        setTitle((fragment as? TitleProvider)?.getTitle())

        val colorPrimary = run {
            val value = TypedValue()

            val attrs = intArrayOf(R.attr.colorPrimary)
            context.obtainStyledAttributes(value.data, attrs).getColor(0, Color.TRANSPARENT)
        }
        val colorPrimaryDark = FloatArray(3).also {
            Color.colorToHSV(colorPrimary, it)

            it[2] *= 0.9f
        }

        val backTarget = this.backTarget
        val tinted = backTarget != null
        // Only a change of tint starts or reverses the transition; an unchanged tint leaves the
        // drawable alone.
        if (tinted != this.tinted) {
            this.tinted = tinted

            (toolbar?.background as? TransitionDrawable)?.also { transitionDrawable ->
                if (tinted) {
                    transitionDrawable.startTransition(200)
                } else {
                    transitionDrawable.reverseTransition(200)
                }
            }
        }

        toolbar?.menu?.let { menu ->
            menu.clear()

            // In back-target mode a MenuProvider child builds the menu through onCreateMenu, and
            // otherwise through its ordinary options menu. The menu is rebuilt from empty each
            // time.
            if (backTarget != null && fragment is MenuProvider) {
                fragment.onCreateMenu(menu, activity!!.menuInflater)
            } else if (fragment != null) {
                fragment.onCreateOptionsMenu(menu, activity!!.menuInflater)
            }

            // Titles are translated after they are built, including those in submenus.
            translateMenu(menu)
        }

        // The back arrow shows whenever isRoot() is not true, which includes a null navigator, or while
        // a back target is set.
        if (navigator?.isRoot() != true || backTarget != null) {
            toolbar?.setNavigationIcon(R.drawable.arrow_back)
        } else {
            navigationIconRes?.also {
                toolbar?.setNavigationIcon(it)
            } ?: {
                toolbar?.setNavigationIcon(null)
            }()
        }
    }

    public fun push(fragment: Fragment) {
        val options = TransactionOptions.builder()
        options.animations(R.anim.navigation_appear_enter, R.anim.navigation_appear_exit)

        navigator?.push(fragment, options.build())
        // Starts any postponed enter transition the pushed fragment set up.
        fragment.startPostponedEnterTransition()
    }

    public fun pop(): Boolean {
        // Returns false when there is no navigator or isRoot() is true, letting handleBack fall through
        // to the listener.
        if (navigator != null && !navigator!!.isRoot()) {
            val options = TransactionOptions.builder()
            options.popAnimations(R.anim.navigation_disappear_enter, R.anim.navigation_disappear_exit)
            navigator?.pop(options.build())

            return true
        }

        return false
    }

    override fun handleBack(): Boolean {
        // Leaving back-target mode uses up the back press, so the stack is not popped.
        backTarget?.also {
            setBackTarget(null)

            return true
        }

        if (pop()) return true

        // Only at the root with no back target, and false when there is no listener.
        return listener?.onBack(this) ?: false
    }

    override fun onResume() {
        super.onResume()

        started = true

        syncBackHandler()
    }

    override fun onPause() {
        super.onPause()

        started = false

        syncBackHandler()
    }

    private fun syncBackHandler() {
        // The desired state is handlesBack and started together. For example, pausing with
        // handlesBack true changes it to false and unregisters if registered.
        if (shown != (handlesBack && started)) {
            shown = handlesBack && started

            if (shown) {
                BackHandlers.register(this, this)
            } else {
                BackHandlers.unregister(this, this)
            }
        }
    }

    override fun onRootTransaction() {
        // Assigned directly, so onMenuCleared is not called for a transaction.
        backTarget = null
        updateToolbar()
    }

    override fun onFragmentTransaction() {
        backTarget = null
        updateToolbar()

        val currentFocus = activity?.currentFocus

        if (currentFocus != null) {
            // After a transaction, focus is cleared and the soft keyboard is hidden, so input from
            // the old screen does not stay open.
            currentFocus.clearFocus()

            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    private fun setTitle(title: CharSequence?) {
        toolbarView?.setTitle(title)
    }

    public fun setHandlesBack(handlesBack: Boolean) {
        this.handlesBack = handlesBack
        syncBackHandler()
    }

    public fun setNavigationIconRes(navigationIconRes: Int?) {
        this.navigationIconRes = navigationIconRes

        updateToolbar()
    }

    public fun setBackTarget(backTarget: Int?) {
        // Setting the same value does nothing, which avoids a second onMenuCleared call.
        if (this.backTarget == backTarget) return

        val fragment = navigator?.currentFragment()
        // If the current child is not a MenuProvider, the request is ignored and backTarget keeps
        // its old value.
        if (fragment is MenuProvider) {
            this.backTarget = backTarget

            updateToolbar()

            if (backTarget == null) {
                fragment.onMenuCleared()
            }
        }
    }

    private fun translateMenu(menu: Menu) {
        (0..menu.size() - 1).forEach {
            val item = menu.getItem(it)

            item.title = Translator.translate(item.title.toString())

            if (item.hasSubMenu()) {
                translateMenu(item.subMenu)
            }
        }
    }

    public interface NavigationListener {
        /** @return true if the back press has been handled */
        public fun onBack(fragment: NavigationFragment): Boolean
        public fun onNavigationClick(fragment: NavigationFragment)
    }

    public interface TitleProvider {
        public fun getTitle(): CharSequence?
    }

    public interface MenuProvider {
        public fun onCreateMenu(menu: Menu, inflater: MenuInflater)
        public fun onMenuCleared()
    }

    public companion object factory {
        /**
         * containerId is not saved, so it holds only for an instance made here.
         */
        public fun create(rootFragment: Fragment, containerId: Int): NavigationFragment {
            return NavigationFragment().also {
                it.containerId = containerId
                it.setRootFragment(rootFragment)
            }
        }

        public fun find(from: Fragment): NavigationFragment? {
            // Starts from the parent of the given fragment, so from itself is never returned.
            var par: Fragment? = from.parentFragment
            while (par != null) {
                if (par is NavigationFragment) return par

                par = par.parentFragment
            }

            return null
        }
    }
}
