/*
 * Caches the platform line separator from system properties and fails at class load if it is
 * absent.
 */
package app.system

object LineSeparator {

    @JvmField
    val lineSeparator = System.getProperty("line.separator")!!
}
