/*
 * Lists the devices a bound DeviceScanner service knows, shows details of the connected one, and
 * offers a button that takes a colour sample from it. The service is bound in onResume and unbound
 * in onPause. Once it is available, the connection callback registers this fragment as listener
 * and requests scanning, and every listener event rebuilds the device list. Each sample is matched
 * to the nearest catalogue card, passed to onScanned, and then reported with the user and the
 * saved flag in a POST request.
 */
package com.bratavan.scan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.Response
import com.bratavan.cloud.CloudService
import com.bratavan.core.ApiRequest
import com.bratavan.core.SingletonApplication
import com.bratavan.core.Strings
import com.bratavan.core.TaskScope
import com.bratavan.core.model.ScanSample
import com.bratavan.deck.card.CardCatalog
import com.bratavan.deck.model.DeckMatch
import com.bratavan.prisma.ScannerConnection
import com.bratavan.scan.device.BleDevice
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.device.DeviceState
import org.jdeferred.DoneCallback
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * The Scan tab: the scanner's devices, the connected one's info, and the scan action.
 */
class ScanFragment : Fragment(), DeviceScanner.Listener {
    /**
     * Receives each match; returns whether it was saved.
     */
    var onScanned: ((DeckMatch) -> Boolean)? = null

    /**
     * Runs with the scanner once it is available. A device that is already Ready is passed to
     * onDeviceConnected here, because it connected before this fragment was listening.
     */
    private val connection = ScannerConnection { scanner ->
        scanner.addListener(this)
        scanner.requestScan()
        refresh()
        scanner.currentDevice?.takeIf { it.state == DeviceState.Ready }?.let { onDeviceConnected(it) }
    }
    private val task = TaskScope.root()
    private var shownDevice: BleDevice? = null
    /**
     * The scan in progress. scan() compares it by identity so that taps made during it are
     * ignored, and it is cleared when the scan settles.
     */
    private var pendingScan: Promise<ScanSample, DeviceError, Unit>? = null
    private lateinit var devicesView: LinearLayout
    private lateinit var infoView: TextView
    private lateinit var messageView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        devicesView = LinearLayout(context)
        devicesView.orientation = LinearLayout.VERTICAL
        infoView = TextView(context)
        messageView = TextView(context)
        val scanButton = Button(context)
        scanButton.text = Strings["Scan_Scan"]
        scanButton.setOnClickListener { scan() }
        listOf(devicesView, infoView, scanButton, messageView).forEach { layout.addView(it) }
        return layout
    }

    override fun onResume() {
        super.onResume()
        context!!.bindService(Intent(context, DeviceScanner::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the listener and the scan request made in the connection callback, before
        // unbinding.
        connection.scanner?.let {
            it.removeListener(this)
            it.releaseScan()
        }
        context!!.unbindService(connection)
    }

    private fun refresh() {
        val scanner = connection.scanner ?: return
        devicesView.removeAllViews()
        // Every row is recreated on each refresh; tapping a row connects to that device and shows
        // any failure.
        for (device in scanner.devices) {
            val row = TextView(context)
            row.text = "${device.source.displayName()} ${device.address}: ${device.state.describe()}"
            row.setOnClickListener { scanner.connect(device, true).fail { showError(it) } }
            devicesView.addView(row)
        }
        // Details show only while the loaded device is still the scanner's current one, compared
        // by identity; otherwise the info stays blank.
        val device = shownDevice?.takeIf { it === scanner.currentDevice }
        infoView.text = device?.services?.joinToString("\n") { "${Strings[it.first]}: ${it.second}" } ?: ""
    }

    private fun showError(error: DeviceError) {
        // The message is looked up by the error's name, so Timeout reads the key
        // Scan_Error_Timeout.
        messageView.text = Strings["Scan_Error_${error.name}"]
    }

    /**
     * Takes a sample from the connected device, matches it to the nearest card and hands it on.
     */
    private fun scan() {
        // Without a scanner or a current device, the promise is already rejected with
        // NotConnected, so the error is shown through the same fail path.
        val promise = connection.scanner?.currentDevice?.scan(task)
            ?: DeferredObject<ScanSample, DeviceError, Unit>().reject(DeviceError.NotConnected)
        // A device still busy returns the running scan, whose result is already handled.
        if (promise === pendingScan) {
            return
        }
        pendingScan = promise
        messageView.text = ""
        promise.then(DoneCallback { sample ->
            val match = nearest(sample)
            // With no onScanned receiver, the match counts as not saved.
            val saved = onScanned?.invoke(match) ?: false
            // The record is sent once the user promise settles, whether or not it resolved; its
            // response and any errors are ignored.
            CloudService.instance.user.always { _, user, _ ->
                val body = ScanRecord.gson.toJsonTree(ScanRecord(match, user, saved))
                SingletonApplication.Queue.add(ApiRequest(Request.Method.POST, "https://dashboard.vendor.example/api/scan-record",
                    body, Void::class.java, Response.Listener<Void> {}, Response.ErrorListener {}))
            }
        }).fail { showError(it) }.always { _, _, _ -> pendingScan = null }
    }

    override fun onDeviceConnected(device: BleDevice) {
        messageView.text = ""
        // Info is shown once loaded, for devices that have more to read.
        (device.load(task) ?: DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)).always { _, _, _ ->
            shownDevice = device
            // Runs even when loading failed, so the device is shown with the services it has.
            refresh()
        }
    }

    /**
     * Any change to the device list or to a device rebuilds the whole view.
     */
    override fun onDeviceAdded(device: BleDevice) = refresh()
    override fun onDeviceMoved(device: BleDevice, to: Int) = refresh()
    override fun onDevicesRemoved(positions: List<Int>) = refresh()
    override fun onDeviceDisconnected(device: BleDevice) = refresh()
    override fun onDeviceUpdated(device: BleDevice) = refresh()
    override fun onScanChanged() = refresh()

    /**
     * nearest compares every card of every collection with the sample; when there are no cards at
     * all, the match has a null card.
     */
    companion object {
        fun collections() = CardCatalog.collections

        /**
         * The catalogue card with the smallest ΔE to the sample.
         */
        fun nearest(sample: ScanSample): DeckMatch =
            collections().flatMap { it.cards }.map { DeckMatch(sample, it) }.minByOrNull { it.deltae()!! }
                ?: DeckMatch(sample, null)
    }
}
