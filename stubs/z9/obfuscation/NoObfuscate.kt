// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION }

annotation class NoObfuscate(val reason: NoObfuscateReason)
