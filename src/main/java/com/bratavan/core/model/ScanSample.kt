package com.bratavan.core.model

/**
 * One sample taken by a device: the observed colour and, where measured, the ambient light.
 */
class ScanSample(
    val source: DataSource,
    val observation: Measurement,
    val ambient: Measurement?,
    val serialNumber: String?
)
