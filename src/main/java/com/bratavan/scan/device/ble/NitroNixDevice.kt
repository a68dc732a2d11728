/*
 * Drives one BLE color sensor. connect opens the GATT link, and initialize then reads three
 * calibration tables; after that the device is Ready, and a loop polls the battery level and
 * signal strength every 5 seconds. scan checks activation for the serial number, measures ambient
 * light, switches the LED on, requests a reading and maps the raw channels through the calibration
 * polynomials to a D50 color. readyPromise works as a one-at-a-time lock: scan and runWhenReady
 * each swap in their own pending promise and resolve it when they finish, so LED blinks wait for a
 * running scan. disconnect cancels the task scope and resets the calibrations, the state and that
 * lock.
 */
package com.bratavan.scan.device.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import com.android.volley.Response
import com.logging.printer.Logger
import com.bratavan.core.ApiRequest
import com.bratavan.core.AppConfiguration
import com.bratavan.core.DeferredUtil
import com.bratavan.core.TaskScope
import com.bratavan.core.SingletonApplication
import com.bratavan.core.model.ColorValue
import com.bratavan.core.model.DataSource
import com.bratavan.core.model.ScanSample
import com.bratavan.core.model.WhitePoint
import com.bratavan.scan.ScanSettings2
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.DeviceState
import com.bratavan.scan.device.DeviceStateListener
import com.bratavan.scan.device.BleDevice as ScanDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Date
import java.util.UUID
import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.DoneFilter
import org.jdeferred.DonePipe
import org.jdeferred.FailCallback
import org.jdeferred.FailFilter
import org.jdeferred.FailPipe
import org.jdeferred.ProgressFilter
import org.jdeferred.ProgressPipe
import org.jdeferred.Promise
import org.jdeferred.impl.DefaultDeferredManager
import org.jdeferred.impl.DeferredObject

/**
 * Identity is the Bluetooth address alone (see equals and hashCode), so a freshly discovered
 * instance of the same device compares equal and can be merged through update.
 */
class NitroNixDevice(private val context: Context, device: BluetoothDevice, val deviceType: DataSource, rssi: Int): ScanDevice, BleDevice.ConnectionListener {

    companion object Codec {

        /**
         * 86400 seconds per day times 30, which gives 2,592,000.
         */
        private const val thirtyDaySeconds = 86400 * 30
        private val deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        private val batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val nixService = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537")

        private val firmwareRevisionSpec = CharacteristicRef("00002a26-0000-1000-8000-00805f9b34fb", deviceInfoService, 24 * 3600)
        private val hardwareRevisionSpec = CharacteristicRef("00002a27-0000-1000-8000-00805f9b34fb", deviceInfoService, 24 * 3600)
        private val softwareRevisionSpec = CharacteristicRef("00002a28-0000-1000-8000-00805f9b34fb", deviceInfoService, 24 * 3600)
        private val manufacturerSpec = CharacteristicRef("00002a29-0000-1000-8000-00805f9b34fb", deviceInfoService, 24 * 3600)
        private val batteryLevelSpec = CharacteristicRef("00002a19-0000-1000-8000-00805f9b34fb", batteryService, 0)

        private val ambientReceiveSpec = CharacteristicRef("bebc4002-c4ba-e4a6-4422-dbb176d3a537", nixService, 0)
        private val blinkSpec = CharacteristicRef("bebc4003-c4ba-e4a6-4422-dbb176d3a537", nixService, 0)
        private val ambientInitSpec = CharacteristicRef("bebc4001-c4ba-e4a6-4422-dbb176d3a537", nixService, 0)
        private val configSpec = CharacteristicRef("bebc4004-c4ba-e4a6-4422-dbb176d3a537", nixService, 0)
        private val measureSpec = CharacteristicRef("bebc4005-c4ba-e4a6-4422-dbb176d3a537", nixService, 0)
        private val calibrationSpec1 = CharacteristicRef("bebc400b-c4ba-e4a6-4422-dbb176d3a537", nixService, thirtyDaySeconds)
        private val calibrationSpec2 = CharacteristicRef("bebc400c-c4ba-e4a6-4422-dbb176d3a537", nixService, thirtyDaySeconds)
        private val calibrationSpec3 = CharacteristicRef("bebc400d-c4ba-e4a6-4422-dbb176d3a537", nixService, thirtyDaySeconds)
        private val serialNumberSpec = CharacteristicRef("bebc400e-c4ba-e4a6-4422-dbb176d3a537", nixService, thirtyDaySeconds)
        private val rawSpec = CharacteristicRef("bebc4018-c4ba-e4a6-4422-dbb176d3a537", nixService, 0)

        /**
         * Needs exactly 80 bytes, which is ten little-endian 8-byte doubles read in order; any
         * other length yields null, and initialize treats that as a protocol error.
         */
        fun decodeCalibration(d: ByteArray): DoubleArray? {
            if (d.size != 80) return null

            val buffer = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
            val result = DoubleArray(10) { buffer.double }

            return result
        }

        /**
         * Builds two uppercase hex digits per byte, most significant nibble first. Masking with
         * 0xF0 and 0x0F also handles negative bytes: the byte 0xFF arrives as -1, and both masks
         * give 15, so it becomes "FF". The bytes 0x0A and 0xFF give "0AFF".
         */
        fun decodeSerialNumber(rawData: ByteArray): String {
            val sb = StringBuffer()
            val hexValues = "0123456789ABCDEF".toCharArray()

            for (a in rawData) {
                val i = a.toInt()

                sb.append(hexValues[(i and 0xF0) ushr 4]).append(hexValues[i and 0x0F])
            }

            return sb.toString()
        }

        /**
         * Accepts only a single byte and scales it to a fraction, so 85 becomes 0.85. The services
         * list later shows this as "85.0%".
         */
        fun decodeBatteryLevel(d: ByteArray): Float? {
            if (d.size != 1) return null

            return d[0] / 100f
        }

        /**
         * Reads four little-endian 16-bit values and lifts negative shorts into 0..65535, so -1
         * becomes 65535. It returns only channels 1, 3 and 2, in that order. The first of the four
         * values is dropped, and the result is the three-element input that the calibration
         * polynomials in scan expect.
         */
        fun decodeAmbient(d: ByteArray): DoubleArray? {
            if (d.size != 8) return null

            val buffer = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
            val result = DoubleArray(4) {
                var r = buffer.short.toInt()

                if (r < 0) r += 0x10000

                r.toDouble()
            }

            return doubleArrayOf(result[1], result[3], result[2])
        }

        fun decodeString(d: ByteArray): String {
            val utf8 = Charset.forName("utf-8")

            return String(d, utf8)
        }

    }

    private val log = Logger.tag("NitroNixDevice/${device.address}/${System.identityHashCode(this)}")
    private val gatt = BleDevice(context, device, rssi)
    /**
     * Starts already resolved so that the first scan or blink does not wait. While an operation
     * owns the device, this holds that operation's pending promise.
     */
    private var readyPromise: Promise<Unit, DeviceError, Unit> = DeferredObject<Unit, DeviceError, Unit>().resolve(Unit).promise()

    private var firmwareRevision: String? = null
    private var hardwareRevision: String? = null
    private var softwareRevision: String? = null
    override var batteryLevel: Float? = null
        private set
    private var serialNumber: String? = null
    private var calibrations: List<DoubleArray>? = null

    /**
     * Cancels the current task scope. disconnect calls it and then replaces both this and task
     * with a fresh fork of the root.
     */
    private var cancelTask: () -> Unit
    /**
     * Long-lived scope for work that outlives a single call, such as the battery polling loop, the
     * background serial read and the LED recovery write.
     */
    private var task: TaskScope

    private var stateListener: DeviceStateListener? = null

    override val address: String = device.address

    override val source
        get() = deviceType

    override var state: DeviceState = DeviceState.Disconnected
        private set

    init {
        val (cancel, rootTask) = TaskScope.fork(TaskScope.root())
        cancelTask = cancel
        task = rootTask
        gatt.connectionListener = this
    }

    override fun setStateListener(listener: DeviceStateListener) {
        stateListener = listener
    }

    override val lastSeen: Date
        get() = gatt.lastActivity

    // Estimated distance derived from the signal strength, -1 when unknown
    override val rssi: Float
        get() {
            // A raw value of 0 is treated as "no reading yet".
            if (gatt.rssi == 0) return -1f

            val referenceRssi = -70.0
            // Compares the reading with a -70 reference. At -63 the ratio is 0.9, which gives
            // 0.9^10 ≈ 0.349. At -77 the ratio is 1.1, which gives 0.89976 × 1.1^7.7095 + 0.111 ≈
            // 1.99.
            val ratio = gatt.rssi / referenceRssi

            if (ratio < 1) {
                return Math.max(0.0, Math.pow(ratio, 10.0)).toFloat()
            } else {
                val accuracy =  (0.89976 * Math.pow(ratio, 7.7095) + 0.111)

                return accuracy.toFloat()
            }
        }

    override val distance: Float
        get() = rssi

    override fun disconnect(task: TaskScope) = disconnect()

    /**
     * The scope is cancelled and replaced before the GATT disconnect, and the cleanup runs only
     * once that disconnect succeeds. Calibrations are cleared so that scan refuses to run until
     * initialize has loaded them again.
     */
    fun disconnect(): Promise<Unit, DeviceError, Unit> {
        log.d("Disconnecting")

        cancelTask()
        val (cancel, rootTask) = TaskScope.fork(TaskScope.root())
        cancelTask = cancel
        task = rootTask

        return gatt.disconnect().then(DoneCallback {
            calibrations = null
            changeState(DeviceState.Disconnected)
            // Replaces the lock with a resolved promise, so a scan or blink that was still holding
            // it cannot block the next session.
            readyPromise = DeferredObject<Unit, DeviceError, Unit>().resolve(Unit).promise()
            log.d("Disconnected")
        })
    }

    override val services: List<Pair<String, String>>
        get() {
            val result = listOf(
                "Scan_Device_Type" to deviceType.displayName(),
                "Scan_Device_Manufacturer" to "Nix Sensor Ltd.",
                "Scan_Device_State" to state.describe(),
                "Scan_Device_Serial_Number" to serialNumber,
                "Scan_Device_Battery" to batteryLevel?.let { "${Math.rint(it * 100.0).toFloat()}%" },
                "Scan_Device_Signal_Strength" to "${gatt.rssi} dB",
                "Scan_Device_Firmware_Revision" to firmwareRevision,
                "Scan_Device_Hardware_Revision" to hardwareRevision,
                "Scan_Device_Software_Revision" to softwareRevision
            )

            // Drops every entry whose value is still null, such as the serial number before its
            // read finishes or the battery level before the first poll.
            return result.mapNotNull { (label, value) -> value?.let { label to it } }
        }


    override fun scan(ectx: TaskScope): Promise<ScanSample, DeviceError, Unit> {
        // Copied into a local before the check so that the color mapping further down uses this
        // snapshot, even if disconnect clears the field mid-scan.
        val localCalibrations = calibrations

        if (state != DeviceState.Ready || localCalibrations == null) {
            log.d("Not ready")
            return DeferredObject<ScanSample, DeviceError, Unit>().reject(DeviceError.NotConnected).promise()
        }

        var initScanStarted = false
        val ready = DeferredObject<Unit, DeviceError, Unit>()

        // Refuses to queue behind a running operation instead of waiting for it.
        if (readyPromise.isPending) {
            // The device is still busy with a previous operation
            return DeferredObject<ScanSample, DeviceError, Unit>().reject(DeviceError.Unreachable).promise()
        }

        var ambientPromise: Promise<DoubleArray?, DeviceError, Unit>? = null
        // The serial read starts right away. Activation is checked against it before anything
        // touches the sensor.
        val serialNumberPromise: Promise<String, DeviceError, Unit> = gatt.read(TaskScope.child(ectx, "read serial"), serialNumberSpec).then(DoneFilter { data: ByteArray ->
            decodeSerialNumber(data)
        })
        var serialNumberVar: String? = null

        log.d("Scan: obtaining serial number")

        return serialNumberPromise.then(DonePipe { serialNumber: String ->
            log.d("Scan: checking activation")
            serialNumberVar = serialNumber
            checkActivation(serialNumber)
        }).then(DonePipe { _ ->
            log.d("Scan: waiting for ready")
            readyPromise
        }).then(DonePipe { _ ->
            log.d("Initializing ambient scan")
            // From here on the device belongs to this scan. The always block resolves ready, which
            // releases the lock for runWhenReady and later scans.
            readyPromise = ready

            ambientPromise = gatt.subscribeNotifications(TaskScope.child(ectx, "ambient receive"), ambientReceiveSpec).then(DoneFilter { data: ByteArray ->
                log.d("Received ambient")
                decodeAmbient(data)
            })

            // Subscribes before writing the init command, so the notification produced by the
            // write cannot be missed.
            gatt.write(TaskScope.child(ectx, "ambient init"), ambientInitSpec, true)
        }).then(DonePipe { _ ->
            log.d("Waiting for ambient")
            ambientPromise!!
        }).then(DonePipe { ambient: DoubleArray? ->
            if (ambient?.sum() ?: 0.0 > 1) {
                log.d("Ambient light detected")
                runWhenReady(task, listOf(50L, 50L, 50L))

                DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.AmbientLight).promise()
            } else {
                log.d("Switch on the LED")

                gatt.write(TaskScope.child(ectx, "led on for read"), blinkSpec, true)
            }
        }).then(DonePipe { _ ->
            DeferredUtil.delay(ectx, 500L, Unit)
        }).then(DonePipe { _ ->
            initScanStarted = true
            log.d("Init scan")
            val colorPromise = gatt.subscribeNotifications(ectx, ambientReceiveSpec)

            gatt.write(TaskScope.child(ectx, "init read"), ambientInitSpec, true).then(DonePipe { _ ->
                log.d("Waiting for color data")
                colorPromise
            })
        }).then<ColorValue?, DeviceError, Unit>(DoneFilter { colorData: ByteArray ->
            log.d("Color received")
            // The LED-off write is not chained or awaited. The flag is cleared straight after it,
            // so the recovery write in always is skipped.
            gatt.write(TaskScope.child(ectx, "led off for read"), blinkSpec, false)
            initScanStarted = false

            decodeAmbient(colorData)?.let {
                val rx = localCalibrations[0]
                val gx = localCalibrations[1]
                val bx = localCalibrations[2]
                // Each output channel is a second-order polynomial in the three raw channels, with
                // ten coefficients from one calibration table (squares, cross terms, linear terms
                // and a constant), divided by 100. The same form is used for the red, green and
                // blue tables.
                val rValue = (rx[0] * it[0] * it[0] + rx[1] * it[0] * it[1] + rx[2] * it[0] * it[2] + rx[3] * it[0] + rx[4] * it[1] * it[1] + rx[5] * it[1] * it[2] + rx[6] * it[1] + rx[7] * it[2] * it[2] + rx[8] * it[2] + rx[9]) / 100
                val gValue = (gx[0] * it[0] * it[0] + gx[1] * it[0] * it[1] + gx[2] * it[0] * it[2] + gx[3] * it[0] + gx[4] * it[1] * it[1] + gx[5] * it[1] * it[2] + gx[6] * it[1] + gx[7] * it[2] * it[2] + gx[8] * it[2] + gx[9]) / 100
                val bValue = (bx[0] * it[0] * it[0] + bx[1] * it[0] * it[1] + bx[2] * it[0] * it[2] + bx[3] * it[0] + bx[4] * it[1] * it[1] + bx[5] * it[1] * it[2] + bx[6] * it[1] + bx[7] * it[2] * it[2] + bx[8] * it[2] + bx[9]) / 100

                ColorValue(rValue, gValue, bValue, WhitePoint.D50)
            }
        }).then(DonePipe { color: ColorValue? ->
            if (color == null) {
                // Color data of the wrong length leads to a ProtocolError rejection.
                DeferredObject<ScanSample, DeviceError, Unit>().reject(DeviceError.ProtocolError).promise()
            } else {
                val sample = ScanSample(deviceType, color.toColor(), null, serialNumberVar)

                DeferredObject<ScanSample, DeviceError, Unit>().resolve(sample).promise()
            }
        }).fail(FailCallback { error: DeviceError ->
            log.d("Scan error: $error")

            if (error == DeviceError.UnauthorizedDevice) {
                // A failed activation moves the device into Locked. load is still allowed in that
                // state.
                changeState(DeviceState.Locked)
            }
        }).always(AlwaysCallback { _, _, _ ->
            // Make sure the LED is switched off if the scan was interrupted
            if (initScanStarted) {
                // Uses the long-lived task rather than ectx, so the LED-off write can still run
                // after the caller's scope has ended.
                gatt.write(TaskScope.child(task, "led recovery off"), blinkSpec, false)
            }

            ready.resolve(Unit)
        })
    }

    override fun update(device: ScanDevice) {
        // Expects another instance of this class and throws ClassCastException otherwise. It only
        // refreshes the activity time and takes over a non-zero RSSI.
        device as NitroNixDevice

        gatt.updateLastActivity()

        if (device.gatt.rssi != 0) {
            gatt.rssi = device.gatt.rssi
        }
    }

    override fun load(ectx: TaskScope): Promise<Unit, DeviceError, Unit> {
        // Device information can be read while Locked as well as while Ready.
        if (state != DeviceState.Ready && state != DeviceState.Locked) {
            return DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.NotConnected)
        }

        val subTask = TaskScope.child(ectx, "load device info")

        // All four reads run in parallel. Results come back in argument order, which is what the
        // index-based decoding below relies on. Any failure is turned into ProtocolError.
        return DefaultDeferredManager().`when`(
            gatt.read(subTask, firmwareRevisionSpec),
            gatt.read(subTask, hardwareRevisionSpec),
            gatt.read(subTask, softwareRevisionSpec),
            gatt.read(subTask, batteryLevelSpec)
        ).then(DoneFilter { results ->
            firmwareRevision = decodeString(results.get(0).result as ByteArray)
            hardwareRevision = decodeString(results.get(1).result as ByteArray)
            softwareRevision = decodeString(results.get(2).result as ByteArray)
            batteryLevel = decodeBatteryLevel(results.get(3).result as ByteArray)
        }, FailFilter { DeviceError.ProtocolError }, ProgressFilter { })
    }

    override fun release() {
        gatt.updateLastActivity()
    }

    override fun onConnected(device: BleDevice) {
        // Any connect callback that arrives while the state is not Disconnected triggers
        // disconnect.
        if (state != DeviceState.Disconnected) {
            disconnect()
        }
    }

    override fun onDisconnected(device: BleDevice) {
        stateListener?.onDeviceStateChanged(this)
    }

    override fun onRssiUpdated(device: BleDevice) {
        stateListener?.onDeviceStateChanged(this)
    }

    override fun toString(): String {
        return "${deviceType}/${address}"
    }

    override fun hashCode(): Int {
        return address.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is NitroNixDevice && other.address == address
    }

    /**
     * Notifies only on real changes. setStateListener must have been called before the first
     * change, because the listener is dereferenced with !!.
     */
    private fun changeState(newState: DeviceState) {
        if (newState != state) {
            state = newState
            log.d("State: ${newState}")
            stateListener!!.onDeviceStateChanged(this)
        }
    }

    // The BLE connection: GATT connect with its retries, then initialize
    fun connect(ectx: TaskScope): Promise<Unit, DeviceError, Unit> {
        // initialize runs only after the GATT connect succeeds. Its rejection becomes the result
        // of connect.
        return gatt.connect(ectx).then(DonePipe { _ -> initialize(ectx) })
    }

    // Reads the calibration data once the connection is established and starts the battery polling
    internal fun initialize(ectx: TaskScope): Promise<Unit, DeviceError, Unit> {
        log.d("Connected")
        log.d("Initializing")

        // The three calibration tables are read in parallel, and initialize continues once all
        // three have arrived.
        val calibration1 = gatt.read(TaskScope.child(ectx, "read calib"), calibrationSpec1)
        val calibration2 = gatt.read(TaskScope.child(ectx, "read calib"), calibrationSpec2)
        val calibration3 = gatt.read(TaskScope.child(ectx, "read calib"), calibrationSpec3)

        return DefaultDeferredManager().`when`(calibration1, calibration2, calibration3).then(DonePipe { calibRaw ->
            val decoded = calibRaw.map { decodeCalibration(it.result as ByteArray) }

            // If any table fails to decode, the whole initialization is rejected and the state
            // stays unchanged, so scan keeps refusing.
            if (decoded.any { it == null }) {
                log.w("Initialization failed")
                DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.ProtocolError).promise()
            } else {
                calibrations = decoded.map { it!! }
                changeState(DeviceState.Ready)
                log.d("Initialized")

                // The serial read and the battery loop are started here without being awaited, and
                // both run on the long-lived task, not on ectx.
                gatt.read(TaskScope.child(task, "read serial"), serialNumberSpec).then(DoneCallback { data: ByteArray ->
                    serialNumber = decodeSerialNumber(data)
                })

                readBatteryLevel(TaskScope.child(task, "ping loop"))

                // The promise returned by initialize resolves after one 50 ms LED blink, once the
                // lock is free.
                runWhenReady(ectx, listOf(50L))
            }
        }, FailPipe { _ ->
            DeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.ProtocolError).promise()
        }, ProgressPipe { _ ->
            DeferredObject<Unit, DeviceError, Unit>().promise()
        })
    }

    private fun checkActivation(serialNumber: String): Promise<Unit, DeviceError, Unit> {
        val ready = DeferredObject<Unit, DeviceError, Unit>()
        // Activation data lives in private shared preferences: a counter for free scans, plus one
        // timestamp per serial number.
        val prefs = context.getSharedPreferences("nd", Context.MODE_PRIVATE)
        val bundleId = context.applicationContext?.packageName ?: ""
        val allowed = ScanSettings2.get().freeScanLimit

        // When a free-scan quota is configured, scans are counted locally and online activation is
        // never consulted. With a quota of 3, the counter goes 0→1→2→3, and every scan after that
        // is refused.
        if (allowed > 0) {
            // A limited number of scans is allowed without online activation
            var n = prefs.getInt("ns", 0)

            if (n < allowed) {
                prefs.edit().putInt("ns", n + 1).commit()
                return ready.resolve(Unit)
            } else {
                return ready.reject(DeviceError.UnauthorizedDevice)
            }
        } else if (!AppConfiguration.instance.production) {
            return ready.resolve(Unit)
        }

        val now = Date().time
        val sn = "nix:${serialNumber}"
        val time = prefs.getLong(sn, 0)

        // A stored activation is valid for 100 days and must not lie in the future.
        if (time + 24L * 60 * 60 * 1000 * 100 > now && time <= now) {
            return ready.resolve(Unit)
        } else {
            prefs.edit().remove(sn).commit()
        }

        val packageInfo = context.applicationContext?.packageManager?.getPackageInfo(bundleId, 0)
        val url = "https://dashboard.vendor.example/api/authorize-device"
        val localUri = Uri.parse(url).buildUpon()
            .appendQueryParameter("b", bundleId)
            .appendQueryParameter("s", serialNumber)
            .appendQueryParameter("v", (packageInfo?.versionCode ?: 0).toString())
            .appendQueryParameter("t", deviceType.code.toString())
            .build()
        // A successful response stores the current time for this serial number. Any error response
        // rejects with UnauthorizedDevice.
        val request = ApiRequest<Void>(0, localUri.toString(), null, Void::class.java,
            Response.Listener<Void> {
                prefs.edit().putLong(sn, now).commit()

                ready.resolve(Unit)
            },
            {
                ready.reject(DeviceError.UnauthorizedDevice)
            })

        SingletonApplication.Queue.add(request)

        return ready
    }

    /**
     * Writes v, waits for the first delay, then recurses with one entry fewer and v inverted. For
     * [50, 50, 50] the LED goes on, off, on, off. When the list runs out with the LED still on, it
     * is switched off.
     */
    private fun blinkLed(ectx: TaskScope, x: List<Long>, v: Boolean): Promise<Unit, DeviceError, Unit> {
        log.d("Blink Request")

        return gatt.write(TaskScope.child(ectx, "blink led ${v}"), blinkSpec, v).then(DonePipe { _ ->
            log.d("Blink Response")

            if (x.isEmpty()) {
                if (v) {
                    log.d("Done. LED Off")

                    gatt.write(TaskScope.child(ectx, "blink led off"), blinkSpec, false)
                } else {
                    DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
                }
            } else {
                log.d("Blink wait")

                DeferredUtil.delay(ectx, x.first(), Unit).then(DonePipe { _ ->
                    blinkLed(ectx, x.dropLast(1), !v)
                })
            }
        })
    }

    /**
     * Waits for the current lock, installs its own pending promise, blinks, and always releases
     * that promise afterwards. Blinks and scans therefore never overlap.
     */
    private fun runWhenReady(ectx: TaskScope, data: List<Long>): Promise<Unit, DeviceError, Unit> {
        val promise = DeferredObject<Unit, DeviceError, Unit>()

        return readyPromise.then(DoneCallback { _ ->
            readyPromise = promise
        }).then(DonePipe { _ ->
            blinkLed(ectx, data, true)
        }).always(AlwaysCallback { _, _, _ ->
            promise.resolve(Unit)
        })
    }

    /**
     * Every round reads the battery, triggers an RSSI refresh, waits 5000 ms and repeats only
     * while the state is still Ready. Any other state ends the loop with success.
     */
    private fun readBatteryLevel(ectx: TaskScope): Promise<Unit, DeviceError, Unit> {
        return gatt.read(ectx, batteryLevelSpec).then(DonePipe { data: ByteArray ->
            batteryLevel = decodeBatteryLevel(data)

            gatt.readRemoteRssi()

            DeferredUtil.delay(ectx, 5000L, Unit)
        }).then(DonePipe { _ ->
            if (state == DeviceState.Ready) {
                readBatteryLevel(ectx)
            } else {
                DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
            }
        })
    }

}
