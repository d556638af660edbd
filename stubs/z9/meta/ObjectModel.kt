// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.meta

object ObjectModel {
    // There are no proxies here: a checked cast.
    fun <T> proxySafeCast(obj: Any?, type: Class<T>): T = type.cast(obj)
}
