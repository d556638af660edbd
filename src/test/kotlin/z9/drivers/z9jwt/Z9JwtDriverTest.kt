/*
 * Presents each kind of access request to a started Z9JwtDriver on a TestSite and checks the grant
 * or denial that comes back. It also checks the driver's thread count, its platform info and its
 * refusal of replayed tokens. Each test gets a fresh temporary folder, and the site and driver are
 * built lazily within it.
 */
package z9.drivers.z9jwt

import java.io.File
import java.util.Base64
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.daemon.Z9DaemonGlobals
import z9.om.cred.CredTechnology
import z9.platform.PresentCredProcessorResult
import z9.platform.Z9JwtDevPlatformInfoHolder

/**
 * Each call starts a separate driver instance.
 */
fun startDriver(globals: Z9DaemonGlobals) = Z9JwtDriver().apply { start(globals) }

fun assertDenied(messagePart: String, result: PresentCredProcessorResult) {
    assertFalse(result.granted, "$result")
    // The denial message must contain messagePart. A null message fails with a
    // NullPointerException, not an assertion failure.
    assertTrue(result.message!!.contains(messagePart), "$result")
}

/**
 * A MOBILE access request with no other fields, which the tests expect to be granted.
 */
val mobile = mapOf("type" to "MOBILE")

/**
 * One test a job, through the driver as the example starts it.
 */
class Z9JwtDriverTest {
    @TempDir
    lateinit var dir: File
    private val site by lazy { TestSite(dir) }
    // Both properties are lazy because JUnit sets dir after the test instance is constructed.
    // Building the site in an initializer would read dir before it is set.
    private val driver by lazy { startDriver(site.globals()) }

    private fun assertGranted(credHolder: String, result: PresentCredProcessorResult) {
        assertTrue(result.granted, "$result")
        // The cred uuid expected here is the holder uuid plus /cred, the form loadSite uses when
        // it builds each cred.
        assertEquals("$credHolder/cred", result.evtCredRef?.uuid)
        assertEquals(credHolder, result.evtCredHolderRef?.uuid)
    }

    @Test
    fun `executor threads come from the config and the platform info is one instance for Z9_JWT`() {
        // When the site file has no numExecutorThreads, the driver reports one thread.
        assertEquals(1, driver.getNumExecutorThreads())
        // Loading this second site clears the shared store and replaces the first site's devices.
        val configured = TestSite(File(dir, "configured").apply { mkdir() }, site = "\"numExecutorThreads\": 3,")
        assertEquals(3, startDriver(configured.globals()).getNumExecutorThreads())

        val platformInfo = Z9JwtDevPlatformInfoHolder().getInstance()
        // Two separate holders return the same instance, so the platform info is shared rather
        // than built for each holder.
        assertSame(platformInfo, Z9JwtDevPlatformInfoHolder().getInstance())
        assertEquals(setOf(CredTechnology.Z9_JWT), platformInfo.presentCredProcessorFactories.keys)
    }

    @Test
    fun `MOBILE is granted to the issuing holder at the door and at its reader`() {
        assertGranted(site.alice, site.present(driver, site.door, site.token(mobile)))
        // A token whose sub is the reader, presented at the reader, is also granted to alice.
        assertGranted(site.alice, site.present(driver, site.reader, site.token(mobile, subject = site.reader)))
        // An iss that names no cred holder is a denial, not a bad request.
        assertDenied("CredHolder not found", site.present(driver, site.door, site.token(mobile, issuer = UUID.randomUUID().toString())))
    }

    @Test
    fun `READER is granted to the one holder of the decrypted PIN`() {
        fun readerToken(pin: String): String {
            val jti = UUID.randomUUID().toString()
            // The PIN is encrypted to the site identity's public key and bound to this jti, so the
            // token must carry that same jti.
            val encryptedPin = Base64.getEncoder().encodeToString(PinEncryptor.encryptPin(pin, jti, site.identity.public))
            return site.token(mapOf("type" to "READER", "encryptedPin" to encryptedPin), issuer = site.reader, jti = jti)
        }
        assertGranted(site.alice, site.present(driver, site.reader, readerToken("1234")))
        // 9999 matches no holder. 5555 is held by both bob and a third holder, so it is denied
        // rather than granted to either of them.
        assertDenied("CredHolder not found", site.present(driver, site.reader, readerToken("9999")))
        assertDenied("Multiple CredHolders", site.present(driver, site.reader, readerToken("5555")))
    }

    @Test
    fun `CLOUD_VALIDATED_PHONE is granted to the one holder of the phone in the door's account`() {
        fun phoneToken(phone: String) =
            site.token(mapOf("type" to "CLOUD_VALIDATED_PHONE", "cloudValidatedPhoneNumber" to phone), issuer = site.controller)
        assertGranted(site.alice, site.present(driver, site.reader, phoneToken("+15550001")))
        // +15550003 belongs only to a holder in account B, and the door is in account A, so no
        // holder matches.
        assertDenied("and account=Account(A)", site.present(driver, site.reader, phoneToken("+15550003")))
        // +15550002 matches two holders, both in account A.
        assertDenied("Multiple CredHolders", site.present(driver, site.reader, phoneToken("+15550002")))
    }

    @Test
    fun `a replayed token is denied through a local cache and through a shared distributed cache`() {
        val token = site.token(mobile)
        assertTrue(site.present(driver, site.door, token).granted)
        // The same token, carrying the same jti, is denied the second time by this driver's own
        // cache.
        assertDenied("jti", site.present(driver, site.door, token))

        // distributedCache true gives these globals one shared map, so every driver started on
        // them sees the same jti records.
        val shared = TestSite(File(dir, "shared").apply { mkdir() }, site = "\"distributedCache\": true,")
        val globals = shared.globals()
        val sharedToken = shared.token(mobile, issuer = shared.alice, subject = shared.door)
        assertTrue(shared.present(startDriver(globals), shared.door, sharedToken).granted)
        // A fresh driver denies the replay, which it can only do through the map it shares with
        // the first driver.
        assertDenied("jti", shared.present(startDriver(globals), shared.door, sharedToken))
    }
}
