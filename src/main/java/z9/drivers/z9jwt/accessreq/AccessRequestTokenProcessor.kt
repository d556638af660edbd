/*
 * Every failed check after parsing surfaces as an IllegalTokenException that names the claim at
 * fault, while a string that cannot be parsed throws ParseException. Only a token that passed
 * every step is wrapped and returned. The chain check has to run first, because the signature key
 * comes from the leaf certificate it returns.
 */
package z9.drivers.z9jwt.accessreq

import com.doordeck.token.exception.IllegalTokenException
import com.doordeck.token.verfiers.CertificateChainVerifier
import com.doordeck.token.verfiers.JwtClaimVerifier
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory
import com.nimbusds.jwt.SignedJWT
import java.text.ParseException
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * File-private logger named after AccessRequestTokenProcessor, separate from the verifier's
 * logger.
 */
private val logger: Logger = LogManager.getLogger(AccessRequestTokenProcessor::class.java)

/**
 * Verifies a compact JWS: its x5c chain against the trust anchors, its signature with the leaf
 * certificate's key, then its header and claims with each verifier, in order.
 */
class AccessRequestTokenProcessor(
    private val certificateChainVerifier: CertificateChainVerifier,
    private val verifiers: List<JwtClaimVerifier>
) {
    @Throws(ParseException::class, IllegalTokenException::class)
    fun process(jwt: String): AccessRequestVerifiedClaims {
        // Parsing checks nothing by itself; it only splits and decodes the header, claims and
        // signature.
        val signedJwt = SignedJWT.parse(jwt)
        val leafCertificate = certificateChainVerifier.verify(signedJwt.header)
        // The factory picks the EC or RSA verifier by the header's alg, and refuses a key that
        // doesn't fit it.
        val signatureValid = try {
            signedJwt.verify(DefaultJWSVerifierFactory().createJWSVerifier(signedJwt.header, leafCertificate.publicKey))
        } catch (e: JOSEException) {
            // Wrapping this means callers catch one exception type for every failed check.
            throw IllegalTokenException("Unable to verify signature: ${e.message}", "signature")
        }
        if (!signatureValid) {
            throw IllegalTokenException("Invalid signature", "signature")
        }
        val claimsSet = signedJwt.jwtClaimsSet
        // List order is check order, and the first verifier to throw stops the ones after it.
        verifiers.forEach { it.verify(signedJwt.header, claimsSet) }
        // This is reached only after every check has passed.
        logger.debug("Verified jti=${claimsSet.jwtid}")
        return AccessRequestVerifiedClaims(claimsSet)
    }
}
