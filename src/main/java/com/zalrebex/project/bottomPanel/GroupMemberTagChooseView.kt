/*
 * Shows the members of a group conversation in a vertical list so one can be picked for tagging,
 * and narrows that list as the user types. The adapter reads the same ArrayList that this view
 * holds in dataSource. setupDataSource and search replace that list and then give it back to the
 * adapter before notifying it. A tap in the adapter comes back through didSelectItem, which finds
 * the member in the list now shown and passes it with its display name to the weakly held
 * delegate. The delegate also gets dataSourceChanged after every search.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.getDp
import com.zalrebex.project.adapter.GroupTagMemberAdapter
import com.zalrebex.project.adapter.GroupTagMemberAdapterDelegate
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.AppUserManager
import java.lang.ref.WeakReference
import java.util.Locale

class GroupMemberTagChooseView(context: Context, frame: CGRect, private val conversation: Conversation, @ColorInt var itemTextColor: Int) : ZView(context), GroupTagMemberAdapterDelegate {

    lateinit var recyclerView: RecyclerView

    lateinit var adapter: GroupTagMemberAdapter

    /**
     * Held weakly, so this view does not keep its delegate alive; once the delegate is collected,
     * its callbacks are silently skipped.
     */
    var delegate: WeakReference<GroupMemberTagChooseViewDelegate>? = null

    private var dataSource: ArrayList<ChatMember> = ArrayList<ChatMember>()
    companion object {
        // Computed once from 47 dp when the companion object is first initialized.
        var groupMemberTagChooseViewCellHeight: Int = getDp(47)
    }

    init {
        createTableView()
        setupDataSource()
        // The adapter was built in createTableView with the empty initial list, and
        // setupDataSource then replaced dataSource, so this line points the adapter at the filled
        // list.
        adapter.list = dataSource
        setFrame(frame)
    }

    private fun createTableView() {
        recyclerView = RecyclerView(context).apply {
            val itemAdapter = GroupTagMemberAdapter(context, dataSource, itemTextColor)
            itemAdapter.delegate = WeakReference(this@GroupMemberTagChooseView)
            adapter = itemAdapter
            this@GroupMemberTagChooseView.adapter = itemAdapter
            layoutManager = LinearLayoutManager(context)
        }
        addView(recyclerView)
    }

    private fun replaceNotUsedSymbolsFromSearchText(text: String): String {
        // Only a leading "@" triggers stripping, and then every "@" is removed: "@an@a" becomes
        // "ana", while "an@a" stays as it is.
        val res = if (text.startsWith("@")) {
                text.replace("@", "")
            } else {
                text
            }
        return res
    }

    private fun setupDataSource() {
        val dataSource = conversation.conversationMembers
        this.dataSource = ArrayList(dataSource)
        // The current user is never offered for tagging (by the member's number: his own has no stored contact number)
        for (chatMember in this.dataSource) {
            if (chatMember.memberJid == AppUserManager.userNumber) {
                // Breaking right after remove stops iterating over a list that was just changed,
                // and only the first matching member is removed.
                this.dataSource.remove(chatMember)
                break
            }
        }
    }

    override fun didSelectItem(index: Int) {
        // index is a row of the adapter, which shares this list, so it maps to the member shown in
        // that row, whether or not a search is active.
        val member = dataSource[index]
        selectMember(member)
    }

    fun hasLastName(text: String): Boolean {
        val text = replaceNotUsedSymbolsFromSearchText(text)
        if (text == "") return false
        for (groupMember in conversation.conversationMembers) {
            if (groupMember.contactNumber == null) {
                continue
            }

            if (groupMember.contactNumber?.fullNumber == AppUserManager.userNumber) {
                continue
            }

            val displayName = groupMember.displayName
            val startWith = displayName.toString().lowercase(Locale.getDefault()).startsWith(text.lowercase(Locale.getDefault()))
            if (startWith) {
                if (displayName.contains(" ")) {
                    return true
                }
            }
        }

        return false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        recyclerView.layout(0, 0, right - left, bottom - top)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The spec sizes are used whatever their mode, and the list is measured to exactly that
        // size.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    fun search(text: String): Boolean {
        val text = replaceNotUsedSymbolsFromSearchText(text)
        // An empty query, including a bare "@", restores the full list and returns false even when
        // that list has members.
        if (text == "") {
            setupDataSource()
            adapter.list = dataSource
            adapter.notifyDataSetChanged()
            delegate?.get()?.dataSourceChanged()
            return false
        }
        dataSource = serarchGroupMemebers(text)
        adapter.list = dataSource
        adapter.notifyDataSetChanged()
        delegate?.get()?.dataSourceChanged()
        // True only when at least one member matched.
        return dataSource.size > 0
    }

    fun selectMember(groupMember: ChatMember) {
        val displayName = groupMember.displayName.toString()
        delegate?.get()?.didSelect(groupMember, displayName)
    }

    fun serarchGroupMemebers(text: String): ArrayList<ChatMember> {
        val array = ArrayList<ChatMember>()
        val text = replaceNotUsedSymbolsFromSearchText(text)
        if (text == "") return array
        for (groupMember in conversation.conversationMembers) {

            if (groupMember.contactNumber == null) {
                continue
            }

            if (groupMember.contactNumber?.fullNumber == AppUserManager.userNumber) {
                continue
            }

            val startWith = groupMember.displayName.toString().lowercase(Locale.getDefault()).startsWith(text.lowercase(Locale.getDefault()))
            if (startWith) {
                array.add(groupMember)
            }
        }

        return array
    }


    /**
     * Counts the list currently shown, so the result reflects the last search.
     */
    fun tagMembersCount(): Int{
        return dataSource.size
    }
}
