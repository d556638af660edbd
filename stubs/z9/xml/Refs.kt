// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.xml

import z9.om.cred.Cred
import z9.om.credholder.Account
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.Door

/**
 * A short readable description of an object: its kind and uuid.
 */
open class Ref(private val kind: String, val uuid: String) {
    override fun toString() = "$kind($uuid)"
}

class AccountRef(account: Account) : Ref("Account", account.unid)

class ControllerRef(controller: Controller) : Ref("Controller", controller.uuid)

class CredHolderRef(credHolder: CredHolder) : Ref("CredHolder", credHolder.uuid)

class CredReaderRef(credReader: CredReader) : Ref("CredReader", credReader.uuid)

class CredRef(cred: Cred) : Ref("Cred", cred.uuid)

class DevRef(dev: Dev) : Ref(dev.devType.name, dev.uuid)

class DoorRef(door: Door) : Ref("Door", door.uuid)
