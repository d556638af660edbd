// Stand-in for the daemon that hosts this driver, which can't be had here: only the members that
// the driver and the example call.
package z9.db

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.hibernate.Session
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhone
import z9.om.dev.types.EncryptionKey

/**
 * The daemon's database as a plain in-memory store that the host fills. The Session is the
 * host's; nothing here queries it.
 */
class DbFacade {
    fun loadEncryptionKey(session: Session, encryptionKeyRef: String): EncryptionKey? =
        findByUuid(session, EncryptionKey::class.java, encryptionKeyRef)

    companion object {
        // Devices, cred holders and encryption keys, by uuid.
        val objects = ConcurrentHashMap<String, Any>()
        val credHolderPhones = CopyOnWriteArrayList<CredHolderPhone>()

        fun <T> findByUuid(session: Session, type: Class<T>, uuid: String): T? =
            objects[uuid]?.takeIf { type.isInstance(it) }?.let { type.cast(it) }

        fun listCredByUniquePin_IncludeCredHolderPin(session: Session, pin: String): List<Cred> =
            objects.values.filterIsInstance<CredHolder>().flatMap { it.creds }.filter { it.cardPin?.pin == pin }

        fun findCredHolderPhones(session: Session, number: String): List<CredHolderPhone> =
            credHolderPhones.filter { it.number == number }
    }
}
