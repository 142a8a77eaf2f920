/*
 * Resolves an avatar for a recent group, a stored contact or a contact-info model, and looks up
 * contacts by key. It also holds selection state that screens share, and evicts cached avatars
 * when a profile picture changes. For eviction, initalisate must run first: it builds the lateinit
 * receiver, registers it for four actions and adds a notification-center observer. The receiver
 * and the observer both clear EsyLoader entries for a number so the next load rereads the files.
 * getContactAvatar tries profile image files first, then address-book avatars, then profile
 * images. With no image, it draws an initials letter tile.
 */
package com.zalrebex.project.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.contactutils.Utils
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import org.jsoup.helper.StringUtil
import java.util.regex.Pattern

object ContactsManagerHelper {
    /**
     * canonicalName is nullable, which is why log calls use TAG.toString().
     */
    private val TAG = ContactsManagerHelper::class.java.canonicalName

    /**
     * Assigned only by initBroadcastForUpdateSingleItem, which initalisate calls before
     * registering it; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var singleContactUpdateUIReceiver: BroadcastReceiver
    /**
     * Applied to a single character, matches() is true for any character other than an ASCII
     * digit. So "matches && !isLetter" means the character is neither digit nor letter, e.g. "+"
     * or "(", while "!matches || isLetter" means it is a digit or a letter.
     */
    private var patternsForNumbers = Pattern.compile("[^0-9]*")
    private const val regexWOAlphabet = "[^0-9]*"

    /**
     * The fields from here down are shared screen state with no internal locking;
     * resetContactManager clears some of them but leaves bitmap, multiSelectListItem,
     * downloadBlockedContacts and zangiRecentGroupPosition untouched.
     */
    var zangiCurrentContact: Contact? = null
    var zangiCurrentContactId: String? = null
    private var zangiCurrentConversationJid: String?= null
    var zangiRecentGroup: ZangiRecentGroup? = null
    var currentConversation: Conversation? = null
    var contactInfo: ModelForContactInfoFragment? = null
    var multiSelectListItem: MultiSelectListItem? = null
    var bitmap: Bitmap? = null
    var isRecentInfo = false
    var downloadBlockedContacts: Boolean = false
    var zangiRecentGroupPosition: Int? = null

    /**
     * Builds the receiver for single-contact avatar updates, then arranges the notification-center
     * observer on the main looper.
     */
    private fun initBroadcastForUpdateSingleItem(){
        singleContactUpdateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // onReceive runs on the main thread, so the profile lookup, directory deletion and
                // cache eviction are handed to MainApplication.mainExecutor.
                MainApplication.mainExecutor.execute {
                    val number = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER")
                    // Broadcasts without the number extra do nothing; of the four registered
                    // actions, only sendBroadcastForUpdateSingleItem in this object fills it.
                    if(!TextUtils.isEmpty(number)){
                        Log.d(TAG.toString(), "initBroadcastForUpdateSingleItem number = $number")
                        val profileInfo = ZangiProfileServiceImpl.getInstance().getUserProfile(number)
                        // A null profile also counts as empty here, so the avatar directory for
                        // the number is deleted both when there is no profile and when it has no
                        // image.
                        if(TextUtils.isEmpty(profileInfo?.img)) {
                            Engine.getInstance().zangiProfileService.deleteProfileAvatarDir(number)
                        }
                        number?.let {
                            EsyLoader.removeFromCache(number)
                        }
                        // Runs after the cache eviction, so anything ConversationManager reloads
                        // for this number cannot come from the old cached bitmap.
                        ConversationManager.profileChanged(number)
                    }
                }
            }
        }
        // When called off the main thread, registration is posted and happens later, not before
        // this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notificationCenterAddObserver()
        } else {
            Handler(Looper.getMainLooper()).post {
                notificationCenterAddObserver()
            }
        }
    }

    private fun notificationCenterAddObserver() {
        // The payload is cast to String, so any other payload type throws ClassCastException
        // inside the observer.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.REMOVE_BITMAP_FROM_CACHE) { number ->
            val key = number as String
            EsyLoader.removeFromCache(key)
            // Also evicts the E.164 form without "+", built with the current zip code, so entries
            // cached under either form of the number are dropped; if conversion returns null, only
            // the raw key is evicted.
            val e164 = ZangiEngineUtils.getE164WithoutPlus(key, ZangiEngineUtils.getZipCode(), true)
            e164?.let { it1 ->
                EsyLoader.removeFromCache(it1)
            }
        }
    }

    /**
     * Returns (bitmap, flag, ""), and the third value is always empty. The flag is false only when
     * an initials tile was drawn. It is true when a stored image was found, and also when no photo
     * and no initials exist, in which case the bitmap is null. dpNomber sizes address-book avatars
     * and fontSize sizes the tile text.
     */
    fun getContactAvatar(obj : Any?, dpNomber :Int, fontSize : Int): Triple<Bitmap?, Boolean, String> {
        var photo: Bitmap? = null
        // Set only in the recent-group and contact-info branches; it seeds the tile colour at the
        // end and must be all digits when set, since it is parsed with toLong.
        var identifier: String? = null
        var contact: Contact? = null
        // Holds the contact's ppUriSuffix, used later to match a numeric display name against a
        // profile key.
        var index = ""
        // Starts as a single space, and a branch that never assigns initials keeps it. A non-empty
        // space then still passes the isEmpty check at the end and yields a tile with blank text.
        var initials = " "
        var name: String? = null

        // A null object gives no photo and no initials, so the result is (null, true, "").
        if (obj == null) {
            initials = ""
        } else if (obj is ZangiRecentGroup) {
            val zangiRecentGroup = obj

            // Image files are looked up only for numeric display numbers; profile-based initials
            // below are computed for any display number.
            if(zangiRecentGroup.getDisplayNumber()!=null && ProjectUtils.isNumeric(zangiRecentGroup.getDisplayNumber())) {

                // "+" is stripped so the identifier can be parsed as a Long for the tile colour,
                // e.g. "+37491123456" becomes "37491123456".
                identifier = zangiRecentGroup.getDisplayNumber().replace("+", "")
                // The full-size image file is preferred and rotated by its EXIF orientation. If it
                // is missing, the small avatar file is decoded instead and
                // getUserProfileFullSizeImage is called for the number.
                photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(zangiRecentGroup.getDisplayNumber()), BitmapFactory.Options())
                if(photo == null) {
                    photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(zangiRecentGroup.getDisplayNumber()), BitmapFactory.Options())
                    Engine.getInstance().getZangiProfileService().getUserProfileFullSizeImage(zangiRecentGroup.getDisplayNumber())
                } else {
                    photo = ZangiFileUtils.rotateBitmap(photo, ZangiFileUtils.getExifOrientation(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(zangiRecentGroup.getDisplayNumber())))
                }

                // Next, the address-book avatar of a contact matched by number without "+" or by
                // email; identifire!! throws if that contact has no identifier.
                if (photo == null) {
                    val contactByNumber = ContactList.getContactByFullNumberOrEmail(zangiRecentGroup.getDisplayNumber().replace("+", ""), zangiRecentGroup.getDisplayEmail())
                    if(contactByNumber != null) {
                        photo = openPhoto(contactByNumber.identifire!!, dpNomber)
                    }
                }
            }

            val zangiProfile = Engine.getInstance().getZangiProfileService().getUserProfile(zangiRecentGroup.getDisplayNumber())
            if (zangiProfile != null) {
                if (!TextUtils.isEmpty(zangiProfile.firstName) && !TextUtils.isEmpty(zangiProfile.lastName)) {
                    val firstNameTrimmed = zangiProfile.firstName!!.trim()
                    // First and last name: no initials when the trimmed first name starts with a
                    // symbol, otherwise one character from each, e.g. "John" and "Smith" give
                    // "JS".
                    if (firstNameTrimmed.isNotEmpty() && patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() && !firstNameTrimmed[0].isLetter()) {
                        initials = ""
                    } else {
                        initials = (zangiProfile.firstName[0].toString() + zangiProfile.lastName[0].toString())
                    }
                } else if (!TextUtils.isEmpty(zangiProfile.firstName)) {
                    val firstNameTrimmed = zangiProfile.firstName!!.trim()
                    // First name only, split on spaces. A single word gives its first character,
                    // e.g. "Anna" gives "A". With two or more words, only the second word's first
                    // character is used, and only if it is a letter, e.g. "Anna Maria" gives "M".
                    if ((firstNameTrimmed.isEmpty() || !patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() || firstNameTrimmed[0].isLetter()) && zangiProfile.firstName != " ") {
                        val spl = zangiProfile.firstName.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (spl.isNotEmpty()) {
                            if (spl.size > 1 && !TextUtils.isEmpty(spl[1])) {
                                initials = if (spl[1][0].isLetter()) "" + spl[1][0] else ""
                            } else {
                                initials = "" + spl[0][0]
                            }
                        } else {
                            initials = ""
                        }
                    } else {
                        initials = ""
                    }
                } else {
                    initials = ""
                }

                // Profile image is the last source. When the profile has no image,
                // deleteFileIfExist is called for its key and the photo stays null, so initials
                // decide the result.
                if (photo == null) {
                    if (!TextUtils.isEmpty(zangiProfile.img)) {
                        photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(zangiProfile.key), BitmapFactory.Options())
                    } else {
                        Engine.getInstance().getZangiProfileService().deleteFileIfExist(zangiProfile.key, true)
                    }
                }
            } else {
                initials = ""
            }
        }else if (obj is Contact) {
            contact = obj

            // Each number's full-size image is tried in turn, falling back to the ppUriSuffix
            // avatar file. The loop stops at the first bitmap decoded; an empty number list skips
            // it.
            for (number in contact.contactNumbers) {
                photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(number.fullNumber), BitmapFactory.Options())
                if(photo == null) {
                    photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(contact.ppUriSuffix), BitmapFactory.Options())
                } else {
                    photo = ZangiFileUtils.rotateBitmap(photo, ZangiFileUtils.getExifOrientation(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(number.fullNumber)))
                }

                if(photo != null) {
                    break
                }
            }
            if(photo == null) {
                index = if(contact.ppUriSuffix == null) "" else contact.ppUriSuffix!!
                // The address-book avatar; if it exists, initials become "" and the photo is
                // returned as is.
                photo = contact.getAvatar(dpNomber)
                if (photo == null) {
                    if (!TextUtils.isEmpty(contact.firstName) && !TextUtils.isEmpty(contact.lastName)) {
                        val firstNameTrimmed = contact.firstName!!.trim()
                        // Continues only when the trimmed first name starts with a digit or
                        // letter. The last name's first character is added only when its trimmed
                        // form starts with a letter, e.g. "Ann" and "Lee" give "AL" while "Ann"
                        // and "2nd" give "A".
                        if (firstNameTrimmed.isEmpty() || !patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() || firstNameTrimmed[0].isLetter()) {
                            val lastName = contact.lastName ?: ""
                            val firstName = contact.firstName ?: ""
                            initials = if (lastName == "" || !lastName.trim()[0].isLetter()) {
                                firstName[0].toString()
                            } else if (firstName != "") {
                                firstName[0].toString() + lastName[0].toString()
                            } else {
                                ""
                            }
                        } else {
                            initials = ""
                        }
                    } else if (!TextUtils.isEmpty(contact.firstName) && !Utils.isNumber(contact.getName()!!.replace("+", ""))) {
                        val firstNameTrimmed = contact.firstName!!.trim()
                        val nameTrimmed = contact.getName()!!.trim()
                        if (firstNameTrimmed.isNotEmpty() && nameTrimmed.isNotEmpty() && patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() && !nameTrimmed[0].isLetter()) {
                            initials = ""
                        } else {
                            val spl = contact.getName()?.trim()?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                            if (spl != null && spl.isNotEmpty()) {
                                initials = if (!TextUtils.isEmpty(spl[0])) spl[0][0].toString() else ""
                                if (spl.size > 1 && !TextUtils.isEmpty(spl[1]) && spl[1][0].isLetter()) {
                                    initials += spl[1][0]
                                }
                            } else {
                                initials = ""
                            }
                        }
                    } else if (Utils.isNumber(contact.displayNameWithoutNumber.replace("+", ""))) {
                        val phone: String? = ZangiEngineUtils.getE164WithoutPlus(contact.displayNameWithoutNumber, ZangiEngineUtils.getZipCode(), false)
                        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(index)) {
                            if(phone!!.contains(index)) {
                                val zProfile = if (!TextUtils.isEmpty(index)) Engine.getInstance().getZangiProfileService().getUserProfile(index) else null
                                if (zProfile != null) {
                                    if (!TextUtils.isEmpty(zProfile.img)) {
                                        photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(zProfile.key), BitmapFactory.Options())
                                    } else {
                                        Engine.getInstance().getZangiProfileService().deleteFileIfExist(zProfile.key, true)
                                    }
                                    initials = if (!TextUtils.isEmpty(zProfile.firstName)) {
                                        val firstNameTrimmed = zProfile.firstName!!.trim()
                                        // The trimmed first name decides the check, but the
                                        // character used comes from the untrimmed name.
                                        if (firstNameTrimmed.isEmpty() || !patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() || firstNameTrimmed[0].isLetter()) zProfile.firstName[0].toString() else ""
                                    } else {
                                        ""
                                    }
                                    // The last name adds its first character only when it is a
                                    // letter.
                                    if (!TextUtils.isEmpty(zProfile.lastName) && zProfile.lastName!![0].isLetter()) {
                                        initials += zProfile.lastName[0]
                                    }
                                } else {
                                    initials = ""
                                }
                            } else {
                                initials = contact.displayNameWithoutNumber[0].toString()
                            }
                        } else {
                            initials = contact.displayNameWithoutNumber[0].toString()
                        }
                    } else {
                        initials = ""
                    }
                } else {
                    initials = ""
                }
            }
        } else if (obj is ModelForContactInfoFragment) {
            val modelForContactInfoFragment = obj

            if (!TextUtils.isEmpty(modelForContactInfoFragment.displayNumber)) {

                // The model's identifier wins unless it is "", then a numeric display number,
                // otherwise null, which makes the tile colour seed 0.
                identifier = if (modelForContactInfoFragment.identifier != "") modelForContactInfoFragment.identifier else if (StringUtil.isNumeric(modelForContactInfoFragment.displayNumber)) modelForContactInfoFragment.displayNumber else null
                // The stored contact's ppUriSuffix is tried first for full-size and small images,
                // then the display number itself in the same order.
                val contactByIdentifire = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
                if (contactByIdentifire != null && contactByIdentifire.ppUriSuffix != null) {
                    photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(contactByIdentifire.ppUriSuffix), BitmapFactory.Options())
                    if(photo == null) {
                        photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(contactByIdentifire.ppUriSuffix), BitmapFactory.Options())
                        Engine.getInstance().getZangiProfileService().getUserProfileFullSizeImage(contactByIdentifire.ppUriSuffix)
                    } else {
                        photo = ZangiFileUtils.rotateBitmap(photo, ZangiFileUtils.getExifOrientation(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(contactByIdentifire.ppUriSuffix)))
                    }
                }
                if (photo == null) {
                    photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(modelForContactInfoFragment.displayNumber), BitmapFactory.Options())
                    if(photo == null) {
                        photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(modelForContactInfoFragment.displayNumber), BitmapFactory.Options())
                        Engine.getInstance().getZangiProfileService().getUserProfileFullSizeImage(modelForContactInfoFragment.displayNumber)
                    } else {
                        photo = ZangiFileUtils.rotateBitmap(photo, ZangiFileUtils.getExifOrientation(Engine.getInstance().getZangiProfileService().getProfileAvatarImageDir(modelForContactInfoFragment.displayNumber)))
                    }
                }
            }

            // Profile initials: unlike the recent-group branch, the last name's first character is
            // added only when it is a letter.
            val zangiProfile = Engine.getInstance().getZangiProfileService().getUserProfile(modelForContactInfoFragment.displayNumber)
            if (zangiProfile != null) {
                if (!TextUtils.isEmpty(zangiProfile.firstName) && !TextUtils.isEmpty(zangiProfile.lastName)) {
                    val firstNameTrimmed = zangiProfile.firstName!!.trim()
                    if (firstNameTrimmed.isEmpty() || !patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() || firstNameTrimmed[0].isLetter()) {
                        if (!zangiProfile.lastName!![0].isLetter()) {
                            initials = zangiProfile.firstName[0].toString()
                        } else {
                            initials = zangiProfile.firstName[0].toString() + zangiProfile.lastName[0].toString()
                        }
                    } else {
                        initials = ""
                    }
                } else if (!TextUtils.isEmpty(zangiProfile.firstName)) {
                    val firstNameTrimmed = zangiProfile.firstName!!.trim()
                    // Proceeds only when the trimmed first name is non-empty and starts with a
                    // digit or letter; the first characters of the first two words are then used,
                    // the second only if it is a letter.
                    if (firstNameTrimmed.isNotEmpty() && (firstNameTrimmed.isEmpty() || !patternsForNumbers.matcher(firstNameTrimmed[0].toString()).matches() || firstNameTrimmed[0].isLetter())) {
                        val spl = firstNameTrimmed.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (spl.isNotEmpty()) {
                            initials = spl[0][0].toString()
                            if (spl.size > 1 && !TextUtils.isEmpty(spl[1]) && spl[1][0].isLetter()) {
                                initials += spl[1][0]
                            }
                        } else {
                            initials = ""
                        }
                    } else {
                        initials = ""
                    }
                } else {
                    initials = ""
                }

                if (photo == null) {
                    if (!TextUtils.isEmpty(zangiProfile.img)) {
                        photo = BitmapFactory.decodeFile(Engine.getInstance().getZangiProfileService().getProfileAvatarDir(zangiProfile.key), BitmapFactory.Options())
                    } else {
                        Engine.getInstance().getZangiProfileService().deleteFileIfExist(zangiProfile.key, true)
                    }
                }
            } else {
                // With no profile, the name comes from the shared contactInfo field, not from the
                // model passed in, so it depends on what a screen stored there.
                if (contactInfo != null) {
                    name = contactInfo!!.displayName
                }
                if (!TextUtils.isEmpty(name)) {
                    val nameTrimmed = contactInfo!!.displayName!!.trim()
                    if (nameTrimmed.isNotEmpty()) {
                        // A name starting with neither digit nor letter leaves initials at the
                        // starting single space.
                        if (!(patternsForNumbers.matcher(nameTrimmed[0].toString()).matches() && !contactInfo!!.displayName!!.trim()[0].isLetter())) {
                            val spl = contactInfo!!.displayName!!.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (spl.isNotEmpty()) {
                                initials = spl[0][0].toString()
                                if (spl.size > 1 && !TextUtils.isEmpty(spl[1]) && spl[1][0].isLetter()) {
                                    initials += spl[1][0]
                                }
                            } else {
                                initials = ""
                            }
                        }
                    } else {
                        initials = ""
                    }
                } else {
                    initials = ""
                }
            }
        } else {
            initials = ""
        }

        // A tile is drawn only when no image was found and initials are non-empty; the identifier,
        // or 0 without one, seeds the tile, and the result is cropped.
        if (photo== null && !TextUtils.isEmpty(initials)) {
            val letterTile = InitialsAvatarBitmap(MainApplication.mainContext, true).getLetterTile(initials, (identifier ?: "0").toLong(), fontSize)
            photo = ProjectUtils.getCroppedBitmap(letterTile!!)!!
            return Triple(photo, false, "")
        }
        // Returned both when an image was found and when nothing was, so callers must check the
        // bitmap for null.
        return Triple(photo, true, "")
    }

    /**
     * Linear scan under ContactList.contactListLock, returning the first contact with any entry
     * whose email, number, fullNumber or e164Number equals the key exactly. No normalization is
     * applied, so "+374..." does not match a stored "374...". A null or empty key returns null
     * without locking.
     */
    fun getContactByKey(key: String?): Contact? {
        if (key.isNullOrEmpty()) {
            return null
        }

        synchronized(ContactList.contactListLock) {
            val iterator: Iterator<Contact> = ZangiEngine.getInstance().storageService.getContactsList().iterator()
            while (iterator.hasNext()) {
                val currentContact = iterator.next()
                for (contactNumber in currentContact.contactNumbers) {
                    if (contactNumber.email == key
                            || contactNumber.number == key
                            || contactNumber.fullNumber == key
                            || contactNumber.e164Number == key) {
                        return currentContact
                    }
                }
            }
        }
        return null
    }

    fun getContactByIdentifier(identifier: String?): Contact? {
        return ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
    }

    /**
     * Address-book avatar for a stored contact at the given size, or null when no contact has that
     * identifier.
     */
    fun openPhoto(identifier:String, dpNomber: Int):Bitmap?{
        val conact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
        return conact?.getAvatar(dpNomber)
    }

    /**
     * A null list gives an empty list; null and empty emails are skipped and order is kept.
     */
    fun getEmailsFromContactNumbers(contactNumbers:List<ContactNumber>?):List<String> {
        if (contactNumbers == null) {
            return ArrayList()
        }
        val emails = ArrayList<String>()
        for(currentNumber in contactNumbers) {
            if (currentNumber.email == null || currentNumber.email == "") {
                continue
            }
            emails.add(currentNumber.email!!)
        }
        return emails
    }

    /**
     * Only entries without an email contribute, and empty full numbers are skipped. For example,
     * an entry with email "a@b" and fullNumber "123" adds nothing.
     */
    fun getFullNumbersFromContactNumbers(contactNumbers:List<ContactNumber>?):List<String> {
        if (contactNumbers == null) {
            return ArrayList()
        }
        val fullNumbers = ArrayList<String>()
        for(currentNumber in contactNumbers) {
            if (currentNumber.email == null || currentNumber.email == "") {
                val fullNumber = currentNumber.fullNumber
                if (fullNumber == null || fullNumber == "") {
                    continue
                }
                fullNumbers.add(fullNumber)
            }

        }
        return fullNumbers
    }

    /**
     * Call once: each call builds a new receiver and registers it with all four actions.
     */
    fun initalisate() {
        initBroadcastForUpdateSingleItem()
        val intentFilter = IntentFilter().apply {
            addAction("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT")
            addAction("com.voltamovement.org.voltasecurecommunications.updateContactAfterNativeChange")
            addAction("com.voltamovement.org.voltasecurecommunications.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE")
            addAction("com.voltamovement.org.voltasecurecommunications.UPDATE_SINGLE_CONTACT_AVATAR")
        }
        // From API 33 a receiver registered at runtime must declare export status;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
        // IntentFilter(intentFilter) registers a copy of the filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MainApplication.mainContext.registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intentFilter), Context.RECEIVER_NOT_EXPORTED)
        } else {
            MainApplication.mainContext.registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intentFilter))
        }
    }

    /**
     * Triggers the receiver path above for one number: cache eviction, a possible avatar directory
     * delete and ConversationManager.profileChanged.
     */
    fun sendBroadcastForUpdateSingleItem(number: String) {
        val intent = Intent("com.voltamovement.org.voltasecurecommunications.UPDATE_SINGLE_CONTACT_AVATAR")
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER", number)
        MainApplication.mainContext.sendBroadcast(intent)
    }

    /**
     * Clears the contact, conversation and recent-group selection so a later screen does not pick
     * up the previous one; the fields listed at the state block stay as they are.
     */
    fun resetContactManager() {
        contactInfo = null
        zangiCurrentContact = null
        zangiCurrentContactId = null
        currentConversation = null
        zangiCurrentConversationJid = null
        zangiRecentGroup = null
        isRecentInfo = false
    }

}
