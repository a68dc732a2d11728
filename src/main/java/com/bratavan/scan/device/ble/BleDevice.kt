/*
 * Wraps one Android Bluetooth LE peripheral, connecting to it, discovering its services, reading
 * and writing characteristics and delivering notifications. Public calls return jdeferred
 * promises. Connect, read and write pass through a FIFO queue, so only one GATT operation runs at
 * a time. Connect and read also pass through a retry helper that gives each attempt its own
 * timeout context. Every GATT callback is posted to the main-thread handler, where it settles the
 * pending deferred stored in fields keyed by UUID. disconnect() closes the client and rejects
 * every pending waiter with NotConnected.
 */
package com.bratavan.scan.device.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.logging.printer.Logger
import com.bratavan.core.DeferredUtil
import com.bratavan.core.TaskScope
import com.bratavan.core.safeReject
import com.bratavan.core.safeResolve
import com.bratavan.scan.device.DeviceError
import com.bratavan.scan.device.ble.MainThread.assertMainThread
import io.sentry.Sentry
import org.jdeferred.Deferred
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.FailCallback
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import java.util.ArrayDeque
import java.util.Date
import java.util.UUID

/**
 * Device is a BLE device that we can perform operations on.
 */
class BleDevice(
    val context: Context,
    val device: BluetoothDevice,
    var rssi: Int,
) {
    /**
     * The tag holds the identity hash as well as the address, so two instances for the same device
     * write separate log streams.
     */
    private val logger = Logger.tag("BleDevice/${device.address}/${System.identityHashCode(this)}")

    /**
     * Invoked on the main thread. onConnected fires before the connect promise resolves, and
     * onDisconnected fires only from disconnect() when a client existed.
     */
    interface ConnectionListener {
        fun onConnected(device: BleDevice)
        fun onDisconnected(device: BleDevice)
        fun onRssiUpdated(device: BleDevice)
    }

    /**
     * Single optional listener; while null, connection and RSSI events are only logged.
     */
    var connectionListener: ConnectionListener? = null

    /**
     * Set when a connection reports STATE_CONNECTED and cleared by disconnect(); every operation
     * treats null as not connected.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * The safe cast yields null when the service is missing; then connectGatt can never take its
     * already-connected shortcut.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Every GATT callback is posted here, so all the maps and deferred fields below are touched
     * only on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * At most one connection attempt is in flight; concurrent connectGatt calls share this
     * deferred's promise.
     */
    private var connectDeferred: Deferred<Unit, DeviceError, Unit>? = null
    private var discoverDeferred: Deferred<List<BluetoothGattService>, DeviceError, Unit>? = null
    /**
     * One waiter per characteristic UUID; a second read of a UUID whose read is still pending
     * reuses the same deferred.
     */
    private var readDeferreds = HashMap<UUID, Deferred<ByteArray, DeviceError, Unit>>()
    /**
     * FIFO of waiters per UUID, shared by characteristic and descriptor writes; each write
     * callback settles the oldest entry.
     */
    private var writeDeferreds = HashMap<UUID, MutableList<Deferred<Unit, DeviceError, Unit>>>()

    private val notifyCallbacks = HashMap<UUID, MutableList<(ByteArray) -> Unit>>()

    /**
     * Set at construction and after each successful read or write; notifications do not touch it.
     */
    var lastActivity = Date()

    fun updateLastActivity() {
        assertMainThread()
        lastActivity = Date()
    }

    /**
     * Runs on a Binder thread, or on the handler when API 26+ passes it, and posts every event to
     * the main thread before touching state.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        // On success, a connected state stores the client and resolves a pending connect; a
        // disconnected state tears down and rejects it as Unreachable.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            logger.v("Connection state changed: connected")
                            // The client from connectGatt is only a local there, so the callback's
                            // instance is what later operations use.
                            this@BleDevice.gatt = gatt
                            connectionListener?.onConnected(this@BleDevice)
                            connectDeferred?.let { it.safeResolve(Unit) }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            logger.v("Connection state changed: disconnected")
                            // disconnect() rejects reads, writes and discovery but leaves
                            // connectDeferred alone. A drop after connecting therefore only tears
                            // down, because connectDeferred is already null.
                            disconnect()
                            connectDeferred?.let { it.safeReject(DeviceError.Unreachable) }
                        }
                    }
                    // Cleared whenever the status is success, so the next connectGatt starts a new
                    // attempt instead of joining a finished one.
                    connectDeferred = null
                } else {
                    logger.w("Connect failed with status $status")

                    // A failed status while still connected is only logged; connectDeferred keeps
                    // waiting for its timeout.
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            logger.v("Disconnect failed")
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            logger.v("Connect failed")
                            // A failed connection attempt is reported as Unreachable, and the link
                            // is then torn down. The field may not be set yet, so it takes this
                            // client for disconnect() to close.
                            connectDeferred?.let { it.safeReject(DeviceError.Unreachable) }
                            connectDeferred = null
                            this@BleDevice.gatt = gatt
                            disconnect()
                        }
                    }
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            handler.post {
                logger.v("Characteristic changed: ${characteristic.uuid}")

                // No subscribers means nothing is delivered. A copy is walked, because a subscriber
                // that ends its subscription leaves the list while it is called.
                for (cb in (notifyCallbacks[characteristic.uuid] ?: mutableListOf()).toList()) {
                    cb(characteristic.value)
                }
            }
        }

        // The waiter is removed before it is settled. A read whose timeout already removed its
        // entry falls into the else branch and is only logged.
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                val deferred = readDeferreds[characteristic.uuid]

                if (deferred != null) {
                    readDeferreds.remove(characteristic.uuid)

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        logger.v("Characteristic read success: ${characteristic.uuid}")
                        deferred.safeResolve(characteristic.value)
                    } else {
                        logger.w("Characteristic read failed: ${characteristic.uuid}")
                        deferred.safeReject(DeviceError.Unreachable)
                    }
                } else {
                    logger.w("Characteristic read, but no deferred found")
                }

                // Activity counts any successful read, even one with no waiter left.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    updateLastActivity()
                }
            }
        }

        // The oldest waiter is taken. Example: if writes A then B wait on one UUID, the first
        // callback settles A and the second B.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                val deferreds = writeDeferreds[characteristic.uuid]
                val deferred = if (deferreds != null && deferreds.isNotEmpty()) deferreds.removeAt(0) else null

                if (deferred != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        logger.v("Characteristic write success: ${characteristic.uuid}")
                        deferred.safeResolve(Unit)
                    } else {
                        logger.w("Characteristic write failed: ${characteristic.uuid}")
                        deferred.safeReject(DeviceError.Unreachable)
                    }
                } else {
                    logger.w("Characteristic write, but no deferred found")
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    updateLastActivity()
                }
            }
        }

        // Descriptor waiters are keyed by the descriptor's UUID. Every CCCD shares one UUID, so
        // enabling notifications on different characteristics queues under a single key.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                val deferreds = writeDeferreds[descriptor.uuid]
                val deferred = if (deferreds != null && deferreds.isNotEmpty()) deferreds.removeAt(0) else null

                if (deferred != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        logger.v("Descriptor write success: ${descriptor.uuid}")
                        deferred.safeResolve(Unit)
                    } else {
                        logger.w("Descriptor write failed: ${descriptor.uuid}")
                        deferred.safeReject(DeviceError.Unreachable)
                    }
                } else {
                    logger.w("Descriptor write, but no deferred found")
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    updateLastActivity()
                }
            }
        }

        // Success resolves with the client's service list; either way the field is cleared so a
        // later discoverServices can start again.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logger.v("Services discovered successfully")
                    discoverDeferred?.let {
                        it.safeResolve(gatt.services)
                    }
                } else {
                    logger.w("Services discovery failed")
                    discoverDeferred?.let {
                        it.safeReject(DeviceError.Unreachable)
                    }
                }
                discoverDeferred = null
            }
        }

        // Failed RSSI reads are dropped without telling anyone; on success the public rssi field
        // changes before the listener hears of it.
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logger.i("RSSI Updated")
                    this@BleDevice.rssi = rssi
                    connectionListener?.onRssiUpdated(this@BleDevice)
                }
            }
        }
    }

    // The result arrives in onReadRemoteRssi, which tells the listener.
    fun readRemoteRssi() {
        gatt?.readRemoteRssi()
    }

    /**
     * Always returns an already-resolved promise. With no client it does nothing else, and the
     * listener is not called.
     */
    fun disconnect(): Promise<Unit, DeviceError, Unit> {
        assertMainThread()

        val d = AndroidDeferredObject<Unit, DeviceError, Unit>()
        val gatt = gatt

        if (gatt == null) {
            return d.resolve(Unit)
        }

        // The client is closed and the field nulled before waiters are rejected, so their handlers
        // see the device as disconnected.
        gatt.close()
        this.gatt = null
        // Subscribers are dropped here without running their ctx.done cleanup; a later reconnect
        // starts with no subscribers.
        notifyCallbacks.clear()

        for (entry in readDeferreds.values) {
            entry.safeReject(DeviceError.NotConnected)
        }
        // Each map is replaced with a new one after its waiters are rejected.
        readDeferreds = HashMap()

        for (pair in writeDeferreds.values) {
            for (entry in pair) {
                entry.safeReject(DeviceError.NotConnected)
            }
        }
        writeDeferreds = HashMap()

        discoverDeferred?.let {
            it.safeReject(DeviceError.NotConnected)
        }
        discoverDeferred = null

        logger.v("Disconnected")
        connectionListener?.onDisconnected(this)
        return d.resolve(Unit)
    }

    /**
     * Each attempt gets 15 s, with 1 s between attempts and 3 retries: at most four attempts,
     * roughly 4 × 15 + 3 × 1 = 63 s before the final rejection, unless ectx ends sooner.
     */
    fun connect(ectx: TaskScope): Promise<Unit, DeviceError, Unit> {
        return enqueue { retry(ectx, { connectGatt(it) }, 15000L, 1000L, 3) }
    }

    private fun connectGatt(ectx: TaskScope): Promise<Unit, DeviceError, Unit> {
        assertMainThread()

        val d = AndroidDeferredObject<Unit, DeviceError, Unit>()

        // Counts as connected only when a client is stored and the system also reports the GATT
        // profile as connected.
        if (gatt != null && bluetoothManager != null &&
            bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            logger.v("Already connected. Path ${ectx.labels}")
            return d.resolve(Unit)
        }

        // Joins an attempt still in flight rather than opening a second client.
        if (connectDeferred != null) {
            return connectDeferred!!.promise()
        }

        connectDeferred = d
        logger.v("Connecting. Path ${ectx.labels}")

        try {
            // autoConnect is false, so this is a direct connection attempt. API 26+ also routes
            // callbacks to the main handler; API 23+ forces the LE transport.
            val gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, 0, handler)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                device.connectGatt(context, false, gattCallback)
            }
            // If the attempt's context ends while still pending, it times out. The link is dropped,
            // the attempt's client closed, and connectDeferred cleared so the next retry starts a
            // fresh connection.
            ectx.done.then(DoneCallback {
                if (d.isPending) {
                    logger.w("Connect timeout. Path ${ectx.labels}")
                    d.reject(DeviceError.Timeout)
                    gatt?.disconnect()
                    gatt?.close()
                    connectDeferred = null
                }
            })
        } catch (e: IllegalStateException) {
            logger.e("Could not connect", e)
            Sentry.getStoredClient()?.sendException(e)
            return d.reject(DeviceError.ProtocolError)
        }

        // The chained promise only adds a log line on success; failures pass through unchanged.
        return d.promise().then(DoneCallback<Unit> { logger.i("Connected") })
    }

    /**
     * Resolves with the service list, joining any discovery in flight. ectx ending before the
     * callback rejects with Timeout, and a refused start rejects with Unreachable.
     */
    private fun discoverServices(ectx: TaskScope): Promise<List<BluetoothGattService>, DeviceError, Unit> {
        assertMainThread()

        val d = AndroidDeferredObject<List<BluetoothGattService>, DeviceError, Unit>()
        val gatt = gatt ?: return d.reject(DeviceError.NotConnected)

        // A non-empty list means discovery already ran on this client, so no request is sent.
        if (gatt.services.isNotEmpty()) {
            return d.safeResolve(gatt.services)
        }

        val currentDiscover = discoverDeferred
        if (currentDiscover != null) {
            return currentDiscover.promise()
        }

        discoverDeferred = d
        // On timeout the field is cleared first, so a retry can start a new discovery instead of
        // joining the dead one.
        ectx.done.then(DoneCallback {
            if (d.isPending) {
                logger.v("Discover services timeout. Path: ${ectx.labels}")
                discoverDeferred = null
                d.reject(DeviceError.Timeout)
            }
        })

        if (gatt.discoverServices()) {
            return d.promise()
        }
        // discoverServices returned false, so no callback will come; the field is cleared before
        // rejecting.
        discoverDeferred = null
        return d.reject(DeviceError.Unreachable)
    }

    /**
     * Runs [f] with its own timeout per attempt and retries after [delay] on failure,
     * unless the device is unauthorized or [ectx] is already done.
     */
    private fun <T> retry(
        ectx: TaskScope,
        f: (TaskScope) -> Promise<T, DeviceError, Unit>,
        timeout: Long = 3000L,
        delay: Long = 500L,
        retries: Int = 4,
    ): Promise<T, DeviceError, Unit> {
        // An already-finished parent context gets no further attempts and rejects with
        // Unreachable.
        if (ectx.isDone) {
            return AndroidDeferredObject<T, DeviceError, Unit>().reject(DeviceError.Unreachable)
        }

        // ctx ends after the timeout or when the parent ends; cancel is called on success so the
        // timer does not outlive the attempt.
        val (cancel, ctx) = TaskScope.delayedChild(ectx, timeout)

        // Example with the defaults: attempts are labelled "Try (left 4)" down to "Try (left 0)",
        // five in total.
        return f(TaskScope.child(ctx, "Try (left $retries)")).then(
            DonePipe<T, T, DeviceError, Unit> { value ->
                cancel()
                AndroidDeferredObject<T, DeviceError, Unit>().resolve(value)
            },
            FailPipe<DeviceError, T, DeviceError, Unit> { error ->
                logger.w("Try failed: $error. Path: ${ctx.labels}")
                // UnauthorizedDevice is final, and a finished parent stops retrying; any other
                // error is retried after the delay while retries remain.
                if (retries > 0 && error != DeviceError.UnauthorizedDevice && !ectx.isDone) {
                    logger.i("Retrying $retries. Path: ${ctx.labels}")
                    // The delay is bound to ectx, so an outer cancellation also ends the wait
                    // before the next attempt.
                    DeferredUtil.delay(ectx, delay, Unit).then(DonePipe<Unit, T, DeviceError, Unit> {
                        retry(ectx, f, timeout, delay, retries - 1)
                    })
                } else {
                    AndroidDeferredObject<T, DeviceError, Unit>().reject(error).promise()
                }
            },
        )
    }

    /**
     * Queued and retried with the defaults: 3 s per attempt, 500 ms apart, up to five attempts.
     */
    fun read(ectx: TaskScope, characteristic: CharacteristicRef): Promise<ByteArray, DeviceError, Unit> {
        return enqueue { retry(ectx, { readCharacteristicOnce(it, characteristic) }) }
    }

    /**
     * A value cached for this device address is returned without touching the radio. Otherwise the
     * read starts after discovery, and a successful result is stored in the cache.
     */
    private fun readCharacteristicOnce(ectx: TaskScope, characteristic: CharacteristicRef): Promise<ByteArray, DeviceError, Unit> {
        assertMainThread()

        val cached = characteristic.getCached(context, device.address)
        if (cached != null) {
            return AndroidDeferredObject<ByteArray, DeviceError, Unit>().resolve(cached)
        }

        return discoverServices(ectx).then(DonePipe<List<BluetoothGattService>, ByteArray, DeviceError, Unit> { _ ->
            val d: Deferred<ByteArray, DeviceError, Unit> = readDeferreds[characteristic.uuid] ?: AndroidDeferredObject()
            // Looked up only after discovery, because the service list may be empty before it.
            val gattCharacteristic = gatt?.getService(characteristic.serviceUuid)?.getCharacteristic(characteristic.uuid)
            val gatt = gatt

            if (gatt != null && gattCharacteristic != null) {
                logger.v("Read: ${characteristic.uuid}")
                readDeferreds[characteristic.uuid] = d
                // On timeout the map entry is removed so that a late onCharacteristicRead finds no
                // waiter.
                ectx.done.then(DoneCallback {
                    if (d.isPending) {
                        logger.w("Read timeout. Path: ${ectx.labels}")
                        readDeferreds.remove(characteristic.uuid)
                        d.reject(DeviceError.Timeout)
                    }
                })
                gatt.readCharacteristic(gattCharacteristic)
            } else {
                logger.w("Read failed, unavailable characteristic: ${characteristic.uuid}. Path: ${ectx.labels}")
                d.reject(DeviceError.NotConnected)
            }

            // The returned promise resolves with the data after it is stored in the cache; a
            // rejection passes through.
            d.promise().then(DoneCallback<ByteArray> { data ->
                characteristic.storeCached(context, device.address, data)
            })
        })
    }

    /**
     * Resolves with the first notification of [characteristic], then cancels the subscription context.
     */
    fun subscribeNotifications(ectx: TaskScope, characteristic: CharacteristicRef): Promise<ByteArray, DeviceError, Unit> {
        // The first notification cancels ctx. That fires ctx.done, which removes the callback and,
        // for the last subscriber, turns local notification delivery off again.
        val (cancel, ctx) = TaskScope.fork(ectx)
        // Not queued or retried; it settles with the first notification, or fails if discovery
        // fails or the characteristic is missing.
        val d = AndroidDeferredObject<ByteArray, DeviceError, Unit>()
        val callback: (ByteArray) -> Unit = { data ->
            cancel()
            d.safeResolve(data)
        }
        assertMainThread()

        discoverServices(ctx).then(DoneCallback<List<BluetoothGattService>> { _ ->
            val gattCharacteristic = gatt?.getService(characteristic.serviceUuid)?.getCharacteristic(characteristic.uuid)
            val gatt = gatt

            if (gatt != null && gattCharacteristic != null) {
                // The same list object stays in the map, so the removal in the ctx.done handler
                // below affects what onCharacteristicChanged walks.
                val fs = notifyCallbacks[characteristic.uuid] ?: ArrayList()
                fs.add(callback)
                notifyCallbacks[characteristic.uuid] = fs
                // Enables local delivery of notifications; the descriptor write below asks the
                // peripheral to send them.
                gatt.setCharacteristicNotification(gattCharacteristic, true)

                val descriptor = gattCharacteristic.getDescriptor(CCCD_UUID)
                if (descriptor != null) {
                    // The CCCD write goes through the operation queue, and its result is not
                    // awaited; a characteristic without a CCCD gets only local enabling.
                    writeDescriptor(ctx, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                }

                ctx.done.then(DoneCallback {
                    fs.remove(callback)
                    // Local delivery is switched off only when the last subscriber for this UUID
                    // has left.
                    if (fs.isEmpty()) this.gatt?.setCharacteristicNotification(gattCharacteristic, false)
                })
            } else {
                logger.w("onNotify for an unknown characteristic. Path ${ctx.labels}")
                d.safeReject(DeviceError.NotConnected)
            }
        }, FailCallback<DeviceError> { d.safeReject(it) })

        return d.promise()
    }

    /**
     * enable true writes the single byte 0xFF, false writes 0x00. Writes are queued but not
     * retried.
     */
    fun write(ectx: TaskScope, characteristic: CharacteristicRef, enable: Boolean): Promise<Unit, DeviceError, Unit> {
        var value = if (enable) byteArrayOf(0xFF.toByte()) else byteArrayOf(0x00.toByte())
        return enqueue { writeCharacteristic(ectx, characteristic, value) }
    }

    private fun writeCharacteristic(ectx: TaskScope, characteristic: CharacteristicRef, value: ByteArray): Promise<Unit, DeviceError, Unit> {
        assertMainThread()

        // The whole write, including discovery, gets 15 s; cancel ends that timer once the write
        // settles.
        val (cancel, ctx) = TaskScope.delayedChild(ectx, 15000L)

        return discoverServices(ctx).then(DonePipe<List<BluetoothGattService>, Unit, DeviceError, Unit> { _ ->
            assertMainThread()

            val d = AndroidDeferredObject<Unit, DeviceError, Unit>()
            val gatt = gatt
            val gattCharacteristic = gatt?.getService(characteristic.serviceUuid)?.getCharacteristic(characteristic.uuid)

            d.always { _, _, _ -> cancel() }

            if (gatt != null && gattCharacteristic != null) {
                logger.v("Write: ${characteristic.uuid}")
                // Appended last, matching the oldest-first order onCharacteristicWrite uses.
                val wp = writeDeferreds[characteristic.uuid] ?: ArrayList()
                wp.add(d)
                writeDeferreds[characteristic.uuid] = wp
                ctx.done.then(DoneCallback {
                    if (d.isPending) {
                        logger.w("Write timeout. Path: ${ctx.labels}")
                        d.reject(DeviceError.Timeout)
                    }
                })
                // The default write type asks for acknowledgement, which produces the
                // onCharacteristicWrite callback this waiter depends on.
                gattCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                gattCharacteristic.setValue(value)
                // false means the stack did not accept the write, so no callback will come; the
                // waiter is removed and rejected at once.
                if (!gatt.writeCharacteristic(gattCharacteristic)) {
                    logger.w("Unable to write characteristic ${characteristic.uuid}. Path: ${ctx.labels}")
                    wp.remove(d)
                    d.reject(DeviceError.Unreachable)
                }
            } else {
                logger.w("Write to unknown characteristic ${characteristic.uuid}. Path: ${ctx.labels}")
                d.reject(DeviceError.NotConnected)
            }
            // Returning d from the pipe makes the write's outcome the result of the whole call.
            d
        })
    }

    private fun writeDescriptor(ectx: TaskScope, descriptor: BluetoothGattDescriptor, value: ByteArray): Promise<Unit, DeviceError, Unit> {
        return enqueue { performDescriptorWrite(descriptor, value) }
    }

    /**
     * Registers the waiter before calling writeDescriptor, so that onDescriptorWrite always finds
     * it.
     */
    private fun performDescriptorWrite(descriptor: BluetoothGattDescriptor, value: ByteArray): Promise<Unit, DeviceError, Unit> {
        val d = AndroidDeferredObject<Unit, DeviceError, Unit>()
        val wp = writeDeferreds[descriptor.uuid] ?: ArrayList()
        wp.add(d)
        writeDeferreds[descriptor.uuid] = wp
        descriptor.setValue(value)
        // Without a gatt, or when the stack refuses to queue the write, the waiter is taken off the
        // list and rejected at once.
        if (gatt?.writeDescriptor(descriptor) != true) {
            wp.remove(d)
            d.reject(DeviceError.Unreachable)
        }
        return d.promise()
    }

    /**
     * The head is the running operation; it stays in the deque until its promise settles, so the
     * size shows whether anything is running.
     */
    private val queue = ArrayDeque<() -> Unit>()

    /**
     * Runs the head without removing it; removal happens when that operation settles.
     */
    private fun drainQueue() {
        queue.peek()?.invoke()
    }

    /**
     * Runs GATT operations one at a time; the next one starts when the current one settles.
     */
    private fun <D, F, P> enqueue(f: () -> Promise<D, F, P>): Promise<D, F, P> {
        assertMainThread()

        val d = AndroidDeferredObject<D, F, P>()
        // When the inner promise settles, the outer one settles with the same result, the finished
        // entry is removed, and the next one starts. Example: with A, B and C queued, B starts
        // only after A settles.
        queue += {
            f().done { d.resolve(it) }.fail { d.reject(it) }.always { _, _, _ ->
                queue.poll()
                drainQueue()
            }
        }

        // Size 1 means the queue was empty before this call, so nothing is running and this
        // operation starts now.
        if (queue.size == 1) {
            drainQueue()
        }
        return d.promise()
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor UUID, written to turn
         * notifications on at the peripheral.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
