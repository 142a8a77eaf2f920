package com.zalrebex.project.core.endtoend.enums;

/**
 * Where a message stands in end-to-end encryption. The ordinal is what the database keeps.
 */
public enum CryptType {
    NEED_TO_ENCRYPT,
    NEED_TO_ENCRYPT_TWICE,
    MANY_ATTEMPTS_TO_ENCRYPT,
    ENCRYPTED,
    ENCRYPTED_OK,
    DO_NOT_ENCRYPT,
    NEED_TO_DECRYPT,
    DECRYPTED_OK,
    DO_NOT_DECRYPT,
    UNdECRYPTED,
    BAD_FILE_DECRYPT
}
