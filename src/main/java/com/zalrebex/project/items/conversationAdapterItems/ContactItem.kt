/*
 * Draws a chat bubble for a shared contact, with an avatar, a one-line name and a right arrow
 * placed by hand inside a fixed-size item, plus the inherited date label. updateItem binds a
 * message and position, picks the number the avatar is loaded by, and sets the date paddings that
 * onLayout reads later. onLayout records each child's bounds in rects. onTouchEvent uses those
 * rects to send a release to either the bubble click or the contact-info screen, and sends a
 * release held past the long-press timeout to the long-click handler. A PROFILE_CHANGED observer
 * reloads the avatar when the changed number matches the loaded one.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.FORWICHSCREEN
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.dp
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.CountryListUtils
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

/**
 * When skipSetup is false, the item gets its children, a fixed 250dp by 63dp size and a profile
 * observer. When it is true, it gets none of these.
 */
class ContactItem(context: Context, skipSetup: Boolean) : BaseItem(context) {

    /**
     * A single side length, used as both the width and the height of the avatar in onLayout.
     */
    private val imageAvatarWidthHeight = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
    private val imageAvatarLeftPadding: Int
    private val imageAvatarTopPadding: Int
    private val messageContactNameRightPadding: Int
    private val messageContactNameLeftPadding: Int
    /**
     * These three rects are filled only in onLayout and read by itemClick. Before the first layout
     * they are empty, so any release counts as a bubble click.
     */
    private val imageAvatarRect = Rect()
    private val messageContactNameRect = Rect()
    private val imageArrowRightRect = Rect()
    private var imageAvatar: AvatarImageView? = null
    private var messageContactName: TextView? = null
    private var imageArrowRight: ImageView? = null
    /**
     * Stays -1 until updateItem binds a row position.
     */
    private var position = -1
    /**
     * The number the avatar was last loaded for, compared against each PROFILE_CHANGED payload.
     */
    private var loadedNumber: String? = null

    init {
        // If resources are unavailable, the paddings fall back to 0.
        imageAvatarLeftPadding =
            context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding)
                ?: 0
        imageAvatarTopPadding =
            context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding)
                ?: 0

        // The 25dp right padding matches the arrow slot, which onLayout starts 25dp before the
        // right edge.
        messageContactNameRightPadding = 25.dp
        messageContactNameLeftPadding = 10.dp

        // With skipSetup the child views stay null and the base size is not set here, so
        // every child access below is null-safe.
        if (!skipSetup) {
            baseItemHeight = 63.dp
            baseItemWidth = 250.dp

            createView()
            // Registered at construction; onAttachedToWindow removes it and registers it again so
            // that it is not added twice.
            addObservers()
        }
    }

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context).apply {
            // Set as a background, so the drawable is stretched to whatever bounds onLayout gives
            // the view.
            background = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        }

        addView(imageArrowRight)
    }

    private fun createImageAvatar() {
        imageAvatar = AvatarImageView(context).apply {
            id = R.id.contact_row_image_avatar
            setAvatarSizeType(AvatarSizeType.SMALL)
            setDefaultImageResId(R.drawable.ic_default_contact_avatar)
        }

        addView(imageAvatar)
    }

    @SuppressLint("NewApi")
    private fun createMessageContactName() {
        messageContactName = TextView(context).apply {
            id = R.id.contact_row_contact_name
            // setTextAppearance(int) exists only from API 23. The size and colour set below come
            // after it, so they override the style on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(R.style.MediumStyleWithoutParams)
            }
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
            // Pixel units are used because the dimension is already converted to pixels; the value
            // falls back to 0f if resources are missing.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)
                    ?.toFloat() ?: 0f
            )
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            ellipsize = TextUtils.TruncateAt.END
        }

        addView(messageContactName)
    }

    /**
     * Children are added in this order, which is also the order they are drawn in.
     */
    private fun createView() {
        createImageAvatar()
        createMessageContactName()
        createImageArrowRight()
    }

    /**
     * A release outside all three child rects goes to the delegate as a bubble click. A release
     * inside one of them goes to widgetClicks. The event is consumed either way.
     */
    private fun itemClick(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        if (!imageAvatarRect.contains(x, y) && !messageContactNameRect.contains(
                x,
                y
            ) && !imageArrowRightRect.contains(x, y)
        ) {
            // The weak reference may already be cleared; in that case the click is dropped.
            val baseView = baseView?.get()
            val currentMessage = message
            if (baseView != null && currentMessage != null) {
                delegate?.bubbleClick(position, baseView, currentMessage)
            }
        } else {
            widgetClicks()
        }
        return true
    }

    /**
     * Coordinates are ignored: a long press anywhere on the item goes to the delegate's long-click
     * handler.
     */
    private fun itemLongClick(event: MotionEvent): Boolean {
        val baseView = baseView?.get()
        if (baseView != null) {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
        }
        return true
    }

    // Prefers the first Zangi contact's number, then the first entry's email, full number or number.
    private fun loadContactAvatar(currentMessage: ZangiMessage) {
        // Example: for entries [non-Zangi with email "a@b", Zangi with empty fullNumber and number
        // "123"], the loop picks "123". With no Zangi entry, it picks "a@b". With an empty list,
        // it loads "".
        val contactMessageInfo = currentMessage.contactMessageInfo

        var number: String? = ""
        if (contactMessageInfo.size > 0) {
            for (zangiItem in contactMessageInfo) {
                // A zangi value of null is skipped just like false.
                if (zangiItem.zangi != true) {
                    continue
                }
                number = zangiItem.fullNumber
                if (number == null || number == "") {
                    number = zangiItem.number
                }
                break
            }
            if (number == null || number == "") {
                number = if (!TextUtils.isEmpty(contactMessageInfo[0].email)) {
                    contactMessageInfo[0].email
                } else {
                    contactMessageInfo[0].fullNumber
                }
            }
            if (number == null || number == "") {
                number = contactMessageInfo[0].number
            }
        }

        // Stored before loading so the profile observer compares payloads against the same value
        // the avatar was loaded with.
        loadedNumber = number
        imageAvatar?.loadAvatar(loadedNumber, currentMessage.isGroup)
    }

    /**
     * Wires standard click listeners that capture the given position, view and message. On a child
     * view, a tap toggles selection in selected mode and otherwise opens the contact-info screen.
     * A long press anywhere goes to the long-click handler.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun makeClickListeners(
        position: Int,
        baseView: ConversationItemView,
        currentMessage: ZangiMessage
    ) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, currentMessage)
        }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageAvatar?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageAvatar?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(currentMessage)
            }
        }
        messageContactName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        messageContactName?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(currentMessage)
            }
        }
        imageArrowRight?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageArrowRight?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(currentMessage)
            }
        }
    }

    /**
     * Builds a contact-info model from the message's entries and stores it in
     * ContactsManagerHelper. It then looks up a stored contact and starts the contact-info
     * activity from the application context.
     */
    private fun openContactInfoPage(currentMessage: ZangiMessage) {
        val contactInfoByMessage = ModelForContactInfoFragment().apply {
            date = System.currentTimeMillis()
            displayName = currentMessage.msg
            val messageContactInfo = currentMessage.contactMessageInfo
            if (messageContactInfo!!.size > 0) {
                // This first-entry number is only a start; the loop further down replaces it with
                // the E.164 form of each Zangi entry, so the last Zangi entry wins.
                displayNumber = currentMessage.contactMessageInfo!![0].number
            }
            isInternal = currentMessage.isZangi()
            forWichScreen = FORWICHSCREEN.BUBLE_CLICK

            val numberList = ArrayList<ContactNumber>()

            for (i in 0 until currentMessage.contactMessageInfo.size) {
                val contactNumber = ContactNumber()
                contactNumber.fullNumber = currentMessage.contactMessageInfo[i].fullNumber ?: ""
                contactNumber.number = currentMessage.contactMessageInfo[i].number
                contactNumber.email = currentMessage.contactMessageInfo[i].email
                contactNumber.label = currentMessage.contactMessageInfo[i].type
                // The Boolean flag is turned into 1 or 0 for ContactNumber.isZangi.
                contactNumber.isZangi = if (currentMessage.contactMessageInfo[i].zangi!!) 1 else 0
                numberList.add(contactNumber)
            }

            numbers = numberList

            for (i in numbers!!.indices) {
                if (numberList[i].isZangi == 1) {
                    // The country code is taken from the number itself, and it is then used to
                    // build the E.164 form without the plus sign.
                    val countryIso = CountryListUtils.getInstance()
                        .getCountryCodeFromNumber(numberList[i].number)
                    val e164Number = ZangiEngineUtils.getE164WithoutPlusAndShortNumbers(
                        numberList[i].number,
                        countryIso
                    )
                    displayNumber = e164Number
                }
            }
        }

        // The model is put in the shared holder before the activity is started.
        ContactsManagerHelper.contactInfo = contactInfoByMessage

        // If the model's number is null, the lookup uses the first entry's number instead.
        val mainContact = if (contactInfoByMessage.number != null) {
            ContactsManager.getContactByNumber(contactInfoByMessage.number)
        } else {
            ContactsManager.getContactByNumber(contactInfoByMessage.numbers!![0].number)
        }

        // zangiCurrentContact is set only for a found Zangi contact; otherwise it keeps whatever
        // value it had before.
        if (mainContact != null && mainContact.isZangi) {
            ContactsManagerHelper.zangiCurrentContact = mainContact
        }

        AbstractZangiActivity.startContactInfoACtivity(MainApplication.mainContext, true)
    }

    /**
     * In selected mode, a tap on a child toggles selection through the delegate. Otherwise it
     * opens the contact-info screen for the bound message.
     */
    private fun widgetClicks() {
        val baseView = baseView?.get()
        if (baseView != null) {
            if (baseView.isInSelectedMode) {
                this.baseView?.get()?.let { delegate?.itemsOnClickFunctionality(position, it) }
                return
            }
        }
        message?.let { openContactInfoPage(it) }
    }

    /**
     * The payload is cast to Intent, and its profile-number extra is compared with loadedNumber.
     * When both are null, they match as well.
     */
    fun addObservers() {
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.PROFILE_CHANGED
        ) { payload ->
            val intent = payload as Intent
            if (intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER") == loadedNumber) {
                if (message != null) {
                    loadContactAvatar(message!!)
                }
            }
        }
    }

    /**
     * Only items built with children, where imageAvatar is non-null, register again. Removing
     * first keeps a single observer per item.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (imageAvatar != null) {
            NotificationCenter.removeObserver(this, NotificationCenter.NotificationType.PROFILE_CHANGED)
            addObservers()
        }
    }

    /**
     * The observer is removed here and registered again when the bubble is reattached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes every registration this item holds, not only PROFILE_CHANGED.
        NotificationCenter.removeObserver(this)
    }

    /**
     * Example: with an avatar side of 40, top padding 10 and a lineHeight of 20, the name and the
     * arrow start at y = (10 + 40 - 20) / 2 = 15. The name runs from the avatar's right edge plus
     * 10dp to 25dp before the right edge.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var margin: Int

        margin = imageAvatarLeftPadding
        imageAvatar?.layout(
            margin,
            imageAvatarTopPadding,
            margin + imageAvatarWidthHeight,
            imageAvatarTopPadding + imageAvatarWidthHeight
        )
        imageAvatarRect.set(
            margin,
            imageAvatarTopPadding,
            margin + imageAvatarWidthHeight,
            imageAvatarTopPadding + imageAvatarWidthHeight
        )

        margin += imageAvatarWidthHeight + messageContactNameLeftPadding
        val topLeftMargin: Int =
            (imageAvatarTopPadding + imageAvatarWidthHeight - (messageContactName?.lineHeight ?: 0)) / 2
        messageContactName?.layout(
            margin,
            topLeftMargin,
            baseItemWidth - messageContactNameRightPadding,
            imageAvatarTopPadding + imageAvatarWidthHeight
        )
        messageContactNameRect.set(
            margin,
            topLeftMargin,
            baseItemWidth - messageContactNameRightPadding,
            imageAvatarTopPadding + imageAvatarWidthHeight
        )

        // The arrow gets bounds from 25dp to 5dp before the right edge, which is 20dp wide;
        // because its drawable is a background, it fills those bounds.
        margin = baseItemWidth - 25.dp
        imageArrowRight?.layout(
            margin,
            topLeftMargin,
            baseItemWidth - 5.dp,
            imageAvatarTopPadding + imageAvatarWidthHeight - 10.dp
        )
        imageArrowRightRect.set(
            margin,
            topLeftMargin,
            baseItemWidth - 5.dp,
            imageAvatarTopPadding + imageAvatarWidthHeight - 10.dp
        )

        // The date is anchored to the bottom-right corner, using the paddings that updateItem sets
        // for the message's direction.
        margin =
            (baseItemWidth - messageDate.measuredWidth - timeRightPadding)
        messageDate.layout(
            margin,
            (height - messageDate.measuredHeight - timeBottomPadding),
            baseItemWidth - timeRightPadding,
            (height - timeBottomPadding)
        )
    }

    /**
     * The measured size is always baseItemWidth by baseItemHeight, whatever specs the parent
     * passes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        MeasureSpec.getSize(widthMeasureSpec)

        imageAvatar?.measure(40.dp, 40.dp)

        // The name gets the width left after the avatar, its left padding and both name paddings,
        // and the exact height of its current text.
        messageContactName?.measure(
            MeasureSpec.makeMeasureSpec(
                baseItemWidth - imageAvatarWidthHeight - imageAvatarLeftPadding - messageContactNameLeftPadding - messageContactNameRightPadding,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                getTextHeight(
                    messageContactName!!.text.toString(),
                    messageContactName!!.paint
                ), MeasureSpec.EXACTLY
            )
        )

        imageArrowRight?.measure(
            MeasureSpec.makeMeasureSpec(
                10.dp,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(10.dp, MeasureSpec.EXACTLY)
        )

        // The date may take at most the drawable padding plus its text width, and exactly its text
        // height.
        messageDate.measure(
            MeasureSpec.makeMeasureSpec(
                timeRightDrawableLeftPadding + messageDate.textWidthPaint,
                MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(
                messageDate.textHeightPaint,
                MeasureSpec.EXACTLY
            )
        )

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        // Accepting ACTION_DOWN only when no voice recording is running means the rest of the
        // gesture is not delivered during recording, so no click fires then.
        if (event.action == MotionEvent.ACTION_DOWN) {
            return !VoiceManager.isRecording()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            // A press held longer than the long-press timeout counts as a long click
            return if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
                itemLongClick(event)
            } else {
                itemClick(event)
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Binds a message and position to the item. It must run before layout, because the date
     * paddings set here are read in onLayout.
     */
    fun updateItem(
        message: ZangiMessage,
        position: Int,
        conversationAdapterHelper: ConversationAdapterHelper,
        lastMessage: Boolean,
        baseView: ConversationItemView
    ) {
        this.position = position

        // The weak reference lets click handling skip a row view that has been released.
        this.baseView = WeakReference<ConversationItemView>(baseView)
        this.message = message

        this.isLastMessage = lastMessage

        conversationAdapterHelper.setAlpha(message, baseView)
        loadContactAvatar(message)

        // An empty message text, or the literal text "null", hides the name instead of showing it.
        if (message.msg != null && message.msg!!.length != 0 && message.msg != "null") {
            messageContactName?.text = message.msg
            messageContactName?.visibility = VISIBLE
        } else {
            messageContactName?.visibility = GONE
        }

        // For outgoing messages, room is left for a drawable to the left of the time; incoming
        // messages get no such space.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = (
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)
                    ?: 0
            )

            timeRightPadding = (
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)
                    ?: 0
            )
        } else {
            timeRightDrawableLeftPadding = (
                0
            )

            timeRightPadding = (
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)
                    ?: 0
            )
        }
    }
}
