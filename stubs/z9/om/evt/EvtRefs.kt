// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.om.evt

import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.xml.Ref

class EvtCredRef(cred: Cred) : Ref("Cred", cred.uuid)

class EvtCredHolderRef(credHolder: CredHolder) : Ref("CredHolder", credHolder.uuid)
