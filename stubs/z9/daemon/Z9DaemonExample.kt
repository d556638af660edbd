// Example: plays the daemon's part around the driver, and no more. It reads a site file into the
// daemon stand-in, loads the platform info and the driver by class name, as the daemon does, and
// presents each token file as a Z9_JWT credential at one device. The README gives its command.
package z9.daemon

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import org.hibernate.cfg.Configuration
import org.json.JSONObject
import z9.config.DaemonConfig
import z9.config.IdentityConfig
import z9.config.KeystoreConfig
import z9.config.Z9JwtDriverConfig
import z9.db.DbFacade
import z9.drivers.DevActionBadRequestException
import z9.drivers.presentcred.PresentCredDriverBase
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.credholder.Account
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhone
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.ControllerConfig
import z9.om.dev.types.CredReader
import z9.om.dev.types.Door
import z9.om.dev.types.EncryptionKey
import z9.platform.DevPlatformInfoHolder

/**
 * Puts the site file's devices, key and cred holders in the DbFacade stand-in and builds the
 * daemon's globals. File paths in it are relative to it.
 */
fun loadSite(siteFile: File): Z9DaemonGlobals {
    val site = JSONObject(siteFile.readText())
    val dir = siteFile.absoluteFile.parentFile
    DbFacade.objects.clear()
    DbFacade.credHolderPhones.clear()
    fun <T : Any> put(uuid: String, obj: T): T = obj.also { DbFacade.objects[uuid] = it }
    fun account(json: JSONObject) = json.optString("account", null)?.let { Account(it) }

    val controllerJson = site.getJSONObject("controller")
    val encryptionKeyRef = controllerJson.getString("uuid") + "/encryptionKey"
    put(encryptionKeyRef, EncryptionKey(controllerJson.getString("algorithm"), controllerJson.getInt("size"),
        File(dir, controllerJson.getString("certificate")).readBytes()))
    val controller = put(controllerJson.getString("uuid"),
        Controller(controllerJson.getString("uuid"), DevMod.IO_CONTROLLER_WHOO_INTEGRATION, ControllerConfig(encryptionKeyRef)))
    val doorJson = site.getJSONObject("door")
    val door = put(doorJson.getString("uuid"), Door(doorJson.getString("uuid"), account(doorJson)))
    val readerUuid = site.getJSONObject("reader").getString("uuid")
    put(readerUuid, CredReader(readerUuid, DevMod.CRED_READER_WHOO_INTERCOM, door, controller))
    site.getJSONArray("credHolders").forEach {
        val json = it as JSONObject
        val credHolder = put(json.getString("uuid"), CredHolder(json.getString("uuid"), account(json)))
        Cred(credHolder.uuid + "/cred", CardPin(json.getLong("credNum"), json.optString("pin", null)),
            CredTemplate(CardPinTemplate(CredTechnology.Z9_JWT)), credHolder)
        json.optString("phone", null)?.let { phone -> DbFacade.credHolderPhones += CredHolderPhone(credHolder, phone) }
    }

    val identityConfig = site.optJSONObject("keystore")?.let {
        IdentityConfig(KeystoreConfig(File(dir, it.getString("path")).path, it.getString("type"), it.getString("password")))
    }
    val numExecutorThreads = if (site.has("numExecutorThreads")) site.getInt("numExecutorThreads") else null
    val distributedCache = if (site.optBoolean("distributedCache")) ConcurrentHashMap<String, Any>() else null
    return Z9DaemonGlobals(DaemonConfig(Z9JwtDriverConfig(numExecutorThreads), identityConfig), DriverCoordinator(distributedCache))
}

/**
 * A Hibernate Session with no database behind it: the DbFacade stand-in doesn't query it.
 */
fun openSession(): Session = Configuration()
    .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
    .setProperty("hibernate.boot.allow_jdbc_metadata_access", "false")
    .buildSessionFactory()
    .openSession()

/**
 * args: the site file, the uuid of the device the tokens are presented at, then the token files.
 */
fun main(args: Array<String>) {
    val daemonGlobals = loadSite(File(args[0]))
    val platformInfo = (Class.forName("z9.platform.Z9JwtDevPlatformInfoHolder")
        .getDeclaredConstructor().newInstance() as DevPlatformInfoHolder).getInstance()
    println("Platform ${platformInfo.platform}: present-cred processor factories for ${platformInfo.presentCredProcessorFactories.keys}")
    val driver = Class.forName("z9.drivers.z9jwt.Z9JwtDriver").getDeclaredConstructor().newInstance() as PresentCredDriverBase
    driver.start(daemonGlobals)
    println("Driver ${driver.name}: ${driver.getNumExecutorThreads()} executor thread(s)")
    openSession().use { session ->
        val dev = DbFacade.findByUuid(session, Dev::class.java, args[1]) ?: error("No device with uuid ${args[1]} in ${args[0]}")
        for (tokenFile in args.drop(2)) {
            val outcome = try {
                driver.presentCred(DbFacade(), session, dev, PresentCredDevActionParams(CredTechnology.Z9_JWT, File(tokenFile).readBytes()))
            } catch (e: DevActionBadRequestException) {
                "bad request: ${e.message}"
            }
            println("$tokenFile: $outcome")
        }
    }
}
