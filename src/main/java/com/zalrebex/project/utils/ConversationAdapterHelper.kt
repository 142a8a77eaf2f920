/*
 * Keeps per-conversation caches and view state that a conversation list adapter uses when it binds
 * message rows. Emoji text is parsed once into Spanned values in mSmileysMap, keyed by message id,
 * and text messages also get a bubble width measured into dynamicWidthMap; getTextIfThereSmile
 * reads the span cache back. Group sender names are resolved from contactNamesHM, then from
 * contacts, profiles or email, and written back into that map. Incoming bubble margins are set
 * through RTL-aware layout params, the setAlpha overloads dim every row except the searched
 * message, and detectAddress reverse-geocodes location messages. items must be set before
 * configureIncomingBubblesView runs, and the optional delegate receives refresh and dim-layer
 * callbacks.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.ZangiStickerService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap
import com.zalrebex.project.screens.utils.StickerDefaultAmazonLoader
import com.zalrebex.project.screens.utils.StickerLoader
import com.zalrebex.project.screens.utils.StickerMarketLoader
import com.zalrebex.project.services.IMediaRecordAndPlayService
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * mContext is nullable; it is passed to the three sticker loaders, to date formatting in
 * calculateWidth and to the Geocoder in detectAddress.
 */
class ConversationAdapterHelper(private var mContext: Context?) {

    /**
     * Used as the log tag for the geocoding warning in detectAddress.
     */
    val TAG = ConversationAdapterHelper::class.java.simpleName
    /**
     * Maps a message id to its parsed emoji span. calculateEmojiWidthIfNeeded fills it, and
     * getTextIfThereSmile and reply measurement read it. The type is nullable, but init assigns
     * it, so the !! reads hold after construction.
     */
    var mSmileysMap: MutableMap<String?, Spanned?>? = null
    /**
     * Maps a message id to its measured bubble width in pixels; calculateWidth treats the mere
     * presence of a key as "already measured".
     */
    var dynamicWidthMap: MutableMap<String?, Float?>? = null
    /**
     * Screen width and height; used only to derive maxBubbleWidth.
     */
    private val intActivitySizes: IntArray = ProjectUtils.getScreenWithAndHeigth()
    var conversationScreen: ConversationScreen? = null

    var delegate: AdapterHelperDelegate? = null

    private var displayName: String? = null

    /**
     * Keyed by the number that putNameValueInColection derives from a jid; read by getReplyTitle
     * and setGroupChatContactName, and written from the name lookups in setGroupChatContactName.
     */
    var contactNamesHM: ConcurrentHashMap<String, ColoredContactName>? = null

    var stickerMarketLoader: StickerMarketLoader
    var stickerLoader: StickerLoader
    var stickerDefaultAmazonLoader: StickerDefaultAmazonLoader

    /**
     * Read once in init from private preferences, defaulting to true when the key is absent.
     */
    var isAutoPlayTurnedOn: Boolean? = null
    var items: List<ZangiMessage>? = null

    /**
     * -1 means no search highlight is active; any other value is compared with message.id by the
     * setAlpha overloads.
     */
    var currentSearchedMessageId: Long = -1

    var searchBy: SearchBy? = null

    var searchKey: String? = null

    /**
     * Text sizes and paddings are read once, in pixels, from the application context rather than
     * mContext.
     */
    private val msgTextSize = MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.conversation_messages_text_size)
    private val dateTextSize = MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.conversation_date_text_size)
    private val dateTextLeftPadding = MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_start_padding)
    private val dateTextRightPadding = MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_end__padding)
    private val statusIconWidth = ProjectUtils.dpToPx(50)
    /**
     * Fixed overhead added to every measured width: a 50dp status-icon allowance plus both date
     * paddings.
     */
    private val additionalDimensions = statusIconWidth + dateTextLeftPadding + dateTextRightPadding
    /**
     * Extra 2dp + 10dp of width that only reply text and reply titles receive.
     */
    private val additionalDimensionsForReply = ProjectUtils.dpToPx(2) + ProjectUtils.dpToPx(10)

    /**
     * 72% of the shorter screen side, in integer math: a 1080x1920 screen gives 1080*72/100 = 777
     * px. setGroupChatContactName uses it as the maximum width of the name view.
     */
    var maxBubbleWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 72 / 100

    /**
     * Resources handed to SmileGetterItem in getTextIfThereSmile.
     */
    val res: Resources = MainApplication.getMainContext().resources
    /**
     * Stays false below API 17 because init only queries OrientationManager on 17 and above; it
     * selects the start/end margin path in setBubbleMargin.
     */
    private var isRTL = false

    /**
     * Pairs a display name with the text color cached for it in contactNamesHM.
     */
    class ColoredContactName  {
        var color = 0
        var name: String? = null

        constructor(color: Int, name: String?) {
            this.color = color
            this.name = name
        }
    }

    // Returns -1 when the width of this message is already cached
    private fun calculateWidth(message: ZangiMessage, time: Long, spanned: Spanned?): Float {
        // Checking the cache before measuring means each message id is measured at most once for
        // the life of this helper. Callers that need the width must read dynamicWidthMap instead
        // of the return value.
        if (dynamicWidthMap!!.containsKey(message.msgId)) {
            return -1f
        }
        // The time is formatted the way the conversation shows it, so its measured width matches
        // the date label.
        val timeToSend = SpannableString(DateTimeUtils.getTimeForConversation(time, mContext))
        // Base width is the message text width at message size, plus the time width at date size,
        // plus additionalDimensions.
        var totalWidth = getTextWidth(
            spanned,
            timeToSend,
            msgTextSize.toFloat(),
            dateTextSize.toFloat(),
            additionalDimensions,
            MainApplication.getMainContext()
        )

        // A reply bubble must also fit the quoted text and the quoted sender's title, so both are
        // measured and the widest of the three wins.
        if(message.replyMessage != null){
            message.replyMessage?.let {
                // The quoted message's cached emoji span is used when it exists, so emoji images
                // are measured as they render; otherwise the raw text is measured.
                val reply = if(mSmileysMap!!.containsKey(it.msgId)){
                    mSmileysMap!![it.msgId]!!
                }else {
                    SpannableString(it.msg)
                }
                // Quoted text is measured at 14sp and then gets both overheads added.
                var replyWidth = UIUtils.getSpannedTextWidth(reply, MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.text_size_14sp), MainApplication.getMainContext())

                replyWidth += additionalDimensions
                replyWidth += additionalDimensionsForReply

                val title = getReplyTitle(message)
                val titleSize = MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.text_size_14sp)
                var titleWidth = UIUtils.getSpannedTextWidth(SpannableString(title), titleSize, mContext)

                titleWidth += additionalDimensions
                titleWidth += additionalDimensionsForReply

                Log.d("nodo", "title = $titleWidth")
                Log.d("nodo", "reply message = $replyWidth")

                // For example, a message width of 300, reply width of 420 and title width of 250
                // stores 420.
                totalWidth = Math.max(Math.max(replyWidth, titleWidth), totalWidth);

                Log.d("nodo", "width =  $totalWidth")
            }
        }

        // msgId must be non-null here because the cache key is forced with !!.
        dynamicWidthMap!![message.msgId!!] = totalWidth
        return totalWidth
    }

    /**
     * Builds the label for the sender of a quoted message. It returns the "you" string when the
     * current user wrote the quoted message. In a group it uses the cached contact name or falls
     * back to the raw from value. In a one-to-one chat it uses displayName when that is set,
     * otherwise the raw from value.
     */
    private fun getReplyTitle(message: ZangiMessage): String{
        val replyNumber = message.replyMessage?.from

        var replyDN = ZangiEngineUtils.getNumberFromJidWithPlus(message.replyMessage?.from)

        if (ZangiEngineUtils.getCurrentRegisteredUserId() == message.replyMessage?.from){
            replyDN = MainApplication.getMainContext().resources.getString(R.string.you)
        } else if (ConversationManager.getCurrentConversation()!!.isGroup) {
            // The lookup key here is the plus-prefixed number from getNumberFromJidWithPlus.
            if (contactNamesHM!!.containsKey(replyDN)) {
                val coloredContactName = contactNamesHM!![replyDN]
                replyDN = coloredContactName?.name!!
            } else {
                replyDN = replyNumber!!
            }
        } else {
            if (displayName != null){
                replyDN = displayName!!
            } else {
                replyDN = replyNumber!!
            }
        }
        return replyDN!!
    }

    /**
     * The first parameter carries the message text and timeToSend1 carries the time string; the
     * result is their two widths plus the fixed dimensions.
     */
    private fun getTextWidth(
        timeToSend: Spanned?,
        timeToSend1: SpannableString,
        msgSize: Float,
        timeSize: Float,
        dimensions: Int,
        mainContext: Context
    ): Float {
        val msgWidth: Float = UIUtils.getSpannedTextWidth(timeToSend, msgSize, mainContext)
        val timeWidth: Float = UIUtils.getSpannedTextWidth(timeToSend1, timeSize, mainContext)

        return msgWidth + timeWidth + dimensions
    }

    /**
     * Caches are created here before any method can touch them, and each sticker loader receives
     * the same mContext.
     */
    init {
        mSmileysMap = HashMap()
        dynamicWidthMap = HashMap()
        contactNamesHM = ConcurrentHashMap<String, ColoredContactName>()
        stickerMarketLoader = StickerMarketLoader(this.mContext)
        stickerLoader = StickerLoader(this.mContext)
        stickerDefaultAmazonLoader = StickerDefaultAmazonLoader(this.mContext)

        isAutoPlayTurnedOn = MainApplication.getMainContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean(
            "GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)

        // isRtl is only queried on API 17 and above, where start/end margins exist.
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1){
            isRTL = OrientationManager.isRtl()
        }
    }

    /**
     * Parses emoji once per message id and, for text messages only, measures the bubble width. A
     * null message is ignored.
     */
    fun calculateEmojiWidthIfNeeded(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        var checkWidth = false
        var messageString: String? = null
        // Text messages use msg and are eligible for width measurement. Image and video messages
        // use fileDescription and are parsed but never measured. Every other type has no string,
        // so only the info update below can happen.
        when (message.messageType) {
            MessageType.text -> {
                messageString = message.msg
                checkWidth = true
            }
            MessageType.image, MessageType.video -> messageString = message.fileDescription
            else -> {
            }
        }
        // The delegate is asked to create missing message info. Without a delegate, or if the info
        // is still null afterwards, the whole emoji step is skipped.
        if (message.zangiMessageInfo == null) {
            delegate?.updateOrAddZangiMessageInfo(message)
        }
        if (message.zangiMessageInfo != null) {
            // Only an info hasSmile value of exactly 1 triggers parsing.
            val hasSmile = message.zangiMessageInfo!!.hasSmile == 1
            if (hasSmile && !TextUtils.isEmpty(messageString)) {
                // An existing cached span also skips width measurement, which relies on the
                // earlier call having measured it.
                if (mSmileysMap!!.containsKey(message.msgId)) {
                    return
                }
                val buf = StringBuilder()
                SmileGetterItem.parseEmojisResult(messageString!!, buf)
                // SmileGetterItem acts as the Html ImageGetter, so image tags produced by
                // parseEmojisResult are resolved into drawable spans.
                val spanned: Spanned = Html.fromHtml(
                    buf.toString(),
                    SmileGetterItem(MainApplication.getMainContext().resources, false),
                    null
                )
                UIUtils.setCentredSpan(buf.length, spanned)
                if (mSmileysMap != null) {
                    mSmileysMap!![message.msgId!!] = spanned
                }
                if (!checkWidth) {
                    return
                }
                // -1 is the "no width yet" marker on message info; any other stored width skips
                // measuring.
                if (message.zangiMessageInfo != null && message.zangiMessageInfo!!.width != -1F) {
                    return
                }
                // The return value is ignored; the width lands in dynamicWidthMap.
                calculateWidth(message, message.time, spanned)
            }
        }
    }

    /**
     * The first bubble of a run (topRow) shows the avatar and small bubble tail. Following bubbles
     * hide them and are indented so they line up under it.
     */
    fun configureIncomingBubblesView(
        message: ZangiMessage,
        holder: ConversationAdapter.BaseViewHolder,
        position: Int,
        topRow: Boolean
    ) {
        if (topRow) {
            holder.avatarImage.visibility = View.VISIBLE
            holder.smallBubble.visibility = View.VISIBLE
            holder.avatarImage.loadAvatar(message.from, false)
            setBubbleMargin(
                holder.cardRl, 0, ProjectUtils.dpToPx(1), 0,
                ProjectUtils.dpToPx(4)
            )
            // Below API 16, except for one exact manufacturer-and-model string, the main card gets
            // a 5dp start margin instead of 7dp.
            if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN &&
                !isHTCDivice
            ) {
                setBubbleMargin(
                    holder.mainCardView, ProjectUtils.dpToPx(5), 0, 0,
                    ProjectUtils.dpToPx(4)
                )
            }else{
                setBubbleMargin(
                    holder.mainCardView, ProjectUtils.dpToPx(7), 0, 0,
                    ProjectUtils.dpToPx(4)
                )
            }
        } else {
            // With the avatar gone, cardRl is pushed 46dp from the start (53dp in RTL on API 16+)
            // to stay aligned with the bubble above.
            holder.avatarImage.visibility = View.GONE
            holder.smallBubble.visibility = View.GONE
            setBubbleMargin(
                holder.mainCardView, 0, ProjectUtils.dpToPx(1), 0,
                ProjectUtils.dpToPx(1)
            )
            if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN &&
                !isHTCDivice
            ) {
                setBubbleMargin(
                    holder.cardRl, ProjectUtils.dpToPx(46), 0, 0, 0
                )
            } else {
                if (isRTL) {
                    setBubbleMargin(
                        holder.cardRl, ProjectUtils.dpToPx(53), 0, 0, 0
                    )
                } else {
                    setBubbleMargin(
                        holder.cardRl, ProjectUtils.dpToPx(46), 0, 0, 0
                    )
                }

            }
        }
        // A 6dp top gap separates an incoming bubble from an outgoing one above it. For example,
        // at position 3 with item 2 outgoing the gap is 6dp; position 0, or an incoming item 2,
        // gives 0.
        if (position < 1 || items!!.size <= 1
            || items!![position - 1].isIncoming
        ) {
            setBubbleMargin(holder.layoutCloudView, 0, 0, 0, 0)
        } else {
            setBubbleMargin(holder.layoutCloudView, 0, ProjectUtils.dpToPx(6), 0, 0)
        }
    }

    /**
     * True only when Build.MANUFACTURER + " " + Build.MODEL equals one exact string.
     */
    private val isHTCDivice: Boolean
        private get() {
            val manufacturer = Build.MANUFACTURER + " " + Build.MODEL
            return manufacturer == "htc HTC Desire 310 dual sim"
        }

    /**
     * Applies margins to views whose params are RelativeLayout, LinearLayout or FrameLayout
     * params; any other params type is left unchanged. A null view throws at the !!.
     */
    private fun setBubbleMargin(
        view: View?,
        start: Int,
        top: Int,
        end: Int,
        bottom: Int
    ) {
        if (view!!.layoutParams != null && view.layoutParams is RelativeLayout.LayoutParams) {
            var paramsOfRL = view.layoutParams as RelativeLayout.LayoutParams
            // In RTL the start and end values go to the start/end margins so they mirror. Below
            // API 17 the start value falls back to leftMargin. The non-RTL path sets plain left,
            // top, right and bottom margins.
            if (isRTL) {
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1){
                    paramsOfRL.marginStart = start
                }else{
                    paramsOfRL.leftMargin = start
                }
                paramsOfRL.safeMarginEnd = end
                paramsOfRL.topMargin = top
                paramsOfRL.bottomMargin = bottom;
            } else {
                paramsOfRL.setMargins(start, top, end, bottom)
            }
            // Reassigning layoutParams makes the view lay out again with the new margins.
            view.layoutParams = paramsOfRL
        } else if (view.layoutParams != null && view.layoutParams is LinearLayout.LayoutParams) {
            var paramsOfRL = view.layoutParams as LinearLayout.LayoutParams
            if (isRTL) {
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1){
                    paramsOfRL.marginStart = start
                }else{
                    paramsOfRL.leftMargin = start
                }
                paramsOfRL.safeMarginEnd = end
                paramsOfRL.topMargin = top
                paramsOfRL.bottomMargin = bottom;
            } else {
                paramsOfRL.setMargins(start, top, end, bottom)
            }
            view.layoutParams = paramsOfRL
        }  else if (view.layoutParams != null && view.layoutParams is FrameLayout.LayoutParams) {
            var paramsOfRL = view.layoutParams as FrameLayout.LayoutParams
            if (isRTL) {
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1){
                    paramsOfRL.marginStart = start
                }else{
                    paramsOfRL.leftMargin = start
                }
                paramsOfRL.safeMarginEnd = end
                paramsOfRL.topMargin = top
                paramsOfRL.bottomMargin = bottom;
            } else {
                paramsOfRL.setMargins(start, top, end, bottom)
            }
            view.layoutParams = paramsOfRL
        }
    }

    /**
     * Reverse-geocodes the coordinates in msgInfo on the application executor, then on the UI
     * thread shows the address, stores it as the message text, persists the message and asks the
     * adapter to refresh.
     */
    fun detectAddress(textView: TextView, zangiMessage: ZangiMessage) {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                if (zangiMessage.msgInfo != null && !zangiMessage.msgInfo!!.isEmpty()) {
                    val geoCoder = Geocoder(mContext, Locale.getDefault())
                    var addresses: List<Address?>? = null
                    val fisrt: Double
                    val second: Double
                    // msgInfo must hold latitude, '*', longitude; for example "40.1*44.5" yields
                    // 40.1 and 44.5.
                    val dElement = zangiMessage.msgInfo!!.indexOf("*")
                    fisrt = zangiMessage.msgInfo!!.substring(0, dElement).toDouble()
                    second = zangiMessage.msgInfo!!.substring(dElement + 1).toDouble()
                    try {
                        // At most one result is requested. An IOException leaves addresses null,
                        // so nothing is shown or saved.
                        addresses = geoCoder.getFromLocation(fisrt, second, 1)
                    } catch (e: IOException) {
                        addresses = null
                        Log.w(TAG,"detect location adress IOException: $e")
                        e.printStackTrace()
                    }
                    val finalAddresses = addresses
                    // The TextView and the adapter may only be touched on the UI thread.
                    BaseScreen.getScreenService().runOnUiThread(Runnable {
                        if (finalAddresses != null && !finalAddresses.isEmpty()) {
                            val address = finalAddresses[0]
                            val adressMain = StringBuilder("")
                            // The first address line is preferred, falling back to the
                            // thoroughfare. If both are null the builder holds "null ", which the
                            // next check rejects.
                            adressMain.append(address!!.getAddressLine(0) ?: address.thoroughfare).append(" ")
                            if (adressMain.toString() != "null ") {
                                if (zangiMessage.msgInfo!!.length > 1) {
                                    textView.visibility = View.VISIBLE
                                    textView.text = adressMain.toString()
                                    zangiMessage.msg = adressMain.toString()
                                    // Persisting the resolved text lets later binds show the
                                    // address without geocoding again.
                                    BaseScreen.getStorageService().updateMessage(zangiMessage)
                                    if (delegate != null) {
                                        delegate!!.notifyAdapter()
                                    }
                                }
                            }
                        }
                    })
                }
                return null
            }
        }.executeOnExecutor(MainApplication.getMainExecutor())
    }

    /**
     * Fetched from the Engine singleton on every access rather than held.
     */
    val zangiStickerService: ZangiStickerService
        get() = Engine.getInstance().zangiStickerService

    /**
     * Matches runs of 9 to 20 digits, optionally preceded by '+'; "+123456789" matches with
     * exactly nine digits. emailPattern is anchored and case-insensitive, with a 2 to 6 letter
     * top-level part.
     */
    var pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    var emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)

    /**
     * The key is normalized through getNumberFromJid. Null, empty or "none" keys are dropped, and
     * a later put for the same key replaces the earlier entry.
     */
    fun putNameValueInColection(numberAsKey: String, coloredContactName: ColoredContactName) {
        val MSISDN = ZangiEngineUtils.getNumberFromJid(numberAsKey)
        if (MSISDN == null || TextUtils.isEmpty(MSISDN) || MSISDN == "none") {
            return
        }
        contactNamesHM!![MSISDN] = coloredContactName
    }

    /**
     * For an uncached id the text is parsed on every call without being stored, and a span is
     * returned only when parseEmojisResult reports emoji; otherwise the original text comes back.
     */
    fun getTextIfThereSmile(_id: String, _text: String): CharSequence {

        var newText: CharSequence = _text
        if (!mSmileysMap!!.containsKey(_id)) {
            val buf = StringBuilder()
            if (SmileGetterItem.parseEmojisResult(_text, buf)) {
                val spanned = Html.fromHtml(buf.toString(), SmileGetterItem(res, false), null)
                newText = spanned
                UIUtils.setCentredSpan(buf.length, spanned)
            }
        } else {
            // For a cached id, the cached span is returned.
            newText = mSmileysMap!![_id] ?: _text
        }
        return newText
    }

    /**
     * Callbacks into the owning adapter for refreshes, the search dim layer and message-info
     * creation.
     */
    interface AdapterHelperDelegate {
        fun notifyAdapter()
        fun notifyAdapterByPosition(position: Int)
        fun notifyAdapterRemovedByPosition(position: Int)
        fun showTransparentLayer(show: Boolean)
        fun updateOrAddZangiMessageInfo(message: ZangiMessage)
    }

    /**
     * Incoming messages dim cardRl, outgoing ones dim layoutCloudView. Date search never dims
     * anything. With no searched id everything is opaque and the layer is hidden. Otherwise only
     * the searched message stays opaque, the rest drop to 0.4, and the layer is shown.
     */
    fun setAlpha(message: ZangiMessage, holder: ConversationAdapter.BaseViewHolder?) {
        if (holder == null) return

        val view = if(message.isIncoming) holder.cardRl else holder.layoutCloudView

        // Date search returns before any delegate call, so the dim layer keeps whatever state it
        // had.
        if (searchBy == SearchBy.DATE) {
            setViewAlpha(view, 1f)
            holder.avatarImage?.let { setViewAlpha(it, 1f) }
            holder.groupText?.let { setViewAlpha(it, 1f) }
            return
        }

        if (currentSearchedMessageId == -1L) {
            setViewAlpha(view, 1f)
            holder.avatarImage?.let { setViewAlpha(it, 1f) }
            holder.groupText?.let { setViewAlpha(it, 1f) }
            delegate?.showTransparentLayer(false)
        } else {
            if (currentSearchedMessageId == message.id) {
                setViewAlpha(view, 1f)
                holder.avatarImage?.let { setViewAlpha(it, 1f) }
                holder.groupText?.let { setViewAlpha(it, 1f) }
            } else {
                setViewAlpha(view, 0.4f)
                holder.avatarImage?.let { setViewAlpha(it, 0.4f) }
                holder.groupText?.let { setViewAlpha(it, 0.4f) }
            }
            delegate?.showTransparentLayer(true)
        }
    }

    /**
     * Shows a bold group sender name. It first scans the cache, then falls back to contacts,
     * profile, email or number, caching any name found.
     */
    fun setGroupChatContactName(contactNameTextView: TextView, message: ZangiMessage) {
        val MSISDN = ZangiEngineUtils.getNumberFromJidWithPlus(message.from)
        contactNameTextView.visibility = View.VISIBLE
        contactNameTextView.maxWidth = maxBubbleWidth

        var contactFounded = false
        // any stops at the first key that contains the digits of the number without its '+'. If
        // that key's name is empty, the cache counts as a miss even when another key would match.
        contactNamesHM!!.keys.any { s ->
            if (s.contains(MSISDN.replace("+", ""))) {
                contactFounded =
                    contactNamesHM!![s]?.name != null
                            && !TextUtils.isEmpty(contactNamesHM!![s]?.name)

                if (contactFounded) {
                    val coloredContactName = contactNamesHM!![s]
                    contactNameTextView.text = coloredContactName?.name
                    contactNameTextView.setTextColor(
                        contactNameTextView.resources.getColor(
                            R.color.conversation_screen_contact_name_color
                        )
                    )
                    contactNameTextView.setTypeface(null, Typeface.BOLD)
                }
                return@any true
            }
            return@any false
        }
        if (!contactFounded) {
            if(!TextUtils.isEmpty(message.email)){
                contactNameTextView.text = message.email
            }else {
                contactNameTextView.text = MSISDN
            }
            contactNameTextView.setTextColor(
                contactNameTextView.resources.getColor(
                    R.color.conversation_screen_contact_name_color
                )
            )
            contactNameTextView.setTypeface(null, Typeface.BOLD)
            val contact = ContactList.getContactByFullNumberOrEmail(message.from, message.email)
            var name: String? = null
            if (contact != null) {
                // The cached color is picked from the contact identifier; the text view itself
                // keeps the resource color.
                val defaultColor = InitialsAvatarBitmap(contactNameTextView.context, false).pickColor(contact.identifire.toLong())
                name = contact.getName()

                putNameValueInColection(
                    MSISDN,
                    ColoredContactName(
                        defaultColor,
                        name
                    )
                )
            } else {
                // The profile is looked up by the plus-prefixed number.
                val up = Engine.getInstance().zangiProfileService.getUserProfile(MSISDN)
                if (up != null) {
                    name = up.displayName

                    putNameValueInColection(
                        MSISDN,
                        ColoredContactName(
                            contactNameTextView.currentTextColor,
                            name
                        )
                    )
                }else{
                    if(!TextUtils.isEmpty(message.email)){
                        name = message.email

                        putNameValueInColection(
                            MSISDN,
                            ColoredContactName(
                                contactNameTextView.currentTextColor,
                                name
                            )
                        )
                    }
                }
            }
            // Any resolved name replaces the shown fallback and is cached again with the view's
            // current text color, overwriting the entry stored just above.
            if (!TextUtils.isEmpty(name)) {
                contactNameTextView.text = name
                putNameValueInColection(
                    MSISDN,
                    ColoredContactName(
                        contactNameTextView.currentTextColor,
                        name
                    )
                )
                contactNameTextView.setTextColor(
                    contactNameTextView.resources.getColor(
                        R.color.conversation_screen_contact_name_color
                    )
                )
            }
        }
    }

    /**
     * Applies the same search rules to the whole item view, writing alpha only when it differs
     * from the target.
     */
    fun setAlpha(message: ZangiMessage, baseView: ConversationItemView) {
        if (searchBy == SearchBy.DATE) {
            baseView.alpha = 1f
            return
        }

        if (currentSearchedMessageId == -1L) {
            baseView.alpha = 1f
            delegate?.showTransparentLayer(false)
        } else {
            if (currentSearchedMessageId == message.id) {
                if (baseView.alpha != 1f)
                    baseView.alpha = 1f
            } else {
                if (baseView.alpha != 0.4f)
                    baseView.alpha = 0.4f
            }
            delegate?.showTransparentLayer(true)
        }
    }

    /**
     * Applies the same search rules to a bubble plus an optional extra view and date view,
     * skipping whichever of those is null.
     */
    fun setAlpha(
        zangiMessage: ZangiMessage,
        bubble: View,
        view: View?,
        date: View?
    ) {
        if (searchBy == SearchBy.DATE) {
            setViewAlpha(bubble, 1f)
            if (view != null){
                setViewAlpha(view, 1f)
            }
            if (date != null){
                setViewAlpha(date, 1f)
            }
            return
        }

        if (currentSearchedMessageId == -1L) {
            setViewAlpha(bubble, 1f)
            if (view != null){
                setViewAlpha(view, 1f)
            }
            if (date != null){
                setViewAlpha(date, 1f)
            }
            delegate?.showTransparentLayer(false)
        } else {
            if (currentSearchedMessageId == zangiMessage.id) {
                setViewAlpha(bubble, 1f)
                if (view != null){
                    setViewAlpha(view, 1f)
                }
                if (date != null){
                    setViewAlpha(date, 1f)
                }
            } else {
                setViewAlpha(bubble, 0.4f)
                if (view != null){
                    setViewAlpha(view, 0.4f)
                }
                if (date != null){
                    setViewAlpha(date, 0.4f)
                }
            }
            delegate?.showTransparentLayer(true)
        }
    }

    private fun setViewAlpha(view: View, alpha: Float) {
        view.alpha = alpha
    }

    /**
     * Fetched from the Engine singleton on every access.
     */
    companion object {
        val recordService: IMediaRecordAndPlayService
            get() = Engine.getInstance().recordService
    }
}
