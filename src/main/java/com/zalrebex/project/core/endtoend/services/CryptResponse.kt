/*
 * Result of CryptManager calls; isEncryption false means encryption or decryption was not applied.
 */
package com.zalrebex.project.core.endtoend.services

class CryptResponse {
    var data: ByteArray? = null
    var dataString: String? = null

    var isEncryption = true
    var isReset = false
}
