// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.drivers

class DevActionBadRequestException(message: String) : RuntimeException(message)
