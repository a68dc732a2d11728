// Stand-in for the Nix colour sensor, a Bluetooth LE peripheral that is not available here. It sits
// behind Robolectric's GATT shadows and answers only from what the test gives it: the values of its
// readable characteristics, one 4-channel reading per ambient-init write, and how many connection
// attempts it refuses or leaves unanswered. It records the LED states written to the blink
// characteristic.
package com.bratavan.scan.device.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class NixPeripheral(val device: BluetoothDevice, private val values: Map<String, ByteArray>, private val unanswered: Int = 0) {
    /** Channel readings, one sent as a notification per ambient-init write; none queued, no answer. */
    val readings = ArrayDeque<IntArray>()
    val led = ArrayList<Boolean>()
    /** A silent sensor receives but answers nothing. */
    var silent = false
    var attempts = 0
    /** How many of the first connection attempts fail with an error status. */
    var refused = 0
    /** Every GATT client opened to this sensor, the last being [gatt]. */
    val clients = ArrayList<BluetoothGatt>()
    lateinit var gatt: BluetoothGatt
    private val chars = HashMap<String, BluetoothGattCharacteristic>()
    private val services = ArrayList<BluetoothGattService>()

    init {
        shadowOf(device).setGattConnectionInterceptor { open(it) }
    }

    /** What a later read of characteristic [id] answers. */
    fun set(id: String, value: ByteArray) {
        chars[id]?.value = value
    }

    /** Hidden services leave discovery nothing to find, so it cannot start. */
    fun hide(hidden: Boolean) = services.forEach {
        if (hidden) shadowOf(gatt).removeDiscoverableService(it) else shadowOf(gatt).addDiscoverableService(it)
    }

    private fun uuid(id: String) = UUID.fromString(
        if (id.startsWith("4")) "bebc$id-c4ba-e4a6-4422-dbb176d3a537" else "0000$id-0000-1000-8000-00805f9b34fb")

    private fun open(g: BluetoothGatt) {
        gatt = g
        clients += g
        services.clear()
        val shadow = shadowOf(g)
        val app = shadow.gattCallback
        val layout = mapOf("180a" to "2a26 2a27 2a28 2a29", "180f" to "2a19", "4000" to "4001 4002 4003 400b 400c 400d 400e")
        for ((service, ids) in layout) {
            shadow.addDiscoverableService(BluetoothGattService(uuid(service), 0).apply {
                for (id in ids.split(" ")) {
                    val c = BluetoothGattCharacteristic(uuid(id), PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, 0)
                    c.value = values[id]
                    c.addDescriptor(BluetoothGattDescriptor(uuid("2902"), 0))
                    chars[id] = c
                    addCharacteristic(c)
                    shadow.allowCharacteristicNotification(c)
                }
            }.also { services += it })
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { if (!silent) app.onServicesDiscovered(g, status) }
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { if (!silent) app.onCharacteristicRead(g, c, status) }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { if (!silent) app.onDescriptorWrite(g, d, status) }
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val ambientInit = c == chars["4001"]
                if (c == chars["4003"]) led += c.value[0] != 0.toByte()
                if (silent || ambientInit && readings.isEmpty()) return
                app.onCharacteristicWrite(g, c, status)
                if (ambientInit) {
                    val n = chars["4002"]!!
                    val out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    readings.removeFirst().forEach { out.putShort(it.toShort()) }
                    n.value = out.array()
                    app.onCharacteristicChanged(g, n)
                }
            }
        })
        if (++attempts <= refused) app.onConnectionStateChange(g, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        else if (attempts > unanswered) shadow.notifyConnection(device.address)
    }
}
