// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.om.dev.actions

import z9.om.cred.CredTechnology

class PresentCredDevActionParams(val credTechnology: CredTechnology, val credContents: ByteArray?)
