/*
 * Checks TLS host names by requiring an exact match with the configured host-name entry, then
 * handing matching names to the platform's default verifier.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

// Accepts only the configured host name.
class NullHostNameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        // Any other name is rejected without consulting the default verifier, and the comparison
        // is exact and case-sensitive.
        return if (hostname != ProjectWrapper.getUrlByType(UrlConfigType.HOST_NAME.ordinal)) false else platformVerifier.verify(hostname, session)
    }

    private companion object {
        /**
         * Read once, when the companion initializes.
         */
        private val platformVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    }
}
