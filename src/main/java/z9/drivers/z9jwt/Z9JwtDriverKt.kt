package z9.drivers.z9jwt

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

/**
 * Internal, so this is the single logger for the z9jwt package. Its name is passed explicitly as
 * package and class strings.
 */
internal val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(Z9JwtDriver::class.java, "z9.drivers.z9jwt", "Z9JwtDriver")
