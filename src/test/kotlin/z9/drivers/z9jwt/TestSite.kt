/*
 * Builds a throwaway site for the driver tests. A temporary folder gets a self-signed root
 * certificate, a PKCS12 identity keystore and a site.json, and the class then signs ES256 tokens
 * whose x5c chain holds a leaf issued by that root. Each TestSite draws fresh random UUIDs and
 * keys, so sites in sibling folders share neither trust nor devices. globals() loads the site into
 * the shared DbFacade store after clearing it, so the store holds only the site loaded last. All
 * tests share one Hibernate session through the companion object.
 */
package z9.drivers.z9jwt

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.util.Base64
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.util.Date
import java.util.UUID
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import z9.daemon.Z9DaemonGlobals
import z9.daemon.loadSite
import z9.daemon.openSession
import z9.db.DbFacade
import z9.om.cred.CredTechnology
import z9.om.dev.Dev
import z9.om.dev.actions.PresentCredDevActionParams
import z9.platform.PresentCredProcessorResult

/**
 * A 256-bit EC key pair, the key size that ES256 signing works with.
 */
fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

fun certificate(subject: String, publicKey: PublicKey, issuer: String, signingKey: PrivateKey): X509Certificate {
    val now = System.currentTimeMillis()
    // The serial number is the current time in milliseconds, so two certificates made in the same
    // millisecond share one. Validity starts a minute in the past, so a check made right after
    // creation passes despite small clock differences, and it ends an hour ahead.
    val builder = JcaX509v3CertificateBuilder(X500Name("CN=$issuer"), BigInteger.valueOf(now), Date(now - 60_000),
        Date(now + 3_600_000), X500Name("CN=$subject"), publicKey)
    // The certificate is signed with SHA256withECDSA, so signingKey must be an EC private key.
    // Passing the subject's own private key gives a self-signed certificate.
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signingKey)))
}

/**
 * A site in a temporary folder, as the example reads it: the controller's self-signed root
 * certificate, a leaf that signs the tokens, the identity keystore and the site file.
 */
class TestSite(dir: File, doorAccount: String = "A", keyAlgorithm: String = "CERT_EC", keySize: Int = 256, site: String = "") {
    val door = UUID.randomUUID().toString()
    val reader = UUID.randomUUID().toString()
    val controller = UUID.randomUUID().toString()
    val alice = UUID.randomUUID().toString()
    val bob = UUID.randomUUID().toString()
    val root = ecKeyPair()
    val leaf = ecKeyPair()
    /**
     * The leaf is issued by root, so it chains to the controller certificate written in init.
     * Tokens are signed with leaf.private by default.
     */
    val leafCertificate = certificate("leaf", leaf.public, "root", root.private)
    val identity = ecKeyPair()
    val siteFile = File(dir, "site.json")

    init {
        // The root is self-signed, with root as both subject and issuer, and the site file names
        // it as the controller's certificate.
        File(dir, "controller.der").writeBytes(certificate("root", root.public, "root", root.private).encoded)
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            // The identity key is stored under alias mykey with password secret. Its certificate
            // is self-signed because a private-key entry needs a chain. The tests encrypt PINs to
            // identity.public.
            setKeyEntry("mykey", identity.private, "secret".toCharArray(), arrayOf(certificate("id", identity.public, "id", identity.private)))
            File(dir, "identity.p12").outputStream().use { store(it, "secret".toCharArray()) }
        }
        // site is inserted straight after the opening brace, so it must be zero or more JSON
        // members, each ending in a comma, such as "numExecutorThreads": 3,. Alice's PIN 1234 and
        // her phone are unique. Bob and a third holder share PIN 5555 and a phone number. The last
        // holder is in account B and has no PIN.
        siteFile.writeText("""{$site
            "keystore": {"path": "identity.p12", "type": "PKCS12", "password": "secret"},
            "controller": {"uuid": "$controller", "certificate": "controller.der", "algorithm": "$keyAlgorithm", "size": $keySize},
            "door": {"uuid": "$door", "account": "$doorAccount"},
            "reader": {"uuid": "$reader"},
            "credHolders": [
                {"uuid": "$alice", "account": "A", "credNum": 1001, "pin": "1234", "phone": "+15550001"},
                {"uuid": "$bob", "account": "A", "credNum": 1002, "pin": "5555", "phone": "+15550002"},
                {"uuid": "${UUID.randomUUID()}", "account": "A", "credNum": 1003, "pin": "5555", "phone": "+15550002"},
                {"uuid": "${UUID.randomUUID()}", "account": "B", "credNum": 1004, "phone": "+15550003"}
            ]}""")
    }

    fun globals(): Z9DaemonGlobals = loadSite(siteFile)

    fun token(
        accessRequest: Map<String, Any>,
        issuer: String? = alice,
        subject: String = door,
        jti: String = UUID.randomUUID().toString(),
        expiresInSeconds: Long = 60,
        extraClaims: Map<String, Any> = emptyMap(),
        signingKey: PrivateKey = leaf.private,
        chain: List<X509Certificate> = listOf(leafCertificate)
    ): String {
        // A null issuer gives a token whose iss reads back as null, which the tests use to
        // exercise the required-iss rule.
        val claims = JWTClaimsSet.Builder().issuer(issuer).subject(subject).issueTime(Date()).jwtID(jti)
            .expirationTime(Date(System.currentTimeMillis() + expiresInSeconds * 1000))
            .claim("z9:access_request", accessRequest)
        // Extra claims go in after the standard ones and replace any claim of the same name.
        extraClaims.forEach { (name, value) -> claims.claim(name, value) }
        // The x5c header lists the chain leaf first, with each certificate as standard Base64 of
        // its DER encoding.
        val header = JWSHeader.Builder(JWSAlgorithm.ES256).x509CertChain(chain.map { Base64.encode(it.encoded) }).build()
        // signingKey is cast to ECPrivateKey, so only EC keys work. A key that does not match the
        // chain's leaf still signs, and the result is a token whose signature check fails.
        return SignedJWT(header, claims.build()).apply { sign(ECDSASigner(signingKey as ECPrivateKey)) }.serialize()
    }

    /**
     * The token goes in as its UTF-8 bytes. The device must be in the shared store, or the !!
     * throws NullPointerException.
     */
    fun present(driver: Z9JwtDriver, dev: String, token: String): PresentCredProcessorResult =
        driver.presentCred(DbFacade(), session, DbFacade.findByUuid(session, Dev::class.java, dev)!!,
            PresentCredDevActionParams(CredTechnology.Z9_JWT, token.toByteArray()))

    companion object {
        // This is opened once, on first use, and shared by every TestSite and every test class.
        val session by lazy { openSession() }
    }
}
