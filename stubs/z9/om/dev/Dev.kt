// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.om.dev

import z9.om.credholder.Account

enum class DevPlatform { Z9_JWT, WHOO }

enum class DevMod { CRED_READER_WHOO_INTERCOM, IO_CONTROLLER_WHOO_INTEGRATION }

enum class DevType { CRED_READER, DOOR, IO_CONTROLLER }

/**
 * A device. It joins the logical children of its logical parent.
 */
open class Dev(
    val uuid: String,
    val devType: DevType,
    val devMod: DevMod?,
    val logicalParent: Dev? = null,
    val physicalParent: Dev? = null,
    val account: Account? = null
) {
    val logicalChildren = mutableListOf<Dev>()

    init {
        logicalParent?.logicalChildren?.add(this)
    }
}
