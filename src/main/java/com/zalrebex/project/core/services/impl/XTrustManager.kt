/*
 * Builds a TLS socket factory whose trust check accepts a server only when the SHA-256 fingerprint
 * of some certificate in its chain, written as colon-separated uppercase hex, equals the string
 * ProjectWrapper.getUrlByType returns for UrlConfigType.S_S. checkServerTrusted hashes each
 * certificate and formats the digest with byte2HexFormatted before comparing. The lazy factory in
 * the companion creates one SSLContext that uses this manager.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class XTrustManager : X509TrustManager {
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
    }

    /**
     * Formats bytes as two-digit uppercase hex joined by colons. For example, bytes 10 and -1 give
     * "0A:FF": toHexString(-1) is "ffffffff", and only its last two digits are kept.
     */
    fun byte2HexFormatted(arr: ByteArray): String {
        val result = StringBuilder(arr.size * 2)
        var i = 0
        val length = arr.size
        while (i < length) {
            var h = Integer.toHexString(arr[i].toInt())
            val l = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            result.append(h.uppercase())
            if (i < arr.size - 1) result.append(':')
            i++
        }
        return result.toString()
    }

    // Accepts the chain only if one certificate's SHA-256 fingerprint matches the pinned value.
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (chain == null) {
            throw RuntimeException("Chain is null")
        } else {
            for (x509Certificate in chain) {
                // Stays null when hashing fails, so that certificate is compared as null.
                var fingerprint: String? = null
                try {
                    val md = MessageDigest.getInstance("SHA-256")
                    val der = x509Certificate.encoded
                    md.update(der)
                    val digest = md.digest()
                    fingerprint = byte2HexFormatted(digest)
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: CertificateEncodingException) {
                    e.printStackTrace()
                }
                if (ProjectWrapper.getUrlByType(UrlConfigType.S_S.ordinal) == fingerprint) {
                    return
                }
            }
            // Reached when the chain is empty or no fingerprint matched.
            throw RuntimeException("Certificate pinning failure\n  Peer certificate chain:\n")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?>? {
        return null
    }

    companion object {
        /**
         * Built once, on first access, and then shared by every caller.
         */
        val factory: SSLSocketFactory by lazy {
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf<TrustManager>(XTrustManager()), SecureRandom())
            sslContext.socketFactory
        }
    }
}
