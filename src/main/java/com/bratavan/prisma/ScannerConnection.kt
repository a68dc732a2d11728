package com.bratavan.prisma

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.bratavan.scan.device.DeviceScanner

/**
 * Keeps the scanner service bound while its holder is started; [onConnected] hears of the service.
 */
class ScannerConnection(private val onConnected: ((DeviceScanner) -> Unit)? = null) : ServiceConnection {
    var scanner: DeviceScanner? = null
        private set

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        scanner = (service as? DeviceScanner.LocalBinder)?.service
        scanner?.let { onConnected?.invoke(it) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        scanner = null
    }
}
