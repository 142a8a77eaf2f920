/*
 * Builds Android share intents for chat messages and can write a system contact's vCard into a
 * file. share chooses its path by message type. Contact messages get a vCard file from
 * VCardManager, kept in vcfFile and sent as a stream. Text and location messages go out as plain
 * text, with location adding a map URL parsed from msgInfo. Other types are resolved to a file on
 * disk, falling back to a path built from the JSON in msgInfo, and shared with a MIME type chosen
 * by kind. writeInFile chains getLookUpKey, reads that contact's vCard, and writes it into
 * whatever vcfFile holds.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract

import androidx.core.content.FileProvider

import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.VCardManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiFileInfo
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log

import com.google.gson.Gson

import java.io.File
import java.io.FileWriter
import java.io.IOException

object ShareManger {

    /**
     * Shared state between share and writeInFile: share replaces it on every contact share, and
     * writeInFile writes into it, logging any exception instead of throwing.
     */
    var vcfFile: File? = null
    /**
     * msgInfo must contain a '*' separating latitude from longitude; for "40.1*-3.5" latitude is
     * "40.1" and longitude "-3.5". A null message yields "".
     */
    fun getLocationUrl(message: ZangiMessage?): String {
        if (message == null) return ""
        val msgInfo = message.msgInfo!!

        val latitude = msgInfo.substring(0, msgInfo.indexOf("*"))
        val longitude = msgInfo.substring(msgInfo.indexOf("*") + 1)
        return "http://maps.apple.com/maps?q=$latitude,$longitude"
    }

    /**
     * Returns the system lookup key of the first contact entry that resolves to a device contact,
     * or "" when the message has no contact entries or none resolves.
     */
    fun getLookUpKey(context: Context, message: ZangiMessage): String {
        val messageInfo = message.contactMessageInfo
        if (messageInfo.isEmpty()) return ""
        for (info in messageInfo) {
            val email = info.email
            val fnumber = info.fullNumber
            val contact: Contact? = if (!email.isNullOrEmpty()) {
                ZangiEngine.getInstance().storageService.getContactNumber(fnumber, email)?.firstContact
            } else {
                null
            }
            // Falls back to a number-only lookup when the email is empty or the number-plus-email
            // lookup found nothing.
            val contactFinal =
                    contact ?: ZangiEngine.getInstance().storageService.getContactNumber(info.fullNumber, null)?.firstContact
            contactFinal?.let {
                val projection = arrayOf(ContactsContract.Contacts.LOOKUP_KEY)
                // Matches the device contact row whose _ID equals the stored identifire.
                val selection = ContactsContract.Contacts._ID + "=" + it.identifire
                val cursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null, null)
                if (cursor != null) {
                    // The cursor is closed on both the found and not-found paths before moving on
                    // or returning.
                    if (cursor.moveToFirst()) {
                        val lookupKey = cursor.getString(0)
                        cursor.close()
                        return lookupKey
                    }
                    cursor.close()
                }
            }
        }
        return ""
    }

    @Throws(IOException::class)
    fun writeInFile(context: Context, message: ZangiMessage) {
        val name = getLookUpKey(context, message)
        // An empty key means no device contact matched, so nothing is read or written.
        if (name.isEmpty()) return
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, name)
        val fd = uri.let {
            context.applicationContext.contentResolver.openAssetFileDescriptor(it, "r")
        }
        // A null descriptor leaves fis null, and the buffer below becomes empty.
        val fis = fd?.createInputStream()
        // The whole stream is read into the buffer, since declaredLength may be negative when the
        // size is unknown.
        val buf = fis?.use { s -> s.readBytes() } ?: ByteArray(0)
        fd?.close()
        val vcard = String(buf)
        var vcardString = ""
        // Lines are split on "\n" only, so any "\r" stays at the end of its line and is written
        // back unchanged.
        val array = vcard.split("\n")
        if (array.isNotEmpty()) {
            for (t in array) {
                var line = t
                // Adds an explicit TYPE= parameter, e.g. "TEL;CELL:123" becomes
                // "TEL;TYPE=CELL:123".
                if (line.startsWith("TEL;")) {
                    line = line.replace("TEL;", "TEL;TYPE=")
                } else if (line.startsWith("EMAIL;")) {
                    line = line.replace("EMAIL;", "EMAIL;TYPE=")
                }
                // Every line, including the last, gets a trailing newline.
                vcardString += "$line\n"
            }
        }
        try {
            val file = FileWriter(vcfFile)
            file.write(vcardString)
            file.close()
        } catch (e: Exception) {
            Log.i("ShareManger .....  === ", e.message)
        }
    }

    fun share(message: ZangiMessage?, context: Context) {
        message?.let {
            if (it.messageType == MessageType.contact) {
                // Overwrites vcfFile on each contact share; the !! below throws if
                // makeVCardFromMessage returns null.
                vcfFile = VCardManager.makeVCardFromMessage(message)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/x-vcard"
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.messenger.provider", vcfFile!!))
                if (shareIntent.action != null) {
                    context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(R.string.share_media)))
                }
            } else if (it.messageType == MessageType.text || it.messageType == MessageType.location) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                if (it.messageType == MessageType.location) {
                    val url = getLocationUrl(it)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, it.msg + " " + url)
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, it.msg)
                }
                if (shareIntent.action != null) {
                    // FLAG_ACTIVITY_NEW_TASK is set on both the intent and the chooser, which lets
                    // a non-Activity context start it.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(R.string.share_media)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } else {
                var result = false
                var file = File(it.filePath)
                if (file.exists()) {
                    result = true
                } else {
                    // The !! throws if msgInfo is null; an empty msgInfo leaves result false and
                    // nothing is shared.
                    if (it.msgInfo!!.isNotEmpty()) {
                        try {
                            // A JSON parse failure returns silently, with no share and no
                            // feedback.
                            val fileInfo = Gson().fromJson(message.msgInfo, ZangiFileInfo::class.java)
                            // With fileName "photo" and fileType "jpg" this gives ZANGI_DIR +
                            // "/Messenger Files/photo.jpg"; an empty fileType adds no extension.
                            var fileName = PathManager.ZANGI_DIR + "/Messenger Files/" + fileInfo.fileName
                            if (fileInfo.fileType.isNotEmpty()) {
                                fileName += "." + fileInfo.fileType
                            }
                            file = File(fileName)
                        } catch (exc: Exception) {
                            return
                        }
                        try {
                            if (file.exists()) {
                                result = true
                            }
                        } catch (ignore: Exception) {}
                    }
                }
                // When neither path exists, the call ends without starting any activity.
                if (result) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    if (it.messageType == MessageType.image) {
                        // GIFs get a precise image/gif type plus an "id" extra carrying
                        // message.extra.
                        if (message.isGif()) {
                            shareIntent.type = "image/gif"
                            shareIntent.putExtra("id", message.extra)
                        } else {
                            shareIntent.type = "image/*"
                        }
                    } else if (it.messageType == MessageType.video) {
                        shareIntent.type = "video/*"
                    } else if (it.messageType == MessageType.voice) {
                        shareIntent.type = "audio/*"
                    } else {
                        shareIntent.type = "*/*"
                    }
                    // From API 24 on, a content URI with a read grant is used; if getUriForFile
                    // throws, for example for a file outside the provider's paths, a file URI is
                    // sent instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            val fileUri = FileProvider.getUriForFile(context, "com.example.messenger.provider", file)
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                            // Assigning flags replaces any earlier flags rather than adding to
                            // them.
                            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        } catch (e: Exception) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                        }
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    }

                    if (shareIntent.action != null) {
                        context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(R.string.share_media)))
                    }
                }
            }
        }
    }
}
