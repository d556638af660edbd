package z9.drivers.z9jwt.accessreq

object AccessRequestClaimDefs {
    // Contains information about the requested access
    const val ACCESS_REQUEST_CLAIM = "z9:access_request"

    /**
     * Key inside the ACCESS_REQUEST_CLAIM object. Its value must be one of
     * ACCESS_REQUEST_TYPE_KEYS.
     */
    const val ACCESS_REQUEST_TYPE_KEY = "type"

    // Represents some mobile device: anything from a dedicated "anchor" Reader
    // to a smartphone running an app.
    const val ACCESS_REQUEST_TYPE_VALUE_MOBILE = "MOBILE"

    // Represents a smartphone access flow that makes use of a cloud validated phone number
    const val ACCESS_REQUEST_TYPE_VALUE_CLOUD_VALIDATED_PHONE = "CLOUD_VALIDATED_PHONE"

    // A reader. This is in contrast to a mobile device (see above).
    const val ACCESS_REQUEST_TYPE_VALUE_READER = "READER"

    /**
     * Holds the allowed type values. AccessRequestClaimVerifier rejects any type not in this set,
     * so a new type must be added here.
     */
    val ACCESS_REQUEST_TYPE_KEYS = setOf(
        ACCESS_REQUEST_TYPE_VALUE_MOBILE,
        ACCESS_REQUEST_TYPE_VALUE_CLOUD_VALIDATED_PHONE,
        ACCESS_REQUEST_TYPE_VALUE_READER
    )

    // The phone number of the principal, required for the cloud validated phone flow.
    const val CLOUD_VALIDATED_PHONE_NUMBER_KEY = "cloudValidatedPhoneNumber"

    // The PIN, encrypted with the Reader's ECIES public key, required for the reader flow.
    const val ENCRYPTED_PIN_KEY = "encryptedPin"
}
