// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.om.cred

import z9.om.credholder.CredHolder

enum class CredTechnology { Z9_JWT }

class CardPin(val credNum: Long?, val pin: String?)

class CardPinTemplate(val credTechnology: CredTechnology?)

class CredTemplate(val cardPinTemplate: CardPinTemplate?)

/**
 * A credential. It joins the creds of its holder.
 */
class Cred(val uuid: String, val cardPin: CardPin?, val credTemplate: CredTemplate?, val credHolder: CredHolder?) {
    init {
        credHolder?.creds?.add(this)
    }
}
