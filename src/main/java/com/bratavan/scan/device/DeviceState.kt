/*
 * Connection states of a device, each mapped by describe to a localized label looked up by string
 * key; Locked is shown with the unauthorized label.
 */
package com.bratavan.scan.device

enum class DeviceState {
  Disconnected,
  Connecting,
  Locked,
  Ready
  ;

  fun describe() = when (this) {
    Disconnected -> com.bratavan.core.Strings["Scan_DeviceState_NotConnected"]
    Connecting -> com.bratavan.core.Strings["Scan_DeviceState_Connecting"]
    Locked -> com.bratavan.core.Strings["Scan_DeviceState_Unauthorized"]
    Ready -> com.bratavan.core.Strings["Scan_DeviceState_Ready"]
  }
}
