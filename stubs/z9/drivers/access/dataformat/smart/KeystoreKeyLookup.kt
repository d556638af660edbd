// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.drivers.access.dataformat.smart

import java.io.FileInputStream
import java.security.KeyStore
import java.security.PrivateKey
import z9.config.KeystoreConfig

class KeystoreKeyLookup(private val keystoreConfig: KeystoreConfig?) {
    /**
     * The private key under alias in the configured keystore, or null. A null keyPassword means
     * the keystore's own password.
     */
    fun lookupPrivateKey(keyPassword: String?, alias: String): PrivateKey? {
        val config = keystoreConfig ?: return null
        val keyStore = KeyStore.getInstance(config.type)
        FileInputStream(config.file).use { keyStore.load(it, config.password.toCharArray()) }
        return keyStore.getKey(alias, (keyPassword ?: config.password).toCharArray()) as? PrivateKey
    }
}
