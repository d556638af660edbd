// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.drivers.access

import java.util.BitSet
import z9.om.cred.Cred
import z9.xml.CredRef

object DoorAccessDriverBase {
    // The cred's cardPin.credNum as bits.
    fun credToBitBuffer(cred: Cred): BitSet =
        BitSet.valueOf(longArrayOf(cred.cardPin?.credNum ?: throw IllegalArgumentException("${CredRef(cred)} has no cardPin.credNum")))
}
