/*
 * Authorizes a Z9_JWT credential presented at a credential reader or door by checking the device
 * topology, verifying the token against a trust anchor and resolving the matching credential
 * holder and credential. The device is resolved to a door and reader, and the reader's physical
 * parent supplies the encryption key that becomes the root trust anchor for the token's
 * certificate chain. The verified claims then pass through an access-request-type branch that
 * finds the credential holder by holder UUID, decrypted PIN or cloud-validated phone number. The
 * holder's account must match the door's account before a credential is chosen for the result.
 * Malformed requests or device setups throw DevActionBadRequestException, while rejected tokens or
 * failed lookups return a failed PresentCredProcessorResult.
 */
package z9.drivers.z9jwt

import com.doordeck.token.JtiCache
import com.doordeck.token.exception.IllegalTokenException
import com.doordeck.token.util.ProductionCertificateHelper
import com.doordeck.token.verfiers.CertificateChainVerifier
import com.doordeck.token.verfiers.IssuerVerifier
import com.doordeck.token.verfiers.JtiVerifier
import com.doordeck.token.verfiers.JwtClaimVerifier
import com.doordeck.token.verfiers.SubjectVerifier
import com.doordeck.token.verfiers.TimestampVerifier

import java.security.interfaces.ECPrivateKey
import java.text.ParseException
import java.util.Base64

import org.hibernate.Session
import org.slf4j.LoggerFactory

import z9.config.IdentityConfig
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DevActionBadRequestException
import z9.drivers.access.DoorAccessDriverBase
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.z9jwt.accessreq.AccessRequestClaimVerifier
import z9.drivers.z9jwt.accessreq.AccessRequestSuperfluousClaimVerifier
import z9.drivers.z9jwt.accessreq.AccessRequestTokenProcessor
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.Door
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorResult
import z9.util.NullSafe
import z9.xml.AccountRef
import z9.xml.ControllerRef
import z9.xml.CredHolderRef
import z9.xml.CredReaderRef
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorRef

private val logger = LoggerFactory.getLogger(Z9JwtPresentCredProcessor::class.java)

/**
 * The given JtiCache is held only by the JtiVerifier built below, so every call on one processor
 * instance checks token IDs against the same cache.
 */
class Z9JwtPresentCredProcessor (jtiCache: JtiCache) : PresentCredProcessor {
    // All of these claim verifiers are built once and handed to every AccessRequestTokenProcessor
    // created in onPresentCred, so they are shared across presented tokens.
    private val verifiers: List<JwtClaimVerifier> = listOf(
            IssuerVerifier(),
            SubjectVerifier(),
            TimestampVerifier(),
            AccessRequestClaimVerifier(),
            AccessRequestSuperfluousClaimVerifier(),
            JtiVerifier(jtiCache)
    )

    @Suppress("UnstableApiUsage")
    override fun onPresentCred(controller: Controller?,
                               dbFacade: DbFacade,
                               session: Session,
                               dev: Dev,
                               params: PresentCredDevActionParams,
                               daemonGlobals: Z9DaemonGlobals,
                               keystoreConfig: KeystoreConfig?,
                               logPrefix: String
    ): PresentCredProcessorResult {
        logger.info("${logPrefix}onPresentCred ${DevRef(dev)}")

        // Only Z9_JWT tokens are handled here; any other technology is treated as a malformed
        // request rather than a denied access.
        if (params.credTechnology != CredTechnology.Z9_JWT) {
            throw DevActionBadRequestException("CredTechnology must be Z9_JWT: ${params.credTechnology}")
        }

        val credReader: CredReader
        val credContents = params.credContents
        // Both null and zero-length contents are rejected before any device lookup, so later steps
        // can assume at least one byte.
        if (credContents == null || credContents.isEmpty()) {
            throw DevActionBadRequestException("CredContents must not be empty")
        }
        logger.info("${logPrefix}onPresentCred: ${DevRef(dev)}: ${credContents.size} bytes")

        val door: Door
        // The presented device may be the reader itself or its door; either way both credReader
        // and door are set before the topology checks below.
        if (dev.devType == DevType.CRED_READER) {
            credReader = ObjectModel.proxySafeCast(dev, CredReader::class.java)
            if (!Z9JwtDriver.credReaderDevMods.contains(credReader.devMod)) {
                throw DevActionBadRequestException("${CredReaderRef(credReader)} has devMod=${credReader.devMod}, expected one of ${Z9JwtDriver.credReaderDevMods}")
            }
            // A reader must sit under a DOOR logical parent, because the door's UUID and account
            // drive the later subject and account checks.
            val credReaderLogicalParent = credReader.logicalParent ?: throw DevActionBadRequestException("${CredReaderRef(credReader)} has no logicalParent")
            if (credReaderLogicalParent.devType != DevType.DOOR) {
                throw DevActionBadRequestException("${CredReaderRef(credReader)} logicalParent ${
                    DevRef(credReaderLogicalParent)
                } is not a DOOR")
            }
            door = ObjectModel.proxySafeCast(dev.logicalParent, Door::class.java)
        } else if (dev.devType == DevType.DOOR) {
            door = ObjectModel.proxySafeCast(dev, Door::class.java)
            // When a door is presented, the first logical child whose devMod is in
            // credReaderDevMods is taken as its reader.
            credReader = door.logicalChildren
                    .filter { device -> Z9JwtDriver.credReaderDevMods.contains(device.devMod) }
                    .firstOrNull() as CredReader?
                    ?: throw DevActionBadRequestException("No CredReader with DevMod in ${Z9JwtDriver.credReaderDevMods} found as logical child of ${DoorRef(
                            door
                    )}")
        } else {
            throw DevActionBadRequestException("${DevRef(dev)} not CRED_READER or DOOR")
        }
        // The reader's physical parent must be an IO_CONTROLLER with an allowed devMod, because
        // that controller's configured key anchors trust for the token.
        val credReaderPhysicalParent: Dev = credReader.physicalParent ?: throw DevActionBadRequestException("${CredReaderRef(credReader)} has no physicalParent")
        if (credReaderPhysicalParent.devType != DevType.IO_CONTROLLER) {
            throw DevActionBadRequestException("${CredReaderRef(credReader)} physicalParent ${
                DevRef(credReaderPhysicalParent)
            } is not IO_CONTROLLER")
        }
        if (!Z9JwtDriver.physicalParentDevMods.contains(credReaderPhysicalParent.devMod)) {
            throw DevActionBadRequestException("${CredReaderRef(credReader)} physicalParent ${
                DevRef(credReaderPhysicalParent)
            } does not have devMod in ${Z9JwtDriver.physicalParentDevMods}")
        }
        val integrationController = ObjectModel.proxySafeCast(credReaderPhysicalParent, Controller::class.java)
        logger.info("${logPrefix}integrationController: ${ControllerRef(integrationController)}")

        // A missing key reference or a key that fails to load is a configuration error and is
        // thrown, not returned as a denial.
        val encryptionKeyRef = integrationController.controllerConfig.encryptionKeyRef ?: throw DevActionBadRequestException("${ControllerRef(integrationController)} has no encryptionKeyRef")
        val key = dbFacade.loadEncryptionKey(session, encryptionKeyRef) ?: throw DevActionBadRequestException("Unable to load EncryptionKey for ${ControllerRef(integrationController)}")

        // Only certificate keys of known size pass: for example, CERT_RSA with size 1024 or
        // CERT_EC with size 384 is rejected, while CERT_RSA 3072 and CERT_EC 256 continue.
        if (key.algorithm == "CERT_RSA") {
            setOf(2048, 3072, 4096).let { acceptableKeySizes ->
                if (!acceptableKeySizes.contains(key.size)) {
                    throw DevActionBadRequestException("Expected size of $acceptableKeySizes: ${key.size}")
                }
            }
        } else if (key.algorithm == "CERT_EC") {
            setOf(256).let { acceptableKeySizes ->
                if (!acceptableKeySizes.contains(key.size)) {
                    throw DevActionBadRequestException("Expected size of $acceptableKeySizes: ${key.size}")
                }
            }
        } else {
            throw DevActionBadRequestException("Unknown/unsupported encryptionKey algorithm: ${key.algorithm}")
        }

        // The controller key's bytes form the only trust anchor given to the chain verifier, so
        // tokens chaining to any other root fail verification.
        val rootTrustAnchor = ProductionCertificateHelper.rootTrustAnchor(key.bytes)
        val jwtCertificateVerifier = CertificateChainVerifier(setOf(rootTrustAnchor))

        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}")
        val processor = AccessRequestTokenProcessor(jwtCertificateVerifier, verifiers)

        // The credential bytes are decoded with the platform default charset to get the compact
        // JWT text.
        val jwt = String(credContents)
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}onPresentCred: ${DoorRef(door)}: jwt: ${jwt}")
        }
        // Parse and verification failures become a failed result carrying the exception text, so a
        // bad token is reported as a denial rather than as a request error.
        val accessRequestVerifiedClaims = try {
            processor.process(jwt)
        } catch (e: ParseException) {
            logger.warn("${logPrefix}Offending jwt: ${jwt}")
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to parse JWT: ${jwt}")
            return PresentCredProcessorResult(false, e.toString())
        } catch (e: IllegalTokenException) {
            logger.warn("${logPrefix}Offending jwt: ${jwt}")
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to process JWT: ${jwt}")
            return PresentCredProcessorResult(false, e.toString())
        }
        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: accessRequestVerifiedClaims: ${accessRequestVerifiedClaims}")

        val accessRequestType = accessRequestVerifiedClaims.accessRequestType()
        // Only these three access request types are accepted; any other value is denied here, so
        // the else branch of the later holder lookup is not reached through this check.
        when (accessRequestType) {
            "MOBILE", "READER", "CLOUD_VALIDATED_PHONE" -> {
                logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: accessRequestType: ${accessRequestType}")
            }
            else -> {
                logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unexpected accessRequestType: ${accessRequestType}")
                return PresentCredProcessorResult(false, "Unexpected accessRequestType: ${accessRequestType}")
            }
        }

        // The token's subject must name either the door or the presented device; for example, a
        // token whose subject is the door's UUID passes even when the reader was presented.
        val subjectDevUuid = accessRequestVerifiedClaims.subjectDevUuid().toString()
        val requestIssuerUuid = accessRequestVerifiedClaims.requestIssuerUuid().toString()
        if (!NullSafe.equals(door.uuid, subjectDevUuid) && !NullSafe.equals(dev.uuid, subjectDevUuid)) {
            // When the door itself was presented, door and dev are the same object, so the message
            // names it only once.
            if (door == dev) {
                throw DevActionBadRequestException("Dev UUID mismatch: ${subjectDevUuid} does not match ${DoorRef(door)}")
            } else {
                throw DevActionBadRequestException("Dev UUID mismatch: ${subjectDevUuid} does not match ${DoorRef(door)} or ${DevRef(dev)}")
            }
        }

        val doorAccount = door.account
        val doorAccountRef = doorAccount?.let { AccountRef(it) }

        /**
         * The specific accessRequestType has implications for resolving the CredHolder from the claims
         */

        val credHolder: CredHolder = when (accessRequestType) {
            "MOBILE" -> {
                // For MOBILE the request issuer UUID is looked up directly as the credential
                // holder's UUID.
                DbFacade.findByUuid(session, CredHolder::class.java, requestIssuerUuid) ?: return PresentCredProcessorResult(false, "CredHolder not found with uuid=${accessRequestVerifiedClaims.requestIssuerUuid()}")
            }
            "READER" -> {
                // For READER the token must have been issued by the presented device itself.
                if (dev.uuid != requestIssuerUuid) {
                    throw DevActionBadRequestException("RequestIssuer UUID mismatch: ${requestIssuerUuid} does not match ${DevRef(dev)}")
                }

                // The encrypted PIN claim is Base64 text; a decoding failure is a denial, not a
                // thrown error.
                val encryptedPinBase64 = accessRequestVerifiedClaims.encryptedPin()
                val encryptedPin = try {
                    Base64.getDecoder().decode(encryptedPinBase64)
                } catch (e: IllegalArgumentException) {
                    logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to decode encrypted pin: ${encryptedPinBase64}")
                    return PresentCredProcessorResult(false, e.toString())
                }
                // Without a configured identity section, a default IdentityConfig supplies the
                // keystore settings used to find the reader-side private key.
                val identityConfig = daemonGlobals.daemonConfig.identityConfig ?: IdentityConfig()
                val keystoreConfig = identityConfig.keystoreConfig
                val keystoreKeyLookup = KeystoreKeyLookup(keystoreConfig)
                // The key stored under this alias must exist and be an elliptic-curve key, since
                // PinEncryptor.decryptPin takes an ECPrivateKey.
                val privateKey = keystoreKeyLookup.lookupPrivateKey(null, "mykey") ?: throw Exception("Unable to get private key")
                if (privateKey !is ECPrivateKey) {
                    throw Exception("Private key is not ECPrivateKey")
                }
                // The token's jti is passed along with the ciphertext and key to recover the PIN.
                val pin = PinEncryptor.decryptPin(encryptedPin, accessRequestVerifiedClaims.jti(), privateKey)
                // Log and result messages show this fixed mask instead of the decrypted PIN.
                val censoredPin = "********"
                // The PIN must identify exactly one credential: no match or several matches both
                // deny access, and a match with no holder is denied too.
                val creds = DbFacade.listCredByUniquePin_IncludeCredHolderPin(session, pin)
                logger.info("${logPrefix}onPresentCred: Found ${creds.size} creds with pin=${censoredPin}")
                if (creds.isEmpty()) return PresentCredProcessorResult(false, "CredHolder not found with pin=${censoredPin}")
                if (creds.size > 1) return PresentCredProcessorResult(false, "Multiple CredHolders found with pin=${censoredPin}")
                creds.first().credHolder ?: return PresentCredProcessorResult(false, "${CredRef(creds.first())} with pin=${censoredPin} has no CredHolder")
            }
            "CLOUD_VALIDATED_PHONE" -> {
                // For CLOUD_VALIDATED_PHONE the issuer must be the presented device's physical
                // parent, not the device itself.
                val devPhysicalParent = dev.physicalParent ?: throw DevActionBadRequestException("${DevRef(dev)} has no physicalParent")
                if(devPhysicalParent.uuid != requestIssuerUuid) {
                    throw DevActionBadRequestException("RequestIssuer UUID mismatch: ${requestIssuerUuid} does not match ${DevRef(devPhysicalParent)}")
                }
                // A missing or blank phone claim is a denial; a non-blank number must match at
                // least one stored holder phone.
                val phoneNumber = accessRequestVerifiedClaims.cloudValidatedPhoneNumber()
                if (phoneNumber == null) {
                    return PresentCredProcessorResult(false, "Cloud validated phone number is required for CLOUD_VALIDATED_PHONE access request type")
                }
                if (phoneNumber.isBlank()) {
                    return PresentCredProcessorResult(false, "Cloud validated phone number cannot be blank for CLOUD_VALIDATED_PHONE access request type")
                }
                val credHolderPhones = DbFacade.findCredHolderPhones(session, phoneNumber)
                if (credHolderPhones.isEmpty()) {
                    return PresentCredProcessorResult(false, "CredHolder not found with phone number=${phoneNumber}")
                }
                // Phone matches are narrowed to holders in the door's account; a door without an
                // account matches only holders that also have none, so for example two matching
                // phones in different accounts can still resolve to one holder.
                val credHolderPhonesMatchingAccount = if (doorAccount == null) {
                    credHolderPhones.filter { credHolderPhone -> credHolderPhone.credHolder.account ==  null }
                } else {
                    credHolderPhones.filter { credHolderPhone -> credHolderPhone.credHolder.account?.unid == doorAccount.unid }
                }
                if (credHolderPhonesMatchingAccount.isEmpty()) {
                    return PresentCredProcessorResult(false, "CredHolder not found with phone number=${phoneNumber} and account=${doorAccountRef}")
                }
                // Even within one account the phone number must map to exactly one holder.
                if (credHolderPhonesMatchingAccount.size > 1) {
                    return PresentCredProcessorResult(false, "Multiple CredHolders found with phone number=${phoneNumber} and account=${doorAccountRef}")
                }
                credHolderPhonesMatchingAccount.first().credHolder
            }
            else -> throw DevActionBadRequestException("Unexpected accessRequestType: ${accessRequestType}")
        }

        // Holder and door accounts must agree: both absent, or both present with equal unid. For
        // MOBILE and READER this is the only account check.
        if (doorAccount == null) {
            if (credHolder.account != null) {
                return PresentCredProcessorResult(false, "CredHolder ${credHolder.uuid} has account=${AccountRef(credHolder.account)}, but ${DoorRef(door)} has no account")
            }
        } else {
            if (credHolder.account == null) {
                return PresentCredProcessorResult(false, "CredHolder ${credHolder.uuid} has no account, but ${DoorRef(door)} has account=${doorAccountRef}")
            }
            if (credHolder.account.unid != doorAccount.unid) {
                return PresentCredProcessorResult(false, "CredHolder ${credHolder.uuid} account=${AccountRef(credHolder.account)} does not match ${DoorRef(door)} account=${doorAccountRef}")
            }
        }

        // The first of the holder's credentials that has a card number and a template with Z9_JWT
        // technology is used; a holder with none of these is a request error.
        val cred: Cred = credHolder.creds
                .filter {
                    it.cardPin?.credNum != null
                            && it.credTemplate?.cardPinTemplate?.credTechnology == CredTechnology.Z9_JWT
                }
                .firstOrNull()
                ?: throw DevActionBadRequestException("${CredHolderRef(credHolder)} has no cardPin.credNum, and/or no credTemplate with CredTechnloogy Z9_JWT")

        // A failed bit-buffer conversion is logged and replaced by null, so access is still
        // granted without the raw credential bits.
        val bitbuffer = try {
            DoorAccessDriverBase.credToBitBuffer(cred)
        } catch (e: Exception) {
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to convert cred to bitbuffer: ${e.message}")
            null
        }
        // Success returns references to the chosen credential and holder together with the bit
        // buffer, which may be null.
        return PresentCredProcessorResult(EvtCredRef(cred), EvtCredHolderRef(credHolder), bitbuffer)
    }


}
