/*
 * Hosts the app's one screen as three full-size layers stacked in a CoordinatorLayout: the
 * projects content, a bottom-sheet layer holding scan and deck tabs, and a full-screen overlay.
 * Choosing a project that has an id locks the content layer and opens the scan sheet. The sheet's
 * slide callbacks store an offset, and updateStatusBar turns that offset into the background and
 * status-bar colour. A scan or deck match saves a ProjectItem and updates the project once both
 * the user and the project have loaded. The scanner service is bound in onStart and unbound in
 * onStop.
 */
package com.bratavan.prisma

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import com.bratavan.ashland.android.R
import com.bratavan.cloud.Analytics
import com.bratavan.core.AppConfiguration
import com.bratavan.cloud.CloudService
import com.bratavan.deck.DeckFragment
import com.bratavan.deck.card.CardCatalog
import com.bratavan.projects.ProjectsSlideFragment
import com.bratavan.projects.model.MatchDetail
import com.bratavan.projects.model.Project
import com.bratavan.projects.model.ProjectItem
import com.bratavan.scan.ScanFragment
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.ui.BaseActivity
import com.bratavan.ui.BottomSheetController
import com.bratavan.ui.FrameView
import com.bratavan.ui.NavigationFragment
import com.bratavan.ui.SheetListener
import com.bratavan.ui.TabsFragment
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.FirebaseApiNotAvailableException
import org.jdeferred.FailCallback
import org.jdeferred.impl.DefaultDeferredManager
import java.util.Date

class MainActivity : BaseActivity(), SheetListener, BottomSheetController.BottomSheetListener {
    /**
     * Non-null only while a sheet is presented and cleared in onHidden; showScanSheet checks it so
     * a second sheet is never stacked, and the navigation back handler uses it to collapse the
     * sheet.
     */
    private var sheetPresenter: BottomSheetController? = null
    private lateinit var view: CoordinatorLayout
    private lateinit var fragmentView: FrameView
    private lateinit var sheetView: FrameView
    private lateinit var fullScreenView: FrameView
    /**
     * Slide fraction last reported by onSlide, reset to 0 in onHidden; 0 keeps the primary colour
     * and a light status bar, and higher values darken toward black.
     */
    private var sheetOffset = 0f
    /**
     * Lets showFullScreenFragment and hideFullScreen each act once per cycle, so repeated calls
     * are ignored.
     */
    private var fullScreenShown = false
    /**
     * When the manufacturer reports HUAWEI, the light-status-bar flag is never changed; a null
     * manufacturer counts as not HUAWEI.
     */
    private val isHuawei =
        Build.MANUFACTURER?.equals("HUAWEI", ignoreCase = true) ?: false
    private val scannerConnection = ScannerConnection()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        // Views added later draw on top, so the full-screen layer covers the sheet layer, which
        // covers the content layer.
        val coordinator = CoordinatorLayout(this)
        coordinator.setBackgroundColor(Color.BLACK)
        setContentView(coordinator)
        fragmentView = FrameView(this)
        // Fragment transactions address containers by id, so the content and full-screen layers
        // get generated ids; sheetView needs none because it is passed directly to
        // BottomSheetController.present.
        fragmentView.id = View.generateViewId()
        fragmentView.fitsSystemWindows = true
        // -1 is MATCH_PARENT in both directions, so every layer fills the coordinator.
        coordinator.addView(fragmentView, CoordinatorLayout.LayoutParams(-1, -1))
        sheetView = FrameView(this)
        sheetView.fitsSystemWindows = true
        sheetView.visibility = View.GONE
        coordinator.addView(sheetView, CoordinatorLayout.LayoutParams(-1, -1))
        fullScreenView = FrameView(this)
        fullScreenView.id = View.generateViewId()
        fullScreenView.visibility = View.GONE
        coordinator.addView(fullScreenView, CoordinatorLayout.LayoutParams(-1, -1))
        CardCatalog.preload()
        val rootFragment = ProjectsSlideFragment()
        // The callback returns true when it handled the selection; a project without an id is
        // ignored and returns false.
        rootFragment.onProjectSelected = { project ->
            val id = project.id
            if (id != null) {
                // Touches on the content layer stay off while the sheet is up; onHidden turns them
                // back on.
                fragmentView.userInteractionEnabled = false
                showScanSheet(this, id)
                true
            } else {
                false
            }
        }
        view = coordinator
        supportFragmentManager
            .beginTransaction()
            .add(fragmentView.id, rootFragment, "root")
            .commit()
        // If authorization fails, the projects fragment is replaced by ExpiredFragment under the
        // same "root" tag.
        AppConfiguration
            .authorize()
            .fail {
                val expiredFragment = ExpiredFragment()
                supportFragmentManager
                    .beginTransaction()
                    .replace(fragmentView.id, expiredFragment, "root")
                    .commit()
            }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On API 23 and up, this flag lets the window draw its own status-bar colour, so the
        // statusBarColor set in updateStatusBar takes effect.
        if (Build.VERSION.SDK_INT >= 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // Applies the starting colour for sheetOffset 0 before any sheet is shown.
        updateStatusBar()
    }

    /**
     * Sets a cross icon. Both back and the navigation icon collapse the current sheet; back
     * returns true only when a sheet exists to collapse.
     */
    private fun setupNavigationFragment(fragment: NavigationFragment): NavigationFragment {
        fragment.setNavigationIconRes(R.drawable.ic_cross)
        fragment.listener = object : NavigationFragment.NavigationListener {
            override fun onBack(navigationFragment: NavigationFragment): Boolean {
                val presenter = sheetPresenter
                if (presenter != null) {
                    presenter.setExpanded(false)
                    return true
                }
                return false
            }

            override fun onNavigationClick(navigationFragment: NavigationFragment) {
                onBack(navigationFragment)
            }
        }
        return fragment
    }

    /**
     * Example: with sheetOffset 0 the primary colour is unchanged and the light flag is set,
     * giving dark icons; at 0.5 each channel is halved and the flag is cleared; at 1 the colour is
     * black. The background changes on every API level, but the status bar changes only on API 23
     * and up.
     */
    private fun updateStatusBar() {
        val typed = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimary, typed, true)
        val color = blendColor(typed.data, sheetOffset)
        view.setBackgroundColor(color)
        if (Build.VERSION.SDK_INT >= 23) {
            window.statusBarColor = color
            if (!isHuawei) {
                val flags = window.decorView.systemUiVisibility
                if (sheetOffset < 0.5f) {
                    window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }
    }

    /**
     * Resets all sheet state, so the next project selection can open a new sheet.
     */
    override fun onHidden(sheet: BottomSheetController) {
        sheetPresenter = null
        sheetOffset = 0f
        updateStatusBar()
        fragmentView.userInteractionEnabled = true
        sheetView.visibility = View.GONE
    }

    override fun onSlide(sheet: BottomSheetController, slideOffset: Float) {
        sheetOffset = slideOffset
        updateStatusBar()
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, DeviceScanner::class.java)
        // BIND_AUTO_CREATE starts DeviceScanner if it is not running. This call is paired with the
        // unbind in onStop.
        bindService(intent, scannerConnection, Context.BIND_AUTO_CREATE)
        Analytics.log("launch")
        CloudService.instance.user.fail(object : FailCallback<Exception> {
            override fun onFail(exception: Exception) {
                // Only a missing Google Play Services API produces the dialog; other failures to
                // get the user are ignored here.
                if (exception is FirebaseApiNotAvailableException) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Device Not Supported")
                        .setMessage("This app requires Google Play Services to be available on your Android device.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show()
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        unbindService(scannerConnection)
    }

    /**
     * Adds the fragment to the back stack, so system Back can pop it. hideFullScreen does not
     * remove the fragment; it only resets state, restores the status bar and hides the container.
     */
    override fun showFullScreenFragment(fragment: Fragment) {
        if (fullScreenShown) {
            return
        }
        fullScreenShown = true
        window.statusBarColor = Color.TRANSPARENT
        val flags = window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= 23 && !isHuawei) {
            window.decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        fullScreenView.visibility = View.VISIBLE
        supportFragmentManager
            .beginTransaction()
            .add(fullScreenView.id, fragment)
            .addToBackStack("fullscreen")
            .commit()
    }

    override fun hideFullScreen() {
        if (!fullScreenShown) {
            return
        }
        fullScreenShown = false
        updateStatusBar()
        fullScreenView.visibility = View.GONE
    }

    companion object {
        /**
         * Does nothing while a sheet is already presented. Otherwise it builds scan and deck tabs
         * inside a bottom sheet over the content layer.
         */
        fun showScanSheet(activity: MainActivity, projectId: String) {
            val presenter = activity.sheetPresenter
            if (presenter == null) {
                // Declared before the scan callback so that the callback can collapse the sheet;
                // it holds the controller once present returns.
                var bottomSheet: BottomSheetController? = null
                val scanFragment = ScanFragment()
                // The callback returns true and collapses the sheet right away, while the saves
                // run later. The done block runs only when both the user and the project load, and
                // the results come in the order the promises were passed to `when`.
                scanFragment.onScanned = { match ->
                    DefaultDeferredManager()
                        .`when`(CloudService.instance.user, Project.load(projectId))
                        .done { results ->
                            val user = results[0].result as FirebaseUser
                            val project = results[1].result as Project
                            ProjectItem(projectId, user.uid, MatchDetail(match)).save()
                            project.modified = Date()
                            // A colour is added only when the matched card has one. The project is
                            // saved after its modified date and colour are set.
                            val color = match.card?.color
                            if (color != null) {
                                project.addColor(color)
                            }
                            project.save()
                        }
                    bottomSheet?.setExpanded(false)
                    true
                }
                val deckFragment = DeckFragment()
                // Deck matches use the same handler, so a card chosen from the deck is saved just
                // like a scan.
                deckFragment.onMatch = scanFragment.onScanned
                val scanTab = TabsFragment.Tab(
                    activity.setupNavigationFragment(NavigationFragment.factory.create(scanFragment, 10)),
                    R.drawable.tab_scan_neutral,
                    R.drawable.tab_scan_highlighted
                )
                val deckTab = TabsFragment.Tab(
                    activity.setupNavigationFragment(NavigationFragment.factory.create(deckFragment, 10)),
                    R.drawable.tab_fandeck_neutral,
                    R.drawable.tab_fandeck_highlighted
                )
                val tabs = TabsFragment()
                tabs.tabs = listOf(scanTab, deckTab)
                // The layer is made visible before presenting, and onHidden hides it again.
                activity.sheetView.visibility = View.VISIBLE
                bottomSheet = BottomSheetController.present(
                    activity,
                    activity.sheetView,
                    activity.fragmentView,
                    tabs
                )
                // Routes onSlide and onHidden back to the activity, which keeps the status bar and
                // interaction state in step with the sheet.
                bottomSheet.listener = activity
                activity.sheetPresenter = bottomSheet
            }
        }

        // Darkens the given colour toward black by the given fraction.
        private fun blendColor(color1: Int, fraction: Float): Int {
            // Black's channels are all 0, so each channel is just scaled by inverseRatio and
            // truncated. For example, red 200 at fraction 0.25 gives 150. Color.rgb returns an
            // opaque colour, so any alpha in color1 is dropped.
            val inverseRatio = 1f - fraction
            return Color.rgb(
                (Color.red(color1) * inverseRatio + Color.red(Color.BLACK) * fraction).toInt(),
                (Color.green(color1) * inverseRatio + Color.green(Color.BLACK) * fraction).toInt(),
                (Color.blue(color1) * inverseRatio + Color.blue(Color.BLACK) * fraction).toInt()
            )
        }
    }
}
