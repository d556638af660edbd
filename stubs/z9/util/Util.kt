// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object NullSafe {
    fun equals(a: Any?, b: Any?): Boolean = a == b
}

object UnobfuscatedLoggerFactory {
    fun getLogger(type: Class<*>, packageName: String, className: String): Logger = LogManager.getLogger("$packageName.$className")
}
