/*
 * Applies the result of an end-to-end encryption attempt to one message and persists it. The
 * peer's E2E status picks the branch. When the peer supports E2E, the encrypted text, info,
 * thumbnail and remote path are copied from the field tree onto the message, and the encrypted
 * file bytes are written to disk. When the peer lacks support, its info cannot be fetched or the
 * crypt is bad, the message's cryptInfo is recomputed instead. In every case the completion
 * callback runs last, with the same message instance, after any update.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.endtoend.SendKeysJson
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.endtoend.enums.MessageField
import com.zalrebex.project.core.endtoend.enums.UserE2EInfo
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.contactutils.Utils
import java.util.TreeMap

private val TAG = "EncryptMessageCallback"

/**
 * Invoked with the key name, the peer's E2E status, the peer number, the encrypted field tree and
 * a key payload.
 */
class EncryptMessageCallback : (String?, UserE2EInfo, String?, TreeMap<MessageField, Any?>?, SendKeysJson?) -> Unit {
    private var zangiMessage: ZangiMessage
    /**
     * Optional; when null the message is still updated but no caller is handed the result.
     */
    private var completition: ((ZangiMessage) -> Unit)?

    constructor(zangiMessage: ZangiMessage, completition: ((ZangiMessage) -> Unit)?) {
        this.zangiMessage = zangiMessage
        this.completition = completition
    }

    override operator fun invoke(keyName: String?, userE2EInfo: UserE2EInfo, number: String?, encryptMessageTree: TreeMap<MessageField, Any?>?, sendKeysJson: SendKeysJson?) {
        when (userE2EInfo) {
            // Only this branch copies encrypted payloads; a null tree leaves those fields null,
            // because every lookup uses a safe call.
            UserE2EInfo.USER_SUPPORT_E2E -> {
                zangiMessage.isExistKey = 1
                zangiMessage.cryptInfo = CryptType.ENCRYPTED_OK
                zangiMessage.encryptMessage = encryptMessageTree?.get(MessageField.A_MSG_TEXT) as String?
                zangiMessage.encryptMessageInfo = encryptMessageTree?.get(MessageField.C_MSG_INFO) as String?

                if (CryptManager.getResset(number!!)) {
                    // The number must be non-null here or the !! throws. A pending reset for this
                    // peer is copied onto the message and then cleared, so later messages do not
                    // repeat it unless it is set again.
                    zangiMessage.isReset = true
                    CryptManager.setReset(false, number)
                }

                if (zangiMessage.isFileMessage()) {
                    zangiMessage.encryptFileRemotePath = encryptMessageTree?.get(MessageField.D_FILE_MSG_REMOTE_PATH) as String?
                }

                // A GIF gets an encrypted thumbnail only when it has a GIF thumb; any other
                // message gets one only when byteData is present.
                if (zangiMessage.isGif()) {
                    if (zangiMessage.getGifThumb() != null) {
                        zangiMessage.encryptThumbnailData = encryptMessageTree?.get(MessageField.B_MSG_THUMB) as ByteArray?
                    }
                } else if (zangiMessage.byteData != null) {
                    zangiMessage.encryptThumbnailData = encryptMessageTree?.get(MessageField.B_MSG_THUMB) as ByteArray?
                }

                // The directory is chosen by keyName; a null keyName becomes the text "null"
                // through toString().
                if (zangiMessage.isFileMessage()) {
                    Utils.saveByteesToPath(MessagingService.getEncryptFileDir(keyName.toString()), encryptMessageTree?.get(MessageField.E_FILE) as ByteArray?)
                }

                // Saved through the storage service directly; the other branches go through
                // MessagingService.updateMessage.
                ZangiEngine.getInstance().storageService.updateMessage(zangiMessage)
            }
            // isExistKey is set to 0. Only NEED_TO_ENCRYPT_TWICE and MANY_ATTEMPTS_TO_ENCRYPT are
            // kept; every other value, including null, becomes ENCRYPTED_OK.
            UserE2EInfo.USER_NOT_SUPPORT_E2E, UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK -> {
                zangiMessage.isExistKey = 0

                // For example, a message at NEED_TO_ENCRYPT leaves as ENCRYPTED_OK, while one at
                // NEED_TO_ENCRYPT_TWICE keeps that value.
                var cryptMessageInfo: CryptType = CryptType.ENCRYPTED_OK
                if (zangiMessage.cryptInfo != null) {
                    when (zangiMessage.cryptInfo) {
                        CryptType.NEED_TO_ENCRYPT -> cryptMessageInfo = CryptType.ENCRYPTED_OK
                        CryptType.NEED_TO_ENCRYPT_TWICE -> cryptMessageInfo = CryptType.NEED_TO_ENCRYPT_TWICE
                        CryptType.MANY_ATTEMPTS_TO_ENCRYPT -> {
                            Log.e(com.zalrebex.project.core.services.impl.TAG, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            cryptMessageInfo = CryptType.MANY_ATTEMPTS_TO_ENCRYPT
                        }
                        else -> cryptMessageInfo = CryptType.ENCRYPTED_OK
                    }
                }

                zangiMessage.cryptInfo = cryptMessageInfo
                MessagingService.updateMessage(zangiMessage)
                Log.i(com.zalrebex.project.core.services.impl.TAG, " __Encrypt__ !!!!!Send msg " + zangiMessage.msg)
            }
            // Uses the same cryptInfo mapping as above, but leaves isExistKey untouched and resets
            // the status to pending.
            UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT -> {
                var cryptMessageInfo: CryptType = CryptType.ENCRYPTED_OK
                if (zangiMessage.cryptInfo != null) {
                    when (zangiMessage.cryptInfo) {
                        CryptType.NEED_TO_ENCRYPT -> cryptMessageInfo = CryptType.ENCRYPTED_OK
                        CryptType.NEED_TO_ENCRYPT_TWICE -> cryptMessageInfo = CryptType.NEED_TO_ENCRYPT_TWICE
                        CryptType.MANY_ATTEMPTS_TO_ENCRYPT -> {
                            Log.e(com.zalrebex.project.core.services.impl.TAG, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            cryptMessageInfo = CryptType.MANY_ATTEMPTS_TO_ENCRYPT
                        }
                        else -> cryptMessageInfo = CryptType.ENCRYPTED_OK
                    }
                }
                zangiMessage.cryptInfo = cryptMessageInfo
                zangiMessage.status = MessageStatus.pending
                MessagingService.updateMessage(zangiMessage)
            }
            else -> {}
        }
        // Runs for every status, including those matched by the empty else branch.
        completition?.invoke(zangiMessage)
    }
}
