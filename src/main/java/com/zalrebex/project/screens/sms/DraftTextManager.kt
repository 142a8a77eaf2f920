/*
 * Loads and saves a conversation's unsent draft as one string: the typed text, optionally followed
 * by tagPrefix and the group member tag ranges. Saving appends the ranges from the conversation's
 * tag controller. Loading splits them off, builds a spannable with emoji and HTML images, and can
 * recolour the tags.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils

object DraftTextManager {

    // Separates the draft text from the stored group member tag ranges
    private val tagPrefix: String = "\n\n\\tg"

    /**
     * One-shot pending draft: the next load moves it onto the conversation and resets it, so later
     * loads read the stored draft.
     */
    var incompleteText = ""


    private fun getConversationText(conversation: Conversation): String {
        val text: String
        if (incompleteText != "") {
            text = incompleteText
            // Storing it lets getGroupMembersTagsString read the same text later in this load.
            conversation.incompleteText = text
            incompleteText = ""
        } else {
            text = getDraftText(conversation) ?: ""

        }
        return text

    }

    /**
     * Returns the stored draft without its tag section, or null when none is stored. Example:
     * stored "hi" + tagPrefix + "R" is split on tagPrefix + "R" into ["hi", ""], giving "hi". Text
     * without tagPrefix is returned whole.
     */
    private fun getDraftText(conversation: Conversation): String? {
        var text = conversation.incompleteText
        if (text != null) {
            var splitedArray: List<String>? = null
            val typingSymbols = "$tagPrefix${getGroupMembersTagsString(conversation)}"
            if (text.contains(tagPrefix))
                conversation.incompleteText?.split(typingSymbols)?.let {
                    splitedArray = it
                }
            if (splitedArray != null && splitedArray!!.isNotEmpty()) {
                text = splitedArray!![0]
            }
        }
        return text
    }


    /**
     * Returns the text after the first tagPrefix, up to any second one, or an empty string when
     * the stored text is null or has no tagPrefix.
     */
    private fun getGroupMembersTagsString(conversation: Conversation): String {
        var groupMembersTagsString = ""
        var splitedArray: List<String>? = null

        conversation.incompleteText?.split(tagPrefix)?.let {
            splitedArray = it
        }
        if (splitedArray != null && splitedArray!!.size > 1) {
            groupMembersTagsString = splitedArray!![1]
        }
        return groupMembersTagsString
    }

    /**
     * Builds the editable for the input field. It is empty for a null conversation, a null context
     * or an empty jid, and each call consumes incompleteText.
     */
    fun getIncompleteText(
        conversation: Conversation?, context: Context?, fmi: Paint.FontMetricsInt?,
        isTextSpan: Boolean = false
    ): Editable {
        var editable: Editable = SpannableStringBuilder()
        if (null == conversation || conversation.conversationJid == "" || context == null) {
            return editable
        }
        val conversationText = getConversationText(conversation)
        editable = if (SmileGetterItem.parseEmojisResult(conversationText, editable, context.resources) || conversationText === "") editable else SpannableStringBuilder(
            conversationText
        )
        val txt = Html.fromHtml(
            editable.toString(), SmileGetterItem(context.resources, false), null
        )
        UIUtils.setCentredSpan(editable.length, txt)

        // Without font metrics, the HTML-parsed txt is not used and the editable from the step
        // above is returned.
        if (txt.isNotEmpty() && fmi != null) {
            Emoji.replaceEmoji(txt, fmi, ProjectUtils.dpToPx(18), false)
            editable = SpannableStringBuilder(txt)
        }
        if (isTextSpan) {
            setGroupMembersTagsIfNedded(conversation, editable)
        }
        return editable

    }

    /**
     * Rebuilds the controller's tag models from the stored tag string, and colours the tags only
     * if at least one model exists. With no controller mapped for the conversation, nothing
     * happens.
     */
    private fun setGroupMembersTagsIfNedded(conversation: Conversation, editable: Editable) {
        GroupMemberTagChooseViewController.map[conversation]?.tagModelsArray =
            GroupMemberTagChooseViewController.map[conversation]?.getGroupMembersTagModels(
                getGroupMembersTagsString(conversation)
            ) ?: ArrayList()
        if (null != GroupMemberTagChooseViewController.map[conversation] && GroupMemberTagChooseViewController.map[conversation]!!.tagModelsArray.size > 0) {
            GroupMemberTagChooseViewController.map[conversation]?.setTagsColors(
                editable
            )
        }
    }

    fun saveIncompleteAndDraftText(text: CharSequence?, conversation: Conversation?, presenter: IConversationPresenter?) {
        // Nothing is saved when any argument is null or the jid is empty.
        if (text == null || conversation == null || conversation.conversationJid == "" || presenter == null) {
            return
        }
        var stringText = text.toString()
        if (stringText != "") {
            // Tagged text is stored as text + tagPrefix + tag ranges, the format that getDraftText
            // and getGroupMembersTagsString split apart. Empty text is saved without tags.
            if ((GroupMemberTagChooseViewController.map[conversation]?.tagModelsArray?.size ?: 0) > 0) {
                stringText = "$stringText$tagPrefix${GroupMemberTagChooseViewController.map[conversation]?.getTagRanges()}"
            }
        }
        presenter.saveIncompleteAndDraftText(conversation, stringText)
    }

}
