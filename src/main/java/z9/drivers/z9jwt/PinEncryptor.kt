package z9.drivers.z9jwt

import java.nio.charset.StandardCharsets
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import javax.crypto.Cipher
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject

/**
 * Encrypts PIN code using the given Public Key. The ciphertext is only decryptable by the Private
 * Key that matches the passed-in Public Key.
 *
 * The PIN data here includes the JWT ID (JTI) which allows for further verification on decryption.
 *
 *
 * jti: the JWT ID
 * pin: the PIN number
 * iat: the time the PIN was generated (unix timestamp in seconds)
 *
 */
internal object PinEncryptor {

    /**
     * Registering the provider makes the "BC" name used by both getInstance calls resolvable. It
     * runs once, on first use of this object, and the JCA ignores a second registration of the
     * same provider.
     */
    init {
        // This is required for ECIES.
        Security.addProvider(BouncyCastleProvider())
    }

    fun encryptPin(pin: String, jti: String, publicKey: PublicKey): ByteArray {
        // The time is in whole seconds, truncated, on the same scale decryptPin uses for its
        // window check.
        val now: Long = System.currentTimeMillis() / 1000
        // pin and jti have only backslashes and double quotes escaped before being placed inside
        // JSON strings. iat is written as a bare number.
        val message =
            """{"pin":"${escapeJson(pin)}","jti":"${escapeJson(jti)}","iat":$now}"""
        val plaintext = message.toByteArray(StandardCharsets.UTF_8)

        // A fresh Cipher is made per call, because Cipher instances hold state and are not shared
        // between threads.
        val cipher = Cipher.getInstance("ECIES", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        return cipher.doFinal(plaintext)
    }

    /**
     * Decrypts an encrypted PIN payload and validates basic semantic and time-based properties.
     *
     * The private key is used to decrypt the provided [ciphertext]. The decrypted payload must
     * be a JSON object with the following fields:
     *  - "jti": expected to equal [expectedJti]
     *  - "iat": issue time in seconds since epoch
     *  - "pin": the PIN value to return on success
     *
     * Time validation:
     *  - [maxAgeSeconds] bounds how old the PIN payload is allowed to be.
     *  - [clockSkewSeconds] allows for some clock drift between systems.
     *
     * The resulting PIN will only ever be returned if:
     *  - the decrypted JTI matches [expectedJti], and
     *  - the "iat" field is present and lies within
     *      [now - maxAgeSeconds - clockSkewSeconds, now + clockSkewSeconds].
     */
    fun decryptPin(
        ciphertext: ByteArray,
        expectedJti: String,
        privateKey: PrivateKey,
        maxAgeSeconds: Long = 30,
        clockSkewSeconds: Long = 5
    ): String {
        val cipher = Cipher.getInstance("ECIES", "BC")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)

        val plaintext = cipher.doFinal(ciphertext)
        val json = JSONObject(String(plaintext, StandardCharsets.UTF_8))

        // Fail securely if we don't see the expected JTI.
        val actualJti = json.getString("jti")
        // The JTI is checked before the time, so a wrong JTI is reported even when the timestamp
        // is also out of range. getString throws if "jti" is absent.
        if (actualJti != expectedJti) {
            throw SecurityException(
                "JTI mismatch: expected '$expectedJti', found '$actualJti'"
            )
        }

        // Time validation
        val iat = json.getLong("iat")
        val now = System.currentTimeMillis() / 1000

        // With the defaults (30 and 5) and now=1000, the accepted iat range is 965..1005, both
        // ends inclusive.
        val earliestValid = now - maxAgeSeconds - clockSkewSeconds
        val latestValid = now + clockSkewSeconds

        if (iat !in earliestValid..latestValid) {
            throw SecurityException(
                "PIN message is outside allowed time window: iat=$iat, now=$now"
            )
        }

        // The PIN is read only after both checks pass.
        return json.getString("pin")
    }

    private fun escapeJson(input: String): String =
        input.replace("\\", "\\\\")
            .replace("\"", "\\\"")
}
