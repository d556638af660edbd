// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.drivers.presentcred

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.cred.CredTechnology
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.PresentCredDevActionParams
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorFactory
import z9.platform.PresentCredProcessorResult

abstract class PresentCredDriverBase(
    val platform: DevPlatform,
    val name: String,
    val platformsManaged: Set<DevPlatform>,
    val credReaderDevMods: Set<DevMod>,
    val physicalParentDevMods: Set<DevMod>,
    val mustInitCredTech: CredTechnology,
    val presentCredProcessorFactory: PresentCredProcessorFactory,
    val logger: Logger
) {
    lateinit var daemonGlobals: Z9DaemonGlobals
    private lateinit var executor: ExecutorService
    private lateinit var presentCredProcessor: PresentCredProcessor

    open fun getNumExecutorThreads(): Int = 1

    /**
     * The host starts the driver with its globals: a pool of getNumExecutorThreads() threads and
     * the processor from presentCredProcessorFactory.
     */
    fun start(daemonGlobals: Z9DaemonGlobals) {
        this.daemonGlobals = daemonGlobals
        executor = Executors.newFixedThreadPool(getNumExecutorThreads()) { Thread(it, name).apply { isDaemon = true } }
        presentCredProcessor = presentCredProcessorFactory.create(daemonGlobals)
        logger.info("$name started")
    }

    /**
     * Runs onPresentCred on the pool and hands back its result or its exception.
     */
    fun presentCred(dbFacade: DbFacade, session: Session, dev: Dev, params: PresentCredDevActionParams): PresentCredProcessorResult {
        val keystoreConfig = daemonGlobals.daemonConfig.identityConfig?.keystoreConfig
        try {
            return executor.submit(Callable {
                presentCredProcessor.onPresentCred(null, dbFacade, session, dev, params, daemonGlobals, keystoreConfig, "[$name] ")
            }).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }
}
