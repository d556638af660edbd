/*
 * Checks where the driver draws its lines: which tokens come back as a denial with a reason, which
 * inputs throw DevActionBadRequestException instead, and when PinEncryptor refuses a PIN. Each
 * denial is matched on a fragment of its message, so changing a message's wording breaks these
 * tests.
 */
package z9.drivers.z9jwt

import java.io.File
import java.util.UUID
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import z9.db.DbFacade
import z9.drivers.DevActionBadRequestException
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.types.CredReader

/**
 * The rules that the jobs rest on: what is denied, and what is a bad request.
 */
class Z9JwtRulesTest {
    @TempDir
    lateinit var dir: File
    private val site by lazy { TestSite(dir) }
    private val driver by lazy { startDriver(site.globals()) }

    private fun presentAtDoor(token: String) = site.present(driver, site.door, token)

    @Test
    fun `a token that fails a check of chain, signature or claims is denied`() {
        // This leaf's issuer key is a fresh key, not the site root, so its chain fails to validate
        // even though the CN names match.
        val otherLeaf = ecKeyPair()
        val untrustedLeaf = certificate("leaf", otherLeaf.public, "root", ecKeyPair().private)
        assertDenied("x5c", presentAtDoor(site.token(mobile, signingKey = otherLeaf.private, chain = listOf(untrustedLeaf))))
        // The chain holds the site's trusted leaf but the signature comes from another key, so
        // only the signature check fails.
        assertDenied("signature", presentAtDoor(site.token(mobile, signingKey = otherLeaf.private)))
        // The token expired a minute ago, which is well past any clock-skew allowance.
        assertDenied("exp", presentAtDoor(site.token(mobile, expiresInSeconds = -60)))
        assertDenied("[iss] claim is required", presentAtDoor(site.token(mobile, issuer = null)))
        assertDenied("Superfluous claims [extra]", presentAtDoor(site.token(mobile, extraClaims = mapOf("extra" to 1))))
        // A string that cannot be parsed is a denial whose message names ParseException, not a bad
        // request.
        assertDenied("ParseException", presentAtDoor("not.a.jwt"))
    }

    @Test
    fun `a bad z9 access_request claim is denied`() {
        // Each request below breaks one rule: no type, an unknown type, READER without
        // encryptedPin, and a field that MOBILE does not allow.
        assertDenied("z9:access_request.type] claim is required", presentAtDoor(site.token(emptyMap())))
        assertDenied("claim must be one of", presentAtDoor(site.token(mapOf("type" to "DESKTOP"))))
        assertDenied("encryptedPin] claim is required", presentAtDoor(site.token(mapOf("type" to "READER"))))
        assertDenied("unexpected fields", presentAtDoor(site.token(mapOf("type" to "MOBILE", "extra" to 1))))
    }

    @Test
    fun `a bad request throws DevActionBadRequestException`() {
        // An empty credential is a bad request, not a denial.
        assertThrows<DevActionBadRequestException> { presentAtDoor("") }
        // A sub that names no device is also a bad request.
        assertThrows<DevActionBadRequestException> { presentAtDoor(site.token(mobile, subject = UUID.randomUUID().toString())) }

        val door = DbFacade.objects[site.door] as Dev
        val controller = DbFacade.objects[site.controller] as Dev
        val wrongReader = UUID.randomUUID().toString()
        // This reader is tied to the site's door and controller but uses a different mod from the
        // site's reader, and presenting at it is a bad request.
        DbFacade.objects[wrongReader] = CredReader(wrongReader, DevMod.IO_CONTROLLER_WHOO_INTEGRATION, door, controller)
        assertThrows<DevActionBadRequestException> { site.present(driver, wrongReader, site.token(mobile)) }

        // A DSA controller key and a 384-bit EC controller key each make presentation a bad
        // request.
        for ((algorithm, size) in listOf("CERT_DSA" to 256, "CERT_EC" to 384)) {
            val unsupported = TestSite(File(dir, algorithm + size).apply { mkdir() }, keyAlgorithm = algorithm, keySize = size)
            assertThrows<DevActionBadRequestException> {
                unsupported.present(startDriver(unsupported.globals()), unsupported.door, unsupported.token(mobile))
            }
        }
    }

    @Test
    fun `PinEncryptor refuses a wrong jti and a stale iat`() {
        val encryptedPin = PinEncryptor.encryptPin("1234", "jti-1", site.identity.public)
        // Decrypting with a jti other than the one used to encrypt throws SecurityException.
        assertThrows<SecurityException> { PinEncryptor.decryptPin(encryptedPin, "jti-2", site.identity.private) }
        // With maxAgeSeconds set to -6, even a PIN encrypted a moment ago counts as too old.
        assertThrows<SecurityException> { PinEncryptor.decryptPin(encryptedPin, "jti-1", site.identity.private, maxAgeSeconds = -6) }
    }
}
