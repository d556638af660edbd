// A small working replacement for the com.doordeck.token library, which no registry serves,
// written from this project's calls alone.
package com.doordeck.token.verfiers

import com.doordeck.token.JtiCache
import com.doordeck.token.exception.IllegalTokenException
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimNames
import com.nimbusds.jwt.JWTClaimsSet
import java.io.ByteArrayInputStream
import java.security.GeneralSecurityException
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import java.util.UUID

interface JwtClaimVerifier {
    @Throws(IllegalTokenException::class)
    fun verify(header: JWSHeader?, claimsSet: JWTClaimsSet)
}

private fun <T> required(value: T?, claim: String): T =
    value ?: throw IllegalTokenException("[$claim] claim is required", claim)

private fun requireUuid(value: String?, claim: String) {
    try {
        UUID.fromString(required(value, claim))
    } catch (e: IllegalArgumentException) {
        throw IllegalTokenException("[$claim] claim must be a UUID", claim)
    }
}

class IssuerVerifier : JwtClaimVerifier {
    override fun verify(header: JWSHeader?, claimsSet: JWTClaimsSet) = requireUuid(claimsSet.issuer, JWTClaimNames.ISSUER)
}

class SubjectVerifier : JwtClaimVerifier {
    override fun verify(header: JWSHeader?, claimsSet: JWTClaimsSet) = requireUuid(claimsSet.subject, JWTClaimNames.SUBJECT)
}

/**
 * exp must be present and not past; iat and nbf, where present, must not lie in the future.
 */
class TimestampVerifier : JwtClaimVerifier {
    private val clockSkewSeconds = 5L

    override fun verify(header: JWSHeader?, claimsSet: JWTClaimsSet) {
        val now = Instant.now()
        if (required(claimsSet.expirationTime, JWTClaimNames.EXPIRATION_TIME).toInstant().plusSeconds(clockSkewSeconds) < now) {
            throw IllegalTokenException("[exp] token has expired", JWTClaimNames.EXPIRATION_TIME)
        }
        mapOf(JWTClaimNames.ISSUED_AT to claimsSet.issueTime, JWTClaimNames.NOT_BEFORE to claimsSet.notBeforeTime)
            .forEach { (claim, time: Date?) ->
                if (time != null && time.toInstant().minusSeconds(clockSkewSeconds) > now) {
                    throw IllegalTokenException("[$claim] lies in the future", claim)
                }
            }
    }
}

/**
 * jti must be present and new; it is kept in the cache until the token's exp.
 */
class JtiVerifier(private val jtiCache: JtiCache) : JwtClaimVerifier {
    override fun verify(header: JWSHeader?, claimsSet: JWTClaimsSet) {
        val jti = required(claimsSet.jwtid, JWTClaimNames.JWT_ID)
        val expiresAt = required(claimsSet.expirationTime, JWTClaimNames.EXPIRATION_TIME).toInstant()
        if (!jtiCache.markUsed(jti, expiresAt)) {
            throw IllegalTokenException("[jti] $jti has been used already", JWTClaimNames.JWT_ID)
        }
    }
}

/**
 * Checks a token's x5c certificate chain against the trust anchors and hands back its leaf.
 */
class CertificateChainVerifier(private val trustAnchors: Set<TrustAnchor>) {
    @Throws(IllegalTokenException::class)
    fun verify(header: JWSHeader): X509Certificate {
        val chain = header.x509CertChain
        if (chain.isNullOrEmpty()) {
            throw IllegalTokenException("[x5c] header is required", "x5c")
        }
        try {
            val factory = CertificateFactory.getInstance("X.509")
            val certificates = chain.map { factory.generateCertificate(ByteArrayInputStream(it.decode())) as X509Certificate }
            val parameters = PKIXParameters(trustAnchors).apply { isRevocationEnabled = false }
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(certificates), parameters)
            return certificates.first()
        } catch (e: GeneralSecurityException) {
            throw IllegalTokenException("[x5c] chain is not trusted: ${e.message}", "x5c")
        }
    }
}
