// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.om.dev.types

import z9.om.credholder.Account
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevType

class Door(uuid: String, account: Account?) : Dev(uuid, DevType.DOOR, null, account = account)

class CredReader(uuid: String, devMod: DevMod, logicalParent: Dev?, physicalParent: Dev?) :
    Dev(uuid, DevType.CRED_READER, devMod, logicalParent, physicalParent)

class Controller(uuid: String, devMod: DevMod, val controllerConfig: ControllerConfig) : Dev(uuid, DevType.IO_CONTROLLER, devMod)

class ControllerConfig(val encryptionKeyRef: String?)

/**
 * algorithm is "CERT_EC" or "CERT_RSA"; bytes hold an X.509 certificate.
 */
class EncryptionKey(val algorithm: String, val size: Int, val bytes: ByteArray)
