/*
 * Drives an @-mention picker for a group chat text field. It reads the text before the cursor,
 * opens a picker view inside its own content view when that text ends in an @-tag, and on a member
 * choice swaps the typed tag for "@Name " and records a tag model. Tag models in tagModelsArray
 * hold a location and length in the text; they are shifted when the text length changes, coloured
 * with ForegroundColorSpan, and turned into JSON under "tags" or read back from it.
 * configureGroupMemberTagChooseViewController must run first, because most methods force-unwrap
 * the host ViewGroup, text field or conversation it stores.
 */
package com.zalrebex.project.bottomPanel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.ZRange
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.screens.GroupMemberTagChooseViewControllerDelegate
import com.zalrebex.project.screens.widget.PasteEditText
import java.lang.ref.WeakReference

/**
 * The three constructor Ints go through ContextCompat.getColor, so they must be colour resource
 * ids: bgColor paints the content view, recyclerBgColor the picker list, and recyclerItemTextColor
 * the picker text and the plain colour laid over untagged text.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
class GroupMemberTagChooseViewController(
    private val bgColor: Int,
    private val recyclerBgColor: Int,
    private val recyclerItemTextColor: Int
) : GroupMemberTagChooseViewDelegate {

    companion object {

        /**
         * Lives in the companion, so one map is shared by every instance.
         */
        val map: MutableMap<ObjectType, GroupMemberTagChooseViewController> = mutableMapOf()
    }

    /**
     * Held weakly, so the controller does not keep the host alive; callers that use get()!! throw
     * once it is cleared or before configuration.
     */
    private var viewController: WeakReference<ViewGroup>? = null

    private var conversation: Conversation? = null

    private var picker: GroupMemberTagChooseView? = null

    private var textView: PasteEditText? = null

    private var contentView: ZView? = null

    private var _frame = CGRect()

    /**
     * Setting the frame only grows the content view: with a content height of 200, a new height of
     * 300 raises it to 300, while 150 leaves it at 200. Every assignment then replays the open
     * slide.
     */
    public var frame: CGRect
        get() = _frame
        set(newValue) {
            this._frame = newValue
            val heightFromNewValue = newValue.height
            val heightFromCurrentContentView = this.contentView?.getFrame()?.height?:0f
            if (heightFromNewValue > heightFromCurrentContentView) {
                this.contentView?.getFrame()?.size?.height = newValue.height
            }
            openPickerAnimation()
        }
    /**
     * Reports hidden when no content view exists yet.
     */
    val isHidden: Boolean
        get() {
            return this.contentView?.isHidden ?: true
        }

    /**
     * Assigning a non-empty list recolours the current text at once; assigning an empty list
     * leaves any existing spans in place.
     */
    var tagModelsArray: ArrayList<GroupMemberTagModel> = arrayListOf()
    set(value) {
        field = value
        if (tagModelsArray.size > 0) {
            setTagsColors(this.textView?.getText())
        }
    }

    /**
     * Milliseconds, shared by the open and close slides.
     */
    private var openAndCloseAnimationDuration: Long = 170

    /**
     * True from the start of an open or close slide until that slide's end callback.
     */
    private var isInAnimation: Boolean = false

    var delegate: WeakReference<GroupMemberTagChooseViewControllerDelegate>? = null

    /**
     * If an existing tag's range contains the new tag's start, the first such tag is overwritten
     * in place; otherwise the new tag is appended. This keeps a re-selection over an old tag from
     * adding a duplicate.
     */
    private fun addTagModel(fullNumber: String, displayName: String, range: ZRange) {
        val model = GroupMemberTagModel(fullNumber, displayName, range)
        val currentModel: GroupMemberTagModel? = this.tagModelsArray.find { item -> item.getRange().contains(model.getRange().getLowerBound()) }
        if (currentModel != null) {
            val currentModelIndex = this.tagModelsArray.indexOf(currentModel)
            this.tagModelsArray[currentModelIndex] = model
        } else {
            this.tagModelsArray.add(model)
        }
    }

    private fun changeCursorPosition(integer: Int?) {
        // A null position puts the cursor at 0.
        val cur = integer?:0
        Selection.setSelection(this.textView?.getText(), cur, cur)
    }

    /**
     * Only location moves and length is kept; tags that start before pos are not adjusted.
     */
    private fun changeTagsRangsLocationsIfNedded(stringLengthDiff: Int, pos: Int) {
        this.tagModelsArray.forEach { model ->
            val range = model.getRange()
            // Tags starting at or after pos are shifted. With pos 5 and diff +3, a tag at 10
            // moves to 13, and one at 5 moves to 8.
            if (range.getLowerBound() >= pos) {
                model.location = range.location + stringLengthDiff
            }
        }
    }

    /**
     * Cancels both the view-property animator and any legacy view Animation, so no running slide
     * keeps moving the view.
     */
    private fun clearAnimation() {
        this@GroupMemberTagChooseViewController.contentView?.clearAnimation()
        this@GroupMemberTagChooseViewController.contentView?.animate()?.cancel()
        this@GroupMemberTagChooseViewController.contentView?.getAnimation()?.cancel()
    }

    /**
     * The picker is discarded, so the next open builds a fresh one through
     * createGroupMemberPicker; the content view is kept and only hidden.
     */
    private fun closeFinish() {
        val picker = picker
        if (picker != null) {
            picker.removeFromSuperview()
            this.picker = null
        }
        contentView?.isHidden = true
    }

    /**
     * Slides the view back to translationY 0. closeFinish runs only in the end callback, so the
     * picker stays on screen for the whole 170 ms.
     */
    private fun closePickerAnimation() {
        val contentView = this.contentView?:return
        this.isInAnimation = true
        val animator = contentView.animate()
        animator.setDuration(this@GroupMemberTagChooseViewController.openAndCloseAnimationDuration)
        animator.translationY(0F)
        animator.start()
        animator.setListener( object: AnimatorListenerAdapter() {

                override fun onAnimationEnd(animator: Animator) {
                    super.onAnimationEnd(animator)
                    this@GroupMemberTagChooseViewController.isInAnimation = false
                    this@GroupMemberTagChooseViewController.closeFinish()

                }
            })
    }

    /**
     * Replaces any earlier content view. The new one starts hidden, takes its minimum height from
     * the reply_view_height dimension (0 if there is no context), and throws if the host is gone.
     */
    private fun createContentView() {
        this.contentView?.removeFromSuperview()
        val view = ZView(this.viewController?.get()!!.context)
        this.contentView = view
        this.contentView?.isHidden = true
        this.contentView?.setMinimumHeight(this.viewController?.get()?.getContext()?.getResources()?.getDimensionPixelOffset(com.zalrebex.project.R.dimen.reply_view_height)?:0)

        this.contentView?.setBackgroundColor(ContextCompat.getColor(viewController?.get()!!.getContext(), this.bgColor))
        viewController?.get()?.let {
            it.addView(this.contentView!!)
        }
    }

    /**
     * Builds the picker once per open, sized to the content view's bounds at that moment. It needs
     * conversation set and registers itself weakly as the picker's delegate, so selections and
     * data changes come back to didSelect and dataSourceChanged.
     */
    private fun createGroupMemberPicker() {
        if (this.picker == null) {
            contentView?.let {
                val context: Context = it.getContext()
                val bounds: CGRect = it.getBounds()
                val conv: Conversation = this.conversation!!
                picker = GroupMemberTagChooseView(context, bounds, conv, ContextCompat.getColor(contentView!!.context, recyclerItemTextColor))
                picker?.delegate = WeakReference(this)
                val color = recyclerBgColor
                picker?.recyclerView?.setBackgroundColor(ContextCompat.getColor(contentView!!.context, color))
                contentView?.addView(picker!!)
            }
        }
    }

    private fun deleteAttributedTextTagIfNeeded() {
        val stringFromStartToCursor = this.textView?.getText()?.let {
            (getCursorPosition() + 1).let {
                val length = this.textView?.getText()!!.length
                if (it >= length) {
                    return@deleteAttributedTextTagIfNeeded
                }
                SpannableStringBuilder(this.textView?.getText()!!.subSequence(0, it))
            }
        }?.toString() ?: ""
        if (!stringFromStartToCursor.endsWith("@")) {
            return
        }
        val cursorPosition = getCursorPosition() + 1
        val length = this.textView?.getText()!!.length
        if (cursorPosition >= length) {
            return
        }
        deleteTafByCursorPosition(cursorPosition)
    }

    /**
     * Removes at most one tag, the first whose window (location, location + length + 1] holds the
     * position. For location 3 and length 5 that is positions 4 to 9; the +1 catches a cursor just
     * after the tag.
     */
    private fun deleteTafByCursorPosition(position: Int) {
        for (i in tagModelsArray.indices) {
            val item = tagModelsArray[i]
            if (item.location < position && (item.location + item.length) + 1 >= position) {
                // Returning right after removeAt keeps the loop from running on with shifted
                // indices.
                tagModelsArray.removeAt(i);
                val range = ZRange(0, this.textView?.getText()!!.length)
                val setUpSpans = this.textView?.getText()!!.getSpans(range.startIndex, range.endIndex, ForegroundColorSpan::class.java)
                for (ind in setUpSpans.indices) {
                    val setUpSpan = setUpSpans[ind]
                    val start = this.textView?.getText()!!.getSpanStart(setUpSpan)
                    val end = this.textView?.getText()!!.getSpanEnd(setUpSpan)
                    val rg = ZRange(start, end)
                    // A plain-coloured span is laid over the first coloured span in the same
                    // window. setTextKeepState then installs the copy while keeping the selection.
                    if (rg.location < position && rg.location + rg.length + 1 >= position) {
                        val builder: SpannableStringBuilder = SpannableStringBuilder(this.textView?.getText())
                        val cs = contentView!!.context
                        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(cs, recyclerItemTextColor)), rg.startIndex, rg.endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        this.textView?.setTextKeepState(builder)
                        return
                    }
                }
                return
            }
        }
    }

    private fun deleteTagFromTextByCursorPosition() {
        // Uses the cursor itself, unlike deleteAttributedTextTagIfNeeded, which looks one
        // character ahead.
        deleteTafByCursorPosition(getCursorPosition())
    }

    private fun detectTagInTextFromTyping(text: String) {
        val textWithoutTrailingSpace = if (text.endsWith(" ")) text.dropLast(1) else text
        val tgName = getTagName(textWithoutTrailingSpace)
        if (tgName == "") {
            return
        }
        val members = this.picker?.serarchGroupMemebers(tgName)?: arrayListOf()
        if (members.size != 1) {
            return
        }
        this.picker?.selectMember(members[0])
    }

    /**
     * Returns a new spannable copy of the text up to the cursor, so edits to it leave the field
     * alone.
     */
    private fun getAttributedTextByCutFromCursor(): Editable? {
        return this.textView?.getText()?.let {
            val location = getCursorPosition()
            this.textView?.getText()!!.subSequence(0, location).let {
                SpannableStringBuilder(it)
            }
        }
    }

    private fun getCursorPosition(): Int {
        // Uses the selection end and throws if no text field is configured.
        return this.textView?.getSelectionEnd()!!
    }

    // Returns the tag being typed: the text from the last '@' when it holds a known last name,
    // otherwise the last word if it starts with '@', otherwise "".
    private fun getTagName(text: String): String {
        // Traces: "hi @Ann Lee" gives "@Ann Lee" if the picker reports a last name; "hi @An" gives
        // "@An"; "hi Ann" gives "".
        val stringComp = text.split(" ")
        if (stringComp.isEmpty()) {
            return ""
        }

        val tagNameWithoutSurnameOrInCenter = stringComp.last()

        if (text.contains("@")) {
            var stringFromAtSymbol = ""
            for (i in text.indices.reversed()) {
                if (text[i] == '@') {
                    stringFromAtSymbol = text.substring(i, text.length)
                    break
                }
            }
            if (stringFromAtSymbol.contains(" ")) {
                // With no picker, text after '@' that contains a space is accepted as a name.
                if (this.picker?.hasLastName(stringFromAtSymbol) ?: true) {
                    return stringFromAtSymbol
                }
            }
        }


        if (tagNameWithoutSurnameOrInCenter.startsWith("@")) {
            return tagNameWithoutSurnameOrInCenter
        }

        return ""
    }

    private fun isTextEmpty(): Boolean {
        return this.textView?.text.toString() == ""
    }

    private fun makeStringWithTagName(member: ChatMember, displayName: String, prevString: String): Editable? {
        var search = prevString
        if (prevString.contains("@")) {
            search = prevString.replace("@", "")
        }
        val attrString = getAttributedTextByCutFromCursor()?:return null
        val endsWithSpace = attrString.toString().endsWith(" ")
        val spacecorr = if (endsWithSpace) 1 else 0
        val keyRanges = ZRange(((attrString.length - search.length - 1) - spacecorr).toLong(), (search.length + 1 + spacecorr).toLong())
        attrString.replace(keyRanges.startIndex, keyRanges.endIndex, "@" + displayName + " ")

        val attrSuccessReplaceringRanges =
            ZRange((attrString.length - displayName.length - 2).toLong(), (displayName.length + 1).toLong())
        val num = member.memberJid ?: ""
        // A null memberJid is stored as "". The display name is stored with a leading space and
        // '@'.
        addTagModel(num, " " + "@" + displayName, attrSuccessReplaceringRanges)
        return attrString
    }

    /**
     * Slides the content view up by the frame height; it is started from the frame setter, not
     * from openGroupMemberPicker.
     */
    private fun openPickerAnimation() {
        val contentView = this.contentView?:return
        this.isInAnimation = true
        val animator = contentView.animate()
        animator.setDuration(this@GroupMemberTagChooseViewController.openAndCloseAnimationDuration)
        animator.translationY(-this@GroupMemberTagChooseViewController._frame.height)
        animator.setListener( object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                super.onAnimationEnd(animator)
                this@GroupMemberTagChooseViewController.isInAnimation = false
            }
        })
        animator.start()
    }

    /**
     * Paints each tag that fits inside the text in the plain item colour; tags whose end lies past
     * the text length are skipped.
     */
    private fun removeTagsColors(editable: Editable) {
        tagModelsArray.forEach { model ->
            if (editable.length >= model.getRange().getUpperBound()) {
                editable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(contentView!!.context, recyclerItemTextColor)),
                    model.getRange().startIndex,
                    model.getRange().endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    private fun setAttributedStringAfterMemberSelecting(member: ChatMember, displayName: String) {
        var tagString = getAttributedTextByCutFromCursor().toString()
        if (tagString.endsWith(" ")) {
            tagString = tagString.dropLast(1)
        }
        var tagName = getTagName(tagString)
        if (tagName == "") {
            // If no tag is found, one more character is dropped and the lookup is retried.
            tagName = getTagName(tagString.dropLast(1))
        }
        val editable: Editable = SpannableStringBuilder(this.textView?.getText()!!)
        val cursorPosition: Int = this.getCursorPosition()
        removeTagsColors(editable)
        var repRanges = ZRange(0L, cursorPosition.toLong())
        editable.replace(repRanges.startIndex, repRanges.endIndex, makeStringWithTagName(member, displayName, tagName))

        val stringLengthDiff = editable.length - this.textView?.getText()!!.length
        this.changeTagsRangsLocationsIfNedded(stringLengthDiff, cursorPosition)

        updateTagsColor(editable)
        // The flag is raised on the field just before setText replaces its content.
        this.textView?.notFireTextChanged = true
        this.textView?.setText(editable)

        val stringLength = this.textView?.getText()?.length
        // The cursor goes to the end of the whole text, not to the end of the inserted tag.
        this.changeCursorPosition(stringLength)
    }

    private fun setContentViewFrame(frame: CGRect) {
        // The content view is as tall as the screen, while the picker gets only the given frame
        // height. Assigning frame also replays the open slide.
        contentView?.setFrame(CGRect(frame.minX, frame.minY, frame.size.width, Engine.getInstance().getConfigurationService().getScreenHeight(0).toFloat()))
        this.frame = frame

        picker?.setFrame(CGRect(0f, 0f, frame.size.width, frame.size.height))
    }

    /**
     * Does nothing when there is no content view or it is already hidden.
     */
    fun closeGroupMemberPicker() {
        this.contentView?.let {
            if (it.isHidden) {
                return@closeGroupMemberPicker
            }
            closePickerAnimation()
        }
    }

    /**
     * Must run before any other call; each call replaces the content view.
     */
    fun configureGroupMemberTagChooseViewController(controller: ViewGroup, conversation: Conversation, textView: PasteEditText, delegate: GroupMemberTagChooseViewControllerDelegate) {
        this.viewController = WeakReference(controller)
        this.conversation = conversation
        this.textView = textView
        this.delegate = WeakReference(delegate)
        createContentView()
    }

    /**
     * Opens the picker and searches when the text before the cursor ends in a tag; it never closes
     * the picker itself.
     */
    fun cursorIsMoved() {
        val tagString = getAttributedTextByCutFromCursor().toString()
        val tagName = getTagName(tagString)
        if (tagName == "") {
            return
        }

        openGroupMemberPicker()
        this.picker?.search(tagName)
    }

    /**
     * The count is 0 while the content view is hidden, so this only closes a visible picker with
     * no matches; it never opens a hidden one. The delegate is told either way.
     */
    override fun dataSourceChanged() {
        if (groupMembersTagDataSourceCount() == 0) {
            closeGroupMemberPicker()
        } else {
            openGroupMemberPicker()
        }
        (delegate?.get())?.groupMembersTagChooseViewDataSourceChanged()
    }

    /**
     * Empty text is ignored. Otherwise the delegate gets the rewritten text before the picker
     * closes.
     */
    override fun didSelect(member: ChatMember, name: String) {
        if (this.textView?.getText() == null) {
            return
        }
        if (this.textView?.getText().toString() == "") {
            return
        }
        setAttributedStringAfterMemberSelecting(member, name)
        (delegate?.get())?.didPickMemberForTag(this.textView?.getText()!!)
        closeGroupMemberPicker()
    }

    fun getGroupMembersTagModels(stringJson: String): ArrayList<GroupMemberTagModel> {
        // Unparsable JSON, a missing "tags" key or a value of the wrong type gives an empty list.
        val jsonData = Json.jsonObjectFromString(stringJson)?:HashMap()
        val tags = jsonData.get("tags") as? ArrayList<HashMap<String, Any?>>?: arrayListOf()
        return this.getGroupMembersTagsArray(tags)
    }

    /**
     * Missing or mistyped fields fall back to "" for strings and 0 for location and length.
     */
    fun getGroupMembersTagsArray(jsonData: ArrayList<HashMap<String, Any?>>): ArrayList<GroupMemberTagModel> {
        val result: ArrayList<GroupMemberTagModel> = arrayListOf()
        jsonData.forEach { item ->
            val fullNumber = item.get("fullNumber") as? String?: ""
            val displayName = item.get("displayName") as? String?: ""
            val location = item.get("location") as? Int?: 0
            val length = item.get("length") as? Int?: 0
            val tagModel = GroupMemberTagModel(fullNumber, displayName, location, length)
            result.add(tagModel)
        }
        return result
    }

    /**
     * Returns "" when there are no tags. Otherwise it writes {"tags": [...]} with the same four
     * keys that getGroupMembersTagsArray reads. A null result from Json also becomes "".
     */
    fun getTagRanges(): String {
        if (this.tagModelsArray.size == 0) {
            return ""
        }

        val resultArray = ArrayList<HashMap<String, Any?>>()
        this.tagModelsArray.forEach { model ->
            val item = HashMap<String, Any?>()
            item["fullNumber"] = model.fullNumber
            item["displayName"] = model.displayName
            item["location"] = model.location
            item["length"] = model.length
            resultArray.add(item)
        }

        val dict: HashMap<String, Any> = HashMap<String, Any>()
        dict.put("tags", resultArray);

        val resultString: String? = Json.jsonString(dict)

        val result = resultString ?: ""
        return result
    }

    fun groupMembersTagDataSourceCount(): Int {
        // Returns 0 when there is no content view or it is hidden, even if the picker still holds
        // members.
        if (this.contentView?.isHidden != false) {
            return 0
        }
        return this.picker?.tagMembersCount()?:0
    }

    /**
     * Edge coordinates become origin and size: (0, 100, 720, 400) gives x 0, y 100, width 720 and
     * height 300.
     */
    fun layout(left: Int, top: Int, right: Int, bottom: Int) {
        var mFrame = this.contentView?.getFrame() ?: CGRect.RectZero
        mFrame.origin.x = left.toFloat()
        mFrame.origin.y = top.toFloat()
        mFrame.size.width = (right - left).toFloat()
        mFrame.size.height = (bottom - top).toFloat()
        this.setContentViewFrame(mFrame)
    }

    /**
     * Only unhides and builds the picker; the slide comes from the next frame assignment.
     */
    fun openGroupMemberPicker() {
        contentView?.let {
            if (!it.isHidden) {
                return@openGroupMemberPicker
            }
            this.contentView?.isHidden = false
            createGroupMemberPicker()
        }
    }

    /**
     * Drops the views, conversation, host and tags; the text field and delegate references are
     * kept.
     */
    fun ressetController() {
        this.closeFinish()
        this.contentView?.removeFromSuperview()
        this.picker?.removeFromSuperview()
        this.picker = null
        this.contentView = null
        this.conversation = null
        this.viewController = null
        this.tagModelsArray = arrayListOf()
    }

    /**
     * Paints each tag that fits inside the text in the tag colour. Unlike setTagsColors, it does
     * not return early on empty text.
     */
    fun updateTagsColor(attrStr: Editable) {
        tagModelsArray.forEach { model ->
            if (attrStr.length >= model.getRange().getUpperBound()) {
                attrStr.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            viewController?.get()!!.getContext(),
                            R.color.group_taged_text_color
                        )
                    ),
                    model.getRange().startIndex,
                    model.getRange().endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
    }

    /**
     * Null or empty text is skipped. Each tag ending within the text is painted in
     * group_taged_text_color.
     */
    fun setTagsColors(attrStr: Editable?) {
        if (attrStr == null) {
            return
        }

        if (attrStr.length == 0) {
            return
        }
        tagModelsArray.forEach { model ->
            if (model.getRange().getUpperBound() <= attrStr.length) {
                attrStr.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            viewController?.get()!!.getContext(),
                            R.color.group_taged_text_color
                        )
                    ),
                    model.getRange().startIndex,
                    model.getRange().endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * Empty text or no conversation closes the picker and clears all tags. If a tag is being
     * typed, the picker opens and searches, and the tag at the cursor is removed unless the tag is
     * a bare "@" with matches. Otherwise the code tries auto-selection after a space, checks for
     * an '@' at the cursor, and closes the picker.
     */
    fun textChanged() {
        if (isTextEmpty() || this.conversation == null) {
            closeGroupMemberPicker()
            this.tagModelsArray = arrayListOf()
            return
        }

        val textBeforeCursor = getAttributedTextByCutFromCursor().toString()
        val tagName = getTagName(textBeforeCursor)
        val tagNameExists = tagName != ""
        if (tagNameExists) {
            openGroupMemberPicker()
            val havePickerCorespondingMember = this.picker?.search(tagName)?: false
            if (!(tagName == "@" && havePickerCorespondingMember)) {
                deleteTagFromTextByCursorPosition()
            }
        } else {
            if (textBeforeCursor.endsWith(" ")) {
                detectTagInTextFromTyping(textBeforeCursor)
            }
            if (textBeforeCursor != "") {
                deleteAttributedTextTagIfNeeded()
            }
            closeGroupMemberPicker()
        }
    }
}
