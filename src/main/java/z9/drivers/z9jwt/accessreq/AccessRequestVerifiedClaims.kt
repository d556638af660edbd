/*
 * Reads typed values from a verified token's claims set: the standard sub, iss and jti claims, and
 * the type, encrypted PIN and phone number from the nested access-request object.
 */
package z9.drivers.z9jwt.accessreq

import com.nimbusds.jwt.JWTClaimsSet
import java.util.UUID
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_CLAIM
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_TYPE_KEY
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.CLOUD_VALIDATED_PHONE_NUMBER_KEY
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ENCRYPTED_PIN_KEY

/**
 * The claims of a token that AccessRequestTokenProcessor has verified.
 */
class AccessRequestVerifiedClaims(private val claimsSet: JWTClaimsSet) {
    /**
     * This is read once, at construction, and the accessors below use it. A field that is missing
     * or is not a string gives null, not an error.
     */
    private val accessRequest: Map<String, Any?> = claimsSet.getJSONObjectClaim(ACCESS_REQUEST_CLAIM)

    fun accessRequestType(): String? = accessRequest[ACCESS_REQUEST_TYPE_KEY] as? String

    /**
     * UUID.fromString throws IllegalArgumentException when sub is not in UUID form, so that error
     * comes here and not at construction.
     */
    fun subjectDevUuid(): UUID = UUID.fromString(claimsSet.subject)

    fun requestIssuerUuid(): UUID = UUID.fromString(claimsSet.issuer)

    fun jti(): String = claimsSet.jwtid

    fun encryptedPin(): String? = accessRequest[ENCRYPTED_PIN_KEY] as? String

    fun cloudValidatedPhoneNumber(): String? = accessRequest[CLOUD_VALIDATED_PHONE_NUMBER_KEY] as? String

    /**
     * Prints type, sub, iss and jti only, leaving out the encrypted PIN and the phone number.
     */
    override fun toString() =
        "AccessRequestVerifiedClaims(type=${accessRequestType()}, subject=${claimsSet.subject}, issuer=${claimsSet.issuer}, jti=${jti()})"
}
