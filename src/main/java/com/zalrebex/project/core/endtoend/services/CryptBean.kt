/*
 * Holds the input for CryptManager.decryptData: the bytes to decrypt and the sender's number.
 */
package com.zalrebex.project.core.endtoend.services

class CryptBean {
    var dataForDecrypt: ByteArray? = null
    var number: String? = null
    var canDeleteSecurityKeysIfNotEncryptDecrypt = true
    var canResset: Boolean = false
}
