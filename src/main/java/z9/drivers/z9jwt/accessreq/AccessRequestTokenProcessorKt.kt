package z9.drivers.z9jwt.accessreq

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * File-private logger named after AccessRequestTokenProcessor, separate from the package's
 * internal verifier logger.
 */
private val logger: Logger = LogManager.getLogger(AccessRequestTokenProcessor::class.java)
