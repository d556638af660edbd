package z9.drivers.z9jwt.accessreq

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val logger: Logger = LogManager.getLogger(AccessRequestClaimVerifier::class.java)
