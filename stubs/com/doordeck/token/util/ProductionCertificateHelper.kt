// A small working replacement for the com.doordeck.token library, which no registry serves,
// written from this project's calls alone.
package com.doordeck.token.util

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

object ProductionCertificateHelper {
    /**
     * The X.509 certificate in bytes, DER or PEM, as a trust anchor.
     */
    fun rootTrustAnchor(bytes: ByteArray): TrustAnchor =
        TrustAnchor(CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate, null)
}
