/*
 * Names the ways a device operation can fail.
 */
package com.bratavan.scan.device

enum class DeviceError {
    AlreadyConnected,
    AmbientLight,
    NotConnected,
    ProtocolError,
    Timeout,
    UnauthorizedDevice,
    Unreachable
}
