/*
 * Checks the z9:access_request claim of a JWT as a JwtClaimVerifier. The claim must be a JSON
 * object whose "type" is MOBILE, CLOUD_VALIDATED_PHONE or READER; the phone type also needs
 * cloudValidatedPhoneNumber and the reader type needs encryptedPin. Once the required keys are
 * known to be present, any extra key is rejected by comparing the object's size with the number of
 * keys the type allows. Every failure surfaces as IllegalTokenException naming the claim path at
 * fault.
 */
package z9.drivers.z9jwt.accessreq

import com.doordeck.token.exception.IllegalTokenException
import com.doordeck.token.verfiers.JwtClaimVerifier
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import java.text.ParseException
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_CLAIM
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_TYPE_KEY
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_TYPE_KEYS
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_TYPE_VALUE_CLOUD_VALIDATED_PHONE
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_TYPE_VALUE_READER
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.CLOUD_VALIDATED_PHONE_NUMBER_KEY
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ENCRYPTED_PIN_KEY

/**
 * Used only to log key names just before extra fields are rejected.
 */
private val logger: Logger = LogManager.getLogger(AccessRequestClaimVerifier::class.java)

/**
 * Checks the content of the access request claims (READER, CLOUD_VALIDATED_PHONE and MOBILE).
 */
internal class AccessRequestClaimVerifier : JwtClaimVerifier {
    @Throws(IllegalTokenException::class)
    override fun verify(header: JWSHeader?, claimsSet: JWTClaimsSet) {
        try {
            // A missing claim gives null and is rejected here; a claim that is not a JSON object
            // makes the library throw ParseException, which is handled at the end.
            val subClaims = claimsSet.getJSONObjectClaim(ACCESS_REQUEST_CLAIM)
                ?: throw IllegalTokenException(
                    "[${ACCESS_REQUEST_CLAIM}] claim is required",
                    ACCESS_REQUEST_CLAIM
                )
            // expectedLen counts the keys a valid object may hold: "type" plus the one extra key
            // its type requires, if any.
            val expectedLen = if (!subClaims.containsKey(ACCESS_REQUEST_TYPE_KEY)) {
                throw IllegalTokenException(
                    "[${ACCESS_REQUEST_CLAIM}.${ACCESS_REQUEST_TYPE_KEY}] claim is required",
                    "${ACCESS_REQUEST_CLAIM}.${ACCESS_REQUEST_TYPE_KEY}"
                )
            } else {
                // The lookup compares against strings, so a non-string "type" such as a number
                // fails this check too.
                if (!ACCESS_REQUEST_TYPE_KEYS.contains(subClaims[ACCESS_REQUEST_TYPE_KEY])) {
                    throw IllegalTokenException(
                        "[${ACCESS_REQUEST_CLAIM}.${ACCESS_REQUEST_TYPE_KEY}] claim must be one of: $ACCESS_REQUEST_TYPE_KEYS",
                        "${ACCESS_REQUEST_CLAIM}.${ACCESS_REQUEST_TYPE_KEY}"
                    )
                }
                // MOBILE reaches the else branch and gets 1, so only "type" may be present.
                when (subClaims[ACCESS_REQUEST_TYPE_KEY]) {
                    ACCESS_REQUEST_TYPE_VALUE_CLOUD_VALIDATED_PHONE -> {
                        if (!subClaims.containsKey(CLOUD_VALIDATED_PHONE_NUMBER_KEY)) {
                            throw IllegalTokenException(
                                "[${ACCESS_REQUEST_CLAIM}.${CLOUD_VALIDATED_PHONE_NUMBER_KEY}] claim is required",
                                "${ACCESS_REQUEST_CLAIM}.${CLOUD_VALIDATED_PHONE_NUMBER_KEY}"
                            )
                        }
                        // Only the presence of the phone number key is checked, not its value.
                        2
                    }
                    ACCESS_REQUEST_TYPE_VALUE_READER -> {
                        if (!subClaims.containsKey(ENCRYPTED_PIN_KEY)) {
                            throw IllegalTokenException(
                                "[${ACCESS_REQUEST_CLAIM}.${ENCRYPTED_PIN_KEY}] claim is required",
                                "${ACCESS_REQUEST_CLAIM}.${ENCRYPTED_PIN_KEY}"
                            )
                        }
                        2
                    }
                    else -> 1
                }
            }

            // For READER with type and encryptedPin the size is 2 and passes; adding any third key
            // makes it 3 > 2 and the token is rejected.
            if (subClaims.size > expectedLen) {
                // Logs key names only, at warn level, never their values.
                subClaims.forEach { entry -> logger.warn("Claim key: ${entry.key}") }
                throw IllegalTokenException(
                    "[${ACCESS_REQUEST_CLAIM}] contains unexpected fields",
                    ACCESS_REQUEST_CLAIM
                )
            }
        } catch (exception: ParseException) {
            // A claim that is not a JSON object is reported with the same message as a missing
            // one.
            throw IllegalTokenException(
                "[${ACCESS_REQUEST_CLAIM}] claim is required",
                ACCESS_REQUEST_CLAIM
            )
        }
    }
}
