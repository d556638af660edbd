package z9.drivers.z9jwt

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * File-private logger named after Z9JwtPresentCredProcessor, separate from the package-wide driver
 * logger.
 */
private val logger: Logger = LogManager.getLogger(Z9JwtPresentCredProcessor::class.java)
