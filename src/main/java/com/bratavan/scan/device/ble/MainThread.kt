/*
 * Throws AssertionError unless the calling thread runs the main looper.
 */
package com.bratavan.scan.device.ble

object MainThread {
  fun assertMainThread() {
    if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
      throw AssertionError("not in main thread")
    }
  }
}
