/*
 * Builds the JWT present-credential processor for a daemon and picks the JTI cache it is given.
 */
package z9.drivers.z9jwt

import com.doordeck.token.JtiCache
import com.doordeck.token.JtiCacheImpl_Caffeine
import com.doordeck.token.JtiCacheImpl_DistributedCache
import z9.daemon.Z9DaemonGlobals
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorFactory

class Z9JwtPresentCredProcessorFactory : PresentCredProcessorFactory {
    override fun create(daemonGlobals: Z9DaemonGlobals): PresentCredProcessor {
        // The distributed-cache-backed cache is used when the coordinator has a distributed cache;
        // otherwise a local Caffeine cache is used.
        val jtiCache: JtiCache =
            daemonGlobals.driverCoordinator.distributedCache?.let { JtiCacheImpl_DistributedCache(it) }
                ?: JtiCacheImpl_Caffeine()
        return Z9JwtPresentCredProcessor(
            jtiCache = jtiCache
        )
    }
}
