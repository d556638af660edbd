/*
 * Rejects a JWT whose claim set holds any name outside a fixed allow-list: issuer, subject,
 * issued-at, expiry, not-before, JWT ID and the access request claim.
 */
package z9.drivers.z9jwt.accessreq

import com.doordeck.token.exception.IllegalTokenException
import com.doordeck.token.verfiers.JwtClaimVerifier
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimNames
import com.nimbusds.jwt.JWTClaimsSet
import java.util.Comparator
import java.util.stream.Collectors
import z9.drivers.z9jwt.accessreq.AccessRequestClaimDefs.ACCESS_REQUEST_CLAIM

/**
 * Reject the presence of any superfluous claims in the JWT.
 */
internal class AccessRequestSuperfluousClaimVerifier : JwtClaimVerifier {
    /**
     * The list of claims which are allowed to be present in a JWT,
     * which includes the access request claim
     */
    private val PERMITTED_CLAIMS: Set<String> = setOf(
        JWTClaimNames.ISSUER,
        JWTClaimNames.SUBJECT,
        JWTClaimNames.ISSUED_AT,
        JWTClaimNames.EXPIRATION_TIME,
        JWTClaimNames.NOT_BEFORE,
        JWTClaimNames.JWT_ID,
        ACCESS_REQUEST_CLAIM
    )

    /**
     * The header is not consulted; only claim names are checked, not their values.
     */
    override fun verify(header: JWSHeader?, claims: JWTClaimsSet) {
        val claimsNames = claims.claims.keys
        // Works on a copy so that removeAll leaves the token's own claim map untouched.
        val superfluousClaims = HashSet(claimsNames).apply { removeAll(PERMITTED_CLAIMS) }

        if (superfluousClaims.isNotEmpty()) {
            // Sorting gives a stable order regardless of hash order, e.g. extra claims foo and aud
            // are always reported as [aud, foo].
            val superfluousClaimsList: List<String> = superfluousClaims
                .stream()
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toUnmodifiableList())
            val exceptionMessage = "Superfluous claims %s are not permitted".format(superfluousClaimsList)
            // The sorted list is passed to the exception as the claims at fault.
            throw IllegalTokenException(exceptionMessage, superfluousClaimsList)
        }
    }
}
