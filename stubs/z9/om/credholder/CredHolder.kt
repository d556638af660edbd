// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.om.credholder

import z9.om.cred.Cred

class Account(val unid: String)

class CredHolder(val uuid: String, val account: Account?) {
    val creds = mutableListOf<Cred>()
}

class CredHolderPhone(val credHolder: CredHolder, val number: String)
