// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.platform

import java.util.BitSet
import org.hibernate.Session
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.cred.CredTechnology
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef

interface PresentCredProcessor {
    fun onPresentCred(
        controller: Controller?,
        dbFacade: DbFacade,
        session: Session,
        dev: Dev,
        params: PresentCredDevActionParams,
        daemonGlobals: Z9DaemonGlobals,
        keystoreConfig: KeystoreConfig?,
        logPrefix: String
    ): PresentCredProcessorResult
}

interface PresentCredProcessorFactory {
    fun create(daemonGlobals: Z9DaemonGlobals): PresentCredProcessor
}

/**
 * Denied with a message, or granted with the cred, its holder and the cred's bits.
 */
class PresentCredProcessorResult private constructor(
    val granted: Boolean,
    val message: String?,
    val evtCredRef: EvtCredRef?,
    val evtCredHolderRef: EvtCredHolderRef?,
    val bitBuffer: BitSet?
) {
    constructor(granted: Boolean, message: String) : this(granted, message, null, null, null)

    constructor(evtCredRef: EvtCredRef, evtCredHolderRef: EvtCredHolderRef, bitBuffer: BitSet?) :
        this(true, null, evtCredRef, evtCredHolderRef, bitBuffer)

    override fun toString() = if (granted) "granted: $evtCredRef of $evtCredHolderRef" else "denied: $message"
}

interface DevPlatformInfoHolder {
    fun getInstance(): DevPlatformInfo
}

class DevPlatformInfo(val platform: DevPlatform, val presentCredProcessorFactories: Map<CredTechnology, PresentCredProcessorFactory>)

class DevPlatformInfoBuilder(private val platform: DevPlatform) {
    private val presentCredProcessorFactories = mutableMapOf<CredTechnology, PresentCredProcessorFactory>()

    fun presentCredProcessorFactory(credTechnology: CredTechnology, factory: PresentCredProcessorFactory) =
        apply { presentCredProcessorFactories[credTechnology] = factory }

    fun build() = DevPlatformInfo(platform, presentCredProcessorFactories.toMap())
}
