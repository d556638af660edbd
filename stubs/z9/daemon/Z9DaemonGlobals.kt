// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.daemon

import java.util.concurrent.ConcurrentMap
import z9.config.DaemonConfig

/**
 * distributedCache is null when the daemon runs alone, else the cache its cluster shares.
 */
class DriverCoordinator(val distributedCache: ConcurrentMap<String, Any>?)

class Z9DaemonGlobals(val daemonConfig: DaemonConfig, val driverCoordinator: DriverCoordinator)
