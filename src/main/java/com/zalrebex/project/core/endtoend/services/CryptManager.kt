/*
 * Handles end-to-end encryption of message fields and raw data through the native ProjectWrapper
 * core. getMyKeys restores the user's own keys from the settings into the native core, or has the
 * core make them and saves them, and keeps them in memory; addKeysToServer then uploads their
 * public parts. getSecurityKey gives the session with a peer: the stored one, or one built from
 * keys fetched over HTTP, which is then stored along with the peer's registration id. encrypt,
 * decrypt, encryptData, encryptString and decryptData get a session this way and pass it to the
 * private byte and text helpers. The decryption switch, the pending re-registration flag and the
 * per-number resets are shared across threads through volatile fields and a concurrent map.
 */
package com.zalrebex.project.core.endtoend.services

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.endtoend.SecurityKey
import com.zalrebex.project.core.endtoend.UserSecurityKeys
import com.zalrebex.project.core.endtoend.UserSubscription
import com.zalrebex.project.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.project.core.endtoend.enums.MessageField
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

var BAD_MESSAGE = "BAD"

/**
 * End-to-end encryption of one-to-one messages and files. The user's own keys are made once by
 * the native core, kept in the settings and sent to the server; a peer's session is built from
 * the keys the server keeps for them and stored as their SecurityKey.
 */
object CryptManager {
    private const val TAG = "CryptManager"
    /**
     * Each settings key is one of these prefixes plus the user's number, so every account on the
     * device has its own stored keys and sent flag.
     */
    private const val MY_KEYS = "E2E_MY_KEYS."
    private const val KEYS_SENT = "E2E_KEYS_SENT."
    /**
     * Followed by a peer's number; holds that peer's registration id, which every encrypt and
     * decrypt call passes to the native core.
     */
    private const val PEER_REGISTRATION = "E2E_PEER_REGISTRATION."

    /**
     * Filled by getMyKeys and cleared by deleteMyKeys, so the next getMyKeys call reads the
     * settings or makes new keys again.
     */
    @Volatile
    private var myKeys: UserSecurityKeys? = null
    /**
     * Only true entries are kept, so a number that is absent reads as not reset.
     */
    private val resets = ConcurrentHashMap<String, Boolean>()
    @Volatile
    private var turnOffDecryption = false
    @Volatile
    private var registerToServerAgainAfterAddKeys = false

    /**
     * Checked once when the object is first used; ressetIsStoragePermission checks it again after
     * the permission may have changed.
     */
    var isStoragePermission = hasStoragePermission()
        private set

    /**
     * Empty when no user number is known, so the settings keys then end with the bare prefix.
     */
    private val myNumber: String
        get() = AppUserManager.userNumber ?: ""

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(MainApplication.mainContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun ressetIsStoragePermission() {
        isStoragePermission = hasStoragePermission()
    }

    /**
     * False for a null number or one never marked.
     */
    fun getResset(number: String?): Boolean = number != null && resets[number] == true

    fun setReset(reset: Boolean, number: String?) {
        if (number == null) return
        if (reset) resets[number] = true else resets.remove(number)
    }

    /**
     * While turned off, incoming data is handed back as it came.
     */
    fun setTurnOffDecryption(turnOff: Boolean) {
        turnOffDecryption = turnOff
    }

    fun setRegisterToServerAgainAfterAddKeys(again: Boolean) {
        registerToServerAgainAfterAddKeys = again
    }

    /**
     * True only after the server accepted the keys for the current number; deleteMyKeys sets it
     * back to false.
     */
    fun isSentKeysToServer(): Boolean {
        return ZangiEngine.getInstance().configurationService.getBoolean(KEYS_SENT + myNumber, false)
    }

    /**
     * A null array gives empty text instead of failing.
     */
    private fun encode(data: ByteArray?): String = if (data == null) "" else Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    private fun decode(data: String): ByteArray = Base64.decode(data, Base64.NO_WRAP)

    /**
     * The user's keys: restored from the settings into the native core, or made by it the first
     * time and kept.
     */
    @Synchronized
    private fun getMyKeys(): UserSecurityKeys {
        // The cache check sits inside the synchronized method, so two threads can't both make keys
        // and overwrite each other's saved set.
        myKeys?.let { return it }
        val config = ZangiEngine.getInstance().configurationService
        val keys = UserSecurityKeys()
        // The saved value is four comma-joined fields: three Base64 key blobs and the decimal
        // registration id; Base64 without wrapping has no commas, so the split is exact. An empty
        // value splits into one element, which leads to new keys.
        val stored = config.getString(MY_KEYS + myNumber, "").split(",")
        if (stored.size == 4) {
            keys.setIdentity_key_pair(decode(stored[0]))
            keys.setSigned_pre_key(decode(stored[1]))
            keys.setSession_key_pair(decode(stored[2]))
            // A non-numeric fourth field throws NumberFormatException out of getMyKeys.
            keys.setRegistration_id(stored[3].toInt())
            // The length fields are filled from the decoded arrays before the keys are handed to
            // the native core.
            keys.setIdentity_key_pair_len(keys.identity_key_pair.size)
            keys.setSigned_pre_key_len(keys.signed_pre_key.size)
            keys.setSession_key_pair_len(keys.session_key_pair.size)
            ProjectWrapper.SetKeys(keys)
        } else {
            ProjectWrapper.CreateKeys(keys)
            config.putString(MY_KEYS + myNumber, listOf(encode(keys.identity_key_pair), encode(keys.signed_pre_key),
                    encode(keys.session_key_pair), keys.registration_id.toString()).joinToString(","), true)
        }
        // Cached only after the native core holds the keys, so later calls skip the settings.
        myKeys = keys
        return keys
    }

    /**
     * Sends the user's public keys to the server in the background. Once the server has them,
     * a registration that was held back for them is made again.
     */
    fun addKeysToServer() {
        // Does nothing when encryption is off in the build constants or no user number is known.
        if (!Constants.IS_ENCRYPTION || AppUserManager.userNumber == null) return
        // Runs on the app executor, so the HTTP call never blocks the caller; every failure is
        // only logged.
        MainApplication.mainExecutor.execute {
            try {
                // Makes sure the native core holds the user's keys before their public parts are
                // read below.
                getMyKeys()
                val result = ZangiHTTPServices.getInstance().addCryptKey(
                        encode(ProjectWrapper.getIdentityKeyPublic()),
                        encode(ProjectWrapper.getSignedKeyPublic()),
                        encode(ProjectWrapper.getSignedPreKeySignature()),
                        encode(ProjectWrapper.getSessionKeyPublic()),
                        ProjectWrapper.getSignedPreKeyId(),
                        ProjectWrapper.getSessionPreKeyId(),
                        ProjectWrapper.getRegistrationId())
                // Comparing with true also treats a null result or a null body as a failure.
                if (result?.body == true) {
                    ZangiEngine.getInstance().configurationService.putBoolean(KEYS_SENT + myNumber, true, true)
                    if (registerToServerAgainAfterAddKeys) {
                        // The flag is cleared before registering, so a later successful upload
                        // does not register again.
                        registerToServerAgainAfterAddKeys = false
                        RegistrationService.registerToServer()
                    }
                } else {
                    Log.e(TAG, "addKeysToServer: the server did not take the keys")
                }
            } catch (e: Exception) {
                Log.e(TAG, "addKeysToServer " + e.message)
            }
        }
    }

    /**
     * Clears the saved keys and the sent flag for the current number and drops the cache; the next
     * getMyKeys makes a new set, which has to be uploaded again.
     */
    fun deleteMyKeys() {
        val config = ZangiEngine.getInstance().configurationService
        config.putString(MY_KEYS + myNumber, "", true)
        config.putBoolean(KEYS_SENT + myNumber, false, true)
        myKeys = null
    }

    fun deleteSecurityKey(number: String?) {
        if (number == null) return
        ZangiEngine.getInstance().storageService.deleteSecurityKey(number)
    }

    fun isEncryptionKeyExist(convId: String?): Boolean {
        // convId is a JID; false when no number can be taken from it.
        val number = ZangiEngineUtils.getNumberFromJid(convId) ?: return false
        return ZangiEngine.getInstance().storageService.getSecurityKey(number) != null
    }

    fun changeEncryptionState(isEnc: Boolean, from: String) {
        setCryptSubscription(from, if (isEnc) CryptSubscriptionStatus.ON else CryptSubscriptionStatus.OFF)
    }

    fun setCryptSubscription(number: String, subscription: CryptSubscriptionStatus) {
        val userSubscription = UserSubscription()
        userSubscription.setUsername(number)
        userSubscription.setStatusInt(subscription.integerValue)
        ZangiEngine.getInstance().storageService.setUserSubscription(userSubscription)
    }

    fun getCryptSubscription(number: String): CryptSubscriptionStatus {
        val status = ZangiEngine.getInstance().storageService.getUserSubscription(number)?.statusInt
        // No stored subscription, or a status that matches no enum value, gives NONE.
        return CryptSubscriptionStatus.values().firstOrNull { it.integerValue == status } ?: CryptSubscriptionStatus.NONE
    }

    /**
     * The session with number: the stored one, or one built from the keys the server keeps for
     * them (a sending session for outgoing data, a receiving one for incoming).
     */
    private fun getSecurityKey(number: String, incoming: Boolean): SecurityKey? {
        // A stored session serves both directions; incoming only matters when a new one has to be
        // built.
        val storage = ZangiEngine.getInstance().storageService
        storage.getSecurityKey(number)?.let { return it }
        // Network errors are logged and treated like a missing key, so the caller gets null.
        val keysJson = try {
            ZangiHTTPServices.getInstance().getCryptKey(number)?.body
        } catch (e: Exception) {
            Log.e(TAG, "getCryptKey " + e.message)
            null
        } ?: return null
        val peerKeys = keysJson.toSendKeys()
        val key = if (incoming) {
            // receivingSession gives a SecurityKey directly, while CreatSession gives bytes that
            // are wrapped together with their length.
            ProjectWrapper.receivingSession(number, peerKeys.identityKeyPublic, peerKeys.signedKeyPublic, peerKeys.sessionKeyPublic, getMyKeys())
        } else {
            ProjectWrapper.CreatSession(number, getMyKeys(), peerKeys)?.let { SecurityKey(it, it.size) }
        } ?: return null
        key.setKeyID(number)
        key.setOKeyPublic(peerKeys.sessionKeyPublic)
        // Saved together with the peer's registration id, which peerRegistrationId reads for every
        // later encrypt and decrypt call.
        storage.setSecurityKey(key)
        ZangiEngine.getInstance().configurationService.putInt(PEER_REGISTRATION + number, peerKeys.registrationId, true)
        return key
    }

    private fun peerRegistrationId(number: String): Int {
        // 0 when no registration id was saved for number.
        return ZangiEngine.getInstance().configurationService.getInt(PEER_REGISTRATION + number, 0)
    }

    private fun encryptBytes(data: ByteArray, number: String, msgId: String, key: SecurityKey): ByteArray? {
        // Both registration ids go with each call: the peer's from the settings and the user's
        // from getMyKeys. A result that is not a ByteArray becomes null, which the callers treat
        // as failure.
        return ProjectWrapper.encryptMassageWithByteArray(data, peerRegistrationId(number), msgId, key.recData, getMyKeys().registration_id) as? ByteArray
    }

    private fun encryptText(text: String, number: String, msgId: String, key: SecurityKey): String? {
        // The native call may give bytes or text; bytes are Base64-encoded so both cases yield a
        // String, and any other result is a failure.
        return when (val result = ProjectWrapper.encryptMassage(text, peerRegistrationId(number), msgId, key.recData, getMyKeys().registration_id)) {
            is ByteArray -> encode(result)
            is String -> result
            else -> null
        }
    }

    private fun decryptBytes(data: ByteArray, number: String, key: SecurityKey): ByteArray? {
        return ProjectWrapper.decryptMassage(data, peerRegistrationId(number), number, key.recData, getMyKeys().registration_id, getMyKeys()) as? ByteArray
    }

    /**
     * Encrypts each field for number (text to Base64 text, bytes to bytes) and hands the result to
     * callback; false and null when no session with number can be had or a field fails.
     */
    fun encrypt(isCryptEnabled: Boolean, msgId: String, number: String, data: TreeMap<MessageField, Any>, callback: (Boolean, TreeMap<MessageField, Any>?) -> Unit) {
        // The session is fetched once and used for every field.
        val key = getSecurityKey(number, false)
        if (key == null) {
            callback(false, null)
            return
        }
        val result = TreeMap<MessageField, Any>()
        for ((field, value) in data) {
            // Values that are neither String nor ByteArray are copied unchanged. Example: a text
            // "hi" and a file's bytes give the ciphertext of "hi" as Base64 text and the file's
            // ciphertext as bytes.
            result[field] = when (value) {
                is String -> encryptText(value, number, msgId, key)
                is ByteArray -> encryptBytes(value, number, msgId, key)
                else -> value
            } ?: run {
                // The return inside run leaves encrypt itself, so the callback is called only once
                // and no partial map is sent.
                callback(false, null)
                return
            }
        }
        callback(true, result)
    }

    /**
     * Decrypts each field that number sent; null when a field fails. Data sent without a key, or
     * while decryption is turned off, comes back as it is. A reset drops the stored session first.
     */
    fun decrypt(msgId: String, number: String, data: Map<MessageField, Any?>, isExistKey: Int, isReset: Boolean): TreeMap<MessageField, Any?>? {
        // A copy of data, so untouched fields and the early return carry the input as it came.
        val result = TreeMap<MessageField, Any?>(data)
        // Any isExistKey other than 1 means the data was sent without a key.
        if (isExistKey != 1 || turnOffDecryption) {
            return result
        }
        if (isReset) {
            // With the stored session gone, getSecurityKey builds a new receiving session from the
            // server's keys.
            deleteSecurityKey(number)
        }
        val key = getSecurityKey(number, true) ?: return null
        for ((field, value) in data) {
            result[field] = when (value) {
                is String -> if (value.isEmpty()) value else decryptBytes(decode(value), number, key)?.let { String(it, Charsets.UTF_8) } ?: return null
                is ByteArray -> decryptBytes(value, number, key) ?: return null
                else -> value
            }
        }
        Log.i(TAG, "decrypted $msgId")
        return result
    }

    fun encryptData(data: ByteArray?, number: String?): CryptResponse {
        val response = CryptResponse()
        // A null data or number is handled like having no session.
        val key = if (data != null && number != null) getSecurityKey(number, false) else null
        if (key == null) {
            response.isEncryption = false
            return response
        }
        // The !! can't fail: key is non-null only when data and number were both non-null.
        response.data = encryptBytes(data!!, number!!, "", key)
        return response
    }

    fun encryptString(text: String, number: String): CryptResponse {
        val response = CryptResponse()
        val key = getSecurityKey(number, false)
        if (key == null) {
            response.isEncryption = false
            return response
        }
        // dataString is null when the native call failed, while isEncryption stays true.
        response.dataString = encryptText(text, number, "", key)
        return response
    }

    /**
     * The data stays null when it can not be decrypted.
     */
    fun decryptData(bean: CryptBean): CryptResponse {
        val response = CryptResponse()
        val number = bean.number
        val data = bean.dataForDecrypt
        // Missing input leaves isEncryption true and data null.
        if (number == null || data == null) {
            return response
        }
        if (turnOffDecryption) {
            response.isEncryption = false
            return response
        }
        // The reset mark is only reported here; unlike decrypt, no stored session is dropped.
        response.isReset = getResset(number)
        // A missing session and a failed decryption both leave data null.
        response.data = getSecurityKey(number, true)?.let { decryptBytes(data, number, it) }
        return response
    }
}
