/*
 * Builds the body of a list-style alert dialog in code, choosing one of six layouts from
 * FOR_WHICH_DIALOG_ENUM when the object is constructed. The init block first fills mTextList with
 * localized labels from getDialogListFromEnum. One create method then turns those labels into rows
 * inside mMainLayout, which stays publicly readable afterwards. Most rows report a tap by passing
 * their label text to DialogListItemClickDelegate.dialogItemClick(String). In the cache dialog,
 * the ConversationSize passed as data supplies a size for each media type and choosedList tracks
 * the ticked types. The positive button handed in through setPositiveButton shows the sum of the
 * ticked sizes, recomputed on every checkbox tap.
 */
package com.zalrebex.project.utils

import android.os.Build
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.safeMarginEnd

/**
 * _data is kept as data and is read only when it is a ConversationSize. Any other value yields a
 * clear size of zero and an empty size list.
 */
class AlertObject(_context: Context, _data: Any, _delegate: DialogListItemClickDelegate, _alertEnum: FOR_WHICH_DIALOG_ENUM) {
    private var mNegativeButton: Button? = null
    /**
     * Set only through setPositiveButton. While it stays null, cache checkbox taps change neither
     * choosedList nor any button text.
     */
    private var mPositiveButton: Button? = null
    /**
     * Assigned once in init. setPositiveButton branches on it to decide whether to relabel the
     * button.
     */
    private val mAlertEnum: FOR_WHICH_DIALOG_ENUM
    private var mContext: Context
    var mTextList: List<String>? = null
    var mDelegate: DialogListItemClickDelegate? = null
    /**
     * checkBoxView and casheSize point at the checkbox and size label of the row currently being
     * built. createText reads their ids, so both must be set by createCheckBox and
     * createCasheSizeText before it runs for the same row.
     */
    private lateinit var checkBoxView: AppCompatCheckBox
    private lateinit var casheSize: TextView
    private lateinit var relativeLayout: RelativeLayout
    /**
     * Readable size strings in the order photos, videos, voice, files, matched by index to the
     * cache rows.
     */
    var mSizesList: List<String>? = null

    private var frame: FrameLayout? = null
    /**
     * Labels of the ticked media types. It starts with all four in createVerticalListFromCheckBoxs
     * and stays null for every other dialog.
     */
    var choosedList: ArrayList<String>? = null

    var data: Any? = null


    fun setNegativeButton(negativeButton: Button) {
        mNegativeButton = negativeButton
    }

    /**
     * Only the cache dialog relabels the button. All four types start ticked, so the first label
     * carries the whole media size: photos 2 MB, videos 5 MB, voice 1 MB and files 0 give 8 MB,
     * formatted by fileSizeToReadableStr.
     */
    fun setPositiveButton(positiveButton: Button) {
        mPositiveButton = positiveButton
        when (mAlertEnum) {
            FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE -> {
                positiveButton.setText(mContext.getString(R.string.clear_cache).uppercase() + " (" + ZangiEngineUtils.fileSizeToReadableStr(getClearSizeByChooseList()) + ")")
            }
            else -> {
            }
        }
    }

    /**
     * Declared above init, so its null initializer runs before init fills it. Kotlin runs
     * initializers in textual order, so placed below init this line would wipe the built view.
     */
    var mMainLayout: LinearLayout? = null

    /**
     * Each label becomes a 50dp row that passes its own text to the delegate on tap. Unlike the
     * storage-time list, this list does not dismiss the dialog.
     */
    private fun createDeleteMessageView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        mMainLayout!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in mTextList!!) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(50))
            val mText = TextView(context)
            mText.setPadding(getDp(25), mText.paddingTop, mText.paddingRight, mText.paddingBottom)
            mText.layoutParams = params
            mText.setGravity(Gravity.CENTER_VERTICAL)
            mText.setMaxLines(1)
            mText.textSize = 16f
            mText.setTextColor(ContextCompat.getColor(context,R.color.primary_text_color_in_settings_page))
            mText.setText(item)
            @Suppress("DEPRECATION")
            mText.typeface = Typeface.SANS_SERIF
            mText.setOnClickListener { mDelegate?.dialogItemClick(mText.text.toString()) }

            mMainLayout!!.addView(mText)
        }
    }

    /**
     * Rows are 60dp, bold, in the app blue and aligned to the end, so they look like buttons. A
     * tap passes the uppercased label from getDialogListFromEnum to the delegate.
     */
    private fun createDeleteUserHistoryView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        mMainLayout!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in mTextList!!) {
            val mText = TextView(context)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(60))
            mText.layoutParams = params
            mText.setPadding(getDp(25), 0, getDp(16), 0)
            mText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            mText.setTextColor(ContextCompat.getColor(MainApplication.mainContext,R.color.app_main_blue_color))
            mText.setText(item)
            mText.typeface = Typeface.DEFAULT_BOLD
            mText.setOnClickListener { mDelegate?.dialogItemClick(mText.text.toString()) }

            mMainLayout!!.addView(mText)
        }
    }

    /**
     * mContext, data and mTextList must be set before the when, because the create methods read
     * them. The when covers all six enum values, so every dialog type gets a layout.
     */
    init {
        mContext = _context

        mAlertEnum = _alertEnum
        data = _data
        mTextList = getDialogListFromEnum(_context, _alertEnum)
        mDelegate = _delegate
        when (_alertEnum) {
            FOR_WHICH_DIALOG_ENUM.DATA_STORAGE_TIME -> createVerticalListFromCheck(_context)
            FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE -> {
                // The sizes must exist before the rows are built, because createCasheSizeText
                // reads mSizesList by row index. This dialog therefore needs a ConversationSize as
                // data.
                mSizesList = getSizesList()
                createVerticalListFromCheckBoxs(_context)
            }
            FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE -> createDeleteUserHistoryView(mContext)
            FOR_WHICH_DIALOG_ENUM.DELETE_MESSAGE -> createDeleteMessageView(mContext)
            // SAME_CONTACT gets no labels from getDialogListFromEnum, so this layout is built with
            // no rows.
            FOR_WHICH_DIALOG_ENUM.SAME_CONTACT -> createSaveMessageView(mContext)
            FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW -> createNotificationPreviewView(mContext)
        }
    }

    private fun createVerticalListFromCheck(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        mMainLayout!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // The stored keep-media duration falls back to FOREVER when none is saved. It is then
        // mapped to the label of the row that receives the check mark.
        val liveDuration = ZangiEngine.getInstance().configurationService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        var choosedItem = ""
        if (liveDuration == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            choosedItem = context.resources.getString(R.string.three_days)
        } else if (liveDuration == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            choosedItem = context.resources.getString(R.string.one_week)
        } else if (liveDuration == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            choosedItem = context.resources.getString(R.string.one_month)
        } else if (liveDuration == LiveDuration.KeepMediaEnums.FOREVER.value) {
            choosedItem = context.resources.getString(R.string.forever)
        }

        // Each row is its own RelativeLayout, so the check mark can align to the row's end while
        // the text stays at its start.
        for (item in mTextList!!) {
            val relativeLayout = RelativeLayout(context)
            relativeLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(50))
            val mText = TextView(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.setMarginStart(getDp(30))
            } else {
                params.leftMargin = getDp(30)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            mText.layoutParams = params
            mText.setGravity(Gravity.CENTER_VERTICAL)
            mText.setMaxLines(1)
            mText.textSize = 18f
            mText.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_black))
            mText.setText(item)
            @Suppress("DEPRECATION")
            mText.typeface = Typeface.SANS_SERIF
            // Reports the choice and then dismisses the current dialog, so a single tap both
            // selects and closes.
            mText.setOnClickListener {
                mDelegate?.dialogItemClick(mText.text.toString())
                AlertDialogUtils.dismissCurrentDialog()
            }

            relativeLayout.addView(mText)
            // The currently selected duration gets a check mark at the end of its row
            if (choosedItem == item) {
                val imageView = ImageView(context)
                // Shadows the text's params. This one sizes the 50dp check-mark image.
                val params = RelativeLayout.LayoutParams(getDp(50), getDp(50))
                params.safeMarginEnd = getDp(20)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                imageView.layoutParams = params
                imageView.setImageResource(R.drawable.roaming_set)
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                relativeLayout.addView(imageView)
            }
            mMainLayout!!.addView(relativeLayout)
        }
    }

    /**
     * Builds one row per media label, with index i pointing into mSizesList. The label order from
     * getDialogListFromEnum must therefore match the size order from getSizesList.
     */
    private fun createDialog() {
        mMainLayout = LinearLayout(mContext)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        mMainLayout!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDp(50))
        mMainLayout!!.layoutParams = params

        var i = 0
        for (item in mTextList!!) {
            // Each row gets a fresh RelativeLayout, so the view ids repeated in every row resolve
            // only against siblings inside that row.
            relativeLayout = RelativeLayout(mContext)
            val relativeLayoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            relativeLayout.layoutParams = relativeLayoutParams
            // The order of these calls matters. createCheckBox and createCasheSizeText set
            // checkBoxView and casheSize, which createText reads for its END_OF and START_OF
            // rules. Calling createText first would throw on an uninitialized lateinit property in
            // the first row.
            relativeLayout.addView(createCheckBox(item))
            relativeLayout.addView(createCasheSizeText(i))
            relativeLayout.addView(createText(item))
            mMainLayout!!.addView(relativeLayout)
            i++
        }
    }

    /**
     * Each label becomes a full-width, ripple-backed row built by createNotificationText.
     */
    private fun createNotificationPreviewView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        mMainLayout!!.layoutParams = params
        mMainLayout!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        for (item in mTextList!!) {
            mMainLayout!!.addView(createNotificationText(item))
        }
    }

    /**
     * Same row style as the delete-message list, but the 25dp inset comes from a start margin
     * instead of padding.
     */
    private fun createSaveMessageView(context: Context) {
        mMainLayout = LinearLayout(context)
        mMainLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mMainLayout!!.orientation = LinearLayout.VERTICAL
        mMainLayout!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in mTextList!!) {
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    getDp(50)
            )
            val mText = TextView(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.setMarginStart(getDp(25))
            } else {
                params.leftMargin = getDp(25)
            }
            mText.layoutParams = params
            mText.setGravity(Gravity.CENTER_VERTICAL)
            mText.setMaxLines(1)
            mText.textSize = 16f
            mText.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.primary_text_color_in_settings_page))
            mText.setText(item)
            @Suppress("DEPRECATION")
            mText.typeface = Typeface.SANS_SERIF
            mText.setOnClickListener { mDelegate?.dialogItemClick(mText.text.toString()) }
            mMainLayout!!.addView(mText)
        }
    }

    /**
     * Paddings come from dimension resources and fall back to 0 when resources is null. The click
     * handler passes the captured label rather than reading the view's text.
     */
    private fun createNotificationText(_itemStr: String): TextView {
        val mText = TextView(mContext)
        mText.id = R.id.dialog_data_storage_text_id
        val resources: Resources? = MainApplication.mainContext.resources
        val paddingLeft = resources?.getDimensionPixelOffset(R.dimen.alert_dialog_padding) ?: 0
        val paddingTop = resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        val paddingRight = resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text) ?: 0
        val paddingBottom = resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        mText.layoutParams = params
        mText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        mText.setOnClickListener { mDelegate?.dialogItemClick(_itemStr) }
        mText.isClickable = true
        mText.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        mText.gravity = Gravity.CENTER_VERTICAL
        mText.setMaxLines(1)
        mText.textSize = 16f
        mText.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.def_text_color))
        mText.text = _itemStr
        mText.typeface = Typeface.SANS_SERIF
        return mText
    }

    private fun createCheckBox(_checkBoxItemText: String): AppCompatCheckBox {
        // The checkbox is styled by wrapping the application context in a ContextThemeWrapper with
        // CheckBoxStyle.
        val checkBox = AppCompatCheckBox(ContextThemeWrapper(MainApplication.mainContext, R.style.CheckBoxStyle))
        checkBoxView = checkBox
        checkBox.id = R.id.dialog_check_box
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                getDp(50))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(getDp(18))
        } else {
            params.leftMargin = getDp(18)
        }
        checkBox.layoutParams = params
        // Starts ticked to match choosedList, which begins with all four labels.
        checkBox.isChecked = true
        // Toggling a media type updates the clear button with the size of the selected types
        checkBox.setOnClickListener {
            if (mPositiveButton != null) {
                // Toggles by label. Unticking videos when all four are ticked leaves photos, voice
                // and files, and the button total drops by the video size.
                if (choosedList!!.contains(_checkBoxItemText)) {
                    choosedList!!.remove(_checkBoxItemText)
                } else {
                    choosedList!!.add(_checkBoxItemText)
                }
                mPositiveButton!!.text = mContext.getString(R.string.clear_cache).uppercase() + " (" + ZangiEngineUtils.fileSizeToReadableStr(getClearSizeByChooseList()) + ")"
            }
        }
        return checkBox
    }

    /**
     * Placed 12dp after the checkbox and ending before the size label. Because it is limited to
     * one ellipsized line, a long label cannot run under the size.
     */
    private fun createText(_checkBoxItemText: String): TextView {
        val mText = TextView(mContext)
        mText.id = R.id.dialog_data_storage_text_id
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                getDp(50))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(getDp(12))
        } else {
            params.leftMargin = getDp(12)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, checkBoxView.id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, checkBoxView.id)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.START_OF, casheSize.id)
        } else {
            params.addRule(RelativeLayout.LEFT_OF, casheSize.id)
        }
        mText.layoutParams = params
        mText.setGravity(Gravity.CENTER_VERTICAL)
        mText.setMaxLines(1)
        mText.textSize = 15f
        mText.setEllipsize(TextUtils.TruncateAt.END)
        mText.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.primary_text_color_in_settings_page))
        mText.setText(_checkBoxItemText)
        @Suppress("DEPRECATION")
        mText.setTypeface(Typeface.SANS_SERIF)
        return mText
    }

    /**
     * Aligned to the row's end with a 21dp margin. Its text is the size string for row index i.
     */
    private fun createCasheSizeText(i: Int): TextView {
        casheSize = TextView(mContext)
        casheSize.id = R.id.dialog_data_storage_chashe_size_id
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                getDp(50))
        params.safeMarginEnd = getDp(21)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        casheSize.layoutParams = params
        casheSize.gravity = Gravity.CENTER_VERTICAL
        casheSize.setMaxLines(1)
        casheSize.textSize = 14f
        casheSize.setTextColor(mContext.resources.getColor(R.color.additional_text_color_in_settings_page))
        casheSize.text = mSizesList!![i]
        @Suppress("DEPRECATION")
        casheSize.typeface = Typeface.SANS_SERIF
        return casheSize
    }


    /**
     * These four labels must equal the CACHE_USAGE_MEDIA_TYPE labels from getDialogListFromEnum.
     * Checkbox toggling and getClearSizeByChooseList both compare entries by string.
     */
    private fun createVerticalListFromCheckBoxs(context: Context) {
        choosedList = ArrayList()
        choosedList!!.add(context.resources.getString(R.string.photos))
        choosedList!!.add(context.resources.getString(R.string.videos))
        choosedList!!.add(context.resources.getString(R.string.voice))
        choosedList!!.add(context.resources.getString(R.string.files))
        createDialog()

    }

    /**
     * Adds the size of each ticked type by comparing every entry of choosedList with the localized
     * labels. For example, photos 3000 plus voice 500 gives 3500. Returns 0 when data is null or
     * not a ConversationSize.
     */
    private fun getClearSizeByChooseList(): Long {
        var clearSize = 0L
        if (data != null) {
            if (data is ConversationSize) {
                val _data: ConversationSize = data as ConversationSize
                val photosSize = _data.imagesSize
                val videoSize = _data.videosSize
                val filesSize = _data.filesSize
                val voiceSize = _data.voiceSize
                for (item in choosedList!!) {
                    if (item == mContext.getString(R.string.photos)) {
                        clearSize += photosSize
                    } else if (item == mContext.getString(R.string.videos)) {
                        clearSize += videoSize
                    } else if (item == mContext.getString(R.string.files)) {
                        clearSize += filesSize
                    } else if (item == mContext.getString(R.string.voice)) {
                        clearSize += voiceSize
                    }
                }
            }
        }
        return clearSize
    }

    /**
     * The index order photos, videos, voice, files mirrors the row order, with voice placed before
     * files. For any other data the list comes back empty.
     */
    private fun getSizesList(): List<String> {
        val sizesList: MutableList<String> = ArrayList()
        if (data != null) {
            if (data is ConversationSize) {
                val _data: ConversationSize = data as ConversationSize
                val photosSize = _data.imagesSize
                val videoSize = _data.videosSize
                val filesSize = _data.filesSize
                val voiceSize = _data.voiceSize
                sizesList.add(0, ZangiEngineUtils.fileSizeToReadableStr(photosSize))
                sizesList.add(1, ZangiEngineUtils.fileSizeToReadableStr(videoSize))
                sizesList.add(2, ZangiEngineUtils.fileSizeToReadableStr(voiceSize))
                sizesList.add(3, ZangiEngineUtils.fileSizeToReadableStr(filesSize))
            }
        }
        return sizesList
    }

    /**
     * Every method has an empty default, so implementers override only what they use. This class
     * calls only dialogItemClick(String).
     */
    interface DialogListItemClickDelegate {
        fun dialogItemClick(_itemStr: String) {}
        fun choosedSelections(_strList: MutableList<String>) {}
        fun dialogItemClick(i :Int) {}
    }

    /**
     * The sign-out dialog's actions: what to delete with the history, signing out, and deleting
     * the chats.
     */
    interface DeleteUsersHistoryClickActions : DialogListItemClickDelegate {
        fun deleteUserHistory(isDeleteUserHistoryChecked: Boolean, isChat: Boolean, isRecord: Boolean, isContact: Boolean, isUserInformation: Boolean)
        fun signOut()
        fun deleteChat()
    }

    companion object {
        /**
         * Produces the row labels for each dialog type. SAME_CONTACT falls to the else branch and
         * gets an empty list.
         */
        private fun getDialogListFromEnum(
                context: Context,
                dialogEnum: FOR_WHICH_DIALOG_ENUM
        ): List<String> {
            val items: MutableList<String> = ArrayList()
            when (dialogEnum) {
                FOR_WHICH_DIALOG_ENUM.DATA_STORAGE_TIME -> {
                    items.add(0, context.getString(R.string.three_days))
                    items.add(1, context.getString(R.string.one_week))
                    items.add(2, context.getString(R.string.one_month))
                    items.add(3, context.getString(R.string.forever))
                }
                FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE -> {
                    items.add(0, context.getString(R.string.photos))
                    items.add(1, context.getString(R.string.videos))
                    items.add(2, context.getString(R.string.voice))
                    items.add(3, context.getString(R.string.files))
                }
                FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE -> {
                    // Uppercased so the rows read like buttons. The delegate receives these
                    // uppercased strings, not the raw resources.
                    items.add(0, context.getString(R.string.keep_history).uppercase())
                    items.add(1, context.getString(R.string.delete_history).uppercase())
                    items.add(2, context.getString(R.string.cancel).uppercase())
                }
                FOR_WHICH_DIALOG_ENUM.DELETE_MESSAGE -> {
                    items.add(0, context.getString(R.string.delete_for_me))
                    val currentConversation: Conversation? = ConversationManager.getCurrentConversation()
                    // In groups only the owner may delete a message for everyone
                    if (currentConversation?.zangiGroup != null) {
                        // When actualMembers is null, the option is still offered. Otherwise the
                        // member list must contain a ChatMember equal to one built from the
                        // current username with the OWNER role.
                        if (currentConversation.zangiGroup?.actualMembers == null || currentConversation.zangiGroup?.actualMembers!!.contains(ChatMember(SearchUtils.getUsername(), MemberRole.OWNER))) {
                            items.add(1, context.getString(R.string.delete_message_everywhere))
                        }
                    } else {
                        // Also reached when there is no current conversation, because the
                        // null-safe group check then evaluates to null.
                        items.add(1, context.getString(R.string.delete_message_everywhere))
                    }
                }
                FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW -> {
                    // The first row names the current default, read with true as the fallback. It
                    // is followed by explicit on and off choices.
                    if (BaseScreen.getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW", true)) {
                        items.add(0, context.getString(R.string.show_preview_default_on))
                    } else {
                        items.add(0, context.getString(R.string.show_preview_default_off))

                    }
                    items.add(1, context.getString(R.string.on))
                    items.add(2, context.getString(R.string.off))
                }
                else -> {
                }
            }
            return items
        }
    }

    /**
     * Each value selects both the labels in getDialogListFromEnum and the layout built in init.
     */
    enum class FOR_WHICH_DIALOG_ENUM {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT,
        NOTIFICATION_PREVIEW
    }

}
