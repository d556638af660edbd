// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.config

class KeystoreConfig(val file: String, val type: String, val password: String)

class IdentityConfig(val keystoreConfig: KeystoreConfig? = null)

class Z9JwtDriverConfig(val numExecutorThreads: Int?)

class DaemonConfig(val z9JwtDriverConfig: Z9JwtDriverConfig, val identityConfig: IdentityConfig?)
