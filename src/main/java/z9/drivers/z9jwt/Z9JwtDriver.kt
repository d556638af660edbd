/*
 * Declares the credential-presentation driver for Z9 JWT tokens by handing fixed settings to
 * PresentCredDriverBase: the Z9_JWT and WHOO platforms it manages, the WHOO intercom reader and
 * integration IO controller device modules, Z9_JWT as the credential technology it must set up,
 * and Z9JwtPresentCredProcessorFactory as the source of its processors. Its only override sizes
 * the executor pool from daemon configuration.
 */
package z9.drivers.z9jwt

import org.apache.logging.log4j.Logger
import z9.drivers.presentcred.PresentCredDriverBase
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.CredTechnology
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.util.UnobfuscatedLoggerFactory

/**
 * File-private logger of Z9JwtDriver. Its name is passed explicitly as package and class strings.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(Z9JwtDriver::class.java, "z9.drivers.z9jwt", "Z9JwtDriver")

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Z9JwtDriver : PresentCredDriverBase(
    platform = PLATFORM,
    name = NAME,
    platformsManaged = setOf(DevPlatform.Z9_JWT, DevPlatform.WHOO),
    credReaderDevMods = setOf(DevMod.CRED_READER_WHOO_INTERCOM),
    physicalParentDevMods = setOf(DevMod.IO_CONTROLLER_WHOO_INTEGRATION),
    mustInitCredTech = CredTechnology.Z9_JWT,
    presentCredProcessorFactory = Z9JwtPresentCredProcessorFactory(),
    logger = logger
) {
    // The constructor builds its own device-module sets instead of reading these two, so editing
    // one place does not change the other.
    companion object {
        val PLATFORM: DevPlatform = DevPlatform.Z9_JWT
        const val NAME: String = "Z9 JWT Driver"
        val credReaderDevMods: Set<DevMod> = setOf(DevMod.CRED_READER_WHOO_INTERCOM)
        val physicalParentDevMods: Set<DevMod> = setOf(DevMod.IO_CONTROLLER_WHOO_INTEGRATION)
    }

    override fun getNumExecutorThreads(): Int {
        // Falls back to a single executor thread when the configuration leaves numExecutorThreads
        // unset.
        return daemonGlobals.daemonConfig.z9JwtDriverConfig.numExecutorThreads ?: 1
    }

}
