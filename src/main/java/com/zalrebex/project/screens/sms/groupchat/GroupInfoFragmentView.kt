/*
 * Builds the group info screen in code: a CoordinatorLayout whose AppBarLayout holds the picture
 * and name, above a NestedScrollView of rows. Each row is made by addRow. onResume refreshes the
 * member list and starts background work for the preview label and avatar, which results come back
 * through the listener classes. The conversation is also stored in RoomManager for the screens
 * opened from here. The companion's weak sInstance lets other code reach the screen while its view
 * exists. GROUP_CHANGED notifications come in through an observer that onDestroyView removes.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import java.io.File
import java.lang.ref.WeakReference

/**
 * Info screen of an open group chat: its picture and name over a collapsing bar, then the
 * notification preview, mute, shared media, group settings (for admins), edit, add members, the
 * member list and leave. The group is read from storage by the jid the chat passes, so its state is
 * current (the chat's copy may predate the server's create result); else the one ConversationManager keeps.
 */
class GroupInfoFragmentView : BaseScreen() {
    val TAG: String = GroupInfoFragmentView::class.java.canonicalName ?: "GroupInfoFragmentView"
    /**
     * Height of the group picture, in the units getDp returns. loadGroupFile also scales pictures
     * to this size.
     */
    val CONTACT_IMAGE_HEIGHT = getDp(260)
    val COLLAPSING_TOOLAR_OFFSET_START = getDp(200)
    val COLLAPSING_TOOLAR_OFFSET_END = 0

    lateinit var appBarLayout: AppBarLayout
    lateinit var nestedScrollView: NestedScrollView
    var notificationPreviewLayout: View? = null
    var defaultTextId: Int? = null

    private var conversation: Conversation? = null
    private lateinit var avatarView: ImageView
    private lateinit var membersLayout: LinearLayout
    private lateinit var nameView: TextView
    /**
     * Lazy so that getDp is not called again for each animation frame. The opening animation reads
     * it as the distance the app bar travels.
     */
    private val deltaCollapsingOffset = lazy { (COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END).toFloat() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Reads the group from storage by the jid in the activity's intent extra. When the extra
        // is absent or storage finds nothing, it uses ConversationManager's copy, and the
        // conversation may still be null.
        conversation = activity?.intent?.getStringExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION")
            ?.let { ZangiEngine.getInstance().storageService.getConversationItemByChat(it) } ?: ConversationManager.conversationIfNeededToUse
        // Set before building the rows so that any screen opened from here finds the same
        // conversation.
        RoomManager.conversation = conversation
        sInstance = WeakReference(this)

        val root = CoordinatorLayout(context)
        root.setBackgroundResource(R.color.background_color)
        appBarLayout = AppBarLayout(context)
        avatarView = ImageView(context)
        avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarView.setImageResource(R.drawable.ic_default_contact_avatar)
        avatarView.setOnClickListener { openImage() }
        // The picture scrolls away with the content and stops once the bar is collapsed, leaving
        // the name row visible.
        appBarLayout.addView(avatarView, AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT).apply {
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        })
        val name = TextView(context)
        name.textSize = 20f
        name.gravity = Gravity.CENTER_VERTICAL
        name.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        nameView = name
        appBarLayout.addView(name)
        root.addView(appBarLayout, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            behavior = AppBarLayout.Behavior()
        })

        nestedScrollView = NestedScrollView(context)
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        nestedScrollView.addView(list)
        root.addView(nestedScrollView, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Places the scroll view below the app bar and passes its scrolling on to the bar's
            // Behavior, which the close animation reads back.
            behavior = AppBarLayout.ScrollingViewBehavior()
        })

        // The empty value makes addRow create the tagged value line, which is filled in later
        // through getPropertyTextView with the label from checkNotificationIsOn.
        notificationPreviewLayout = addRow(list, R.string.preview, "") {
            AlertDialogUtils.showDialogList(context, Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW, ShowNotificationDialogListener(this))
        }
        addRow(list, R.string.mute, null) { showMuteDialogList(conversation, null) }
        addRow(list, R.string.share_media, null) { openSharedMedia() }
        val me = conversation?.me
        // Any role other than MEMBER gets the settings row. When me is null the row is left out.
        if (me != null && me.memberType != MemberRole.MEMBER) {
            addRow(list, R.string.group_settings_title, null) { openGroupSettings() }
        }
        addRow(list, R.string.set_group_name_text, null) { openGroupAddMemberActivity(GroupAddMemberActivity.CreateEnumTypes.GROUP_EDIT) }
        addRow(list, R.string.add_members_text, null, AddMemberLinearLayoutClickListener(this))
        // The member rows go between "add members" and "leave". buildMembersLayout only empties
        // and refills this container, so the rows around it stay in place.
        membersLayout = LinearLayout(context)
        membersLayout.orientation = LinearLayout.VERTICAL
        list.addView(membersLayout)
        addRow(list, R.string.leave, null) { showLeaveDialog() }
        buildMembersLayout()

        // Removed in onDestroyView, so group changes stop reaching a destroyed view.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED, AddObserversLambda(this))
        return root
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so that members changed on other screens show up.
        buildMembersLayout()
        Thread(CheckNotificationRunnable(this)).start()
        // Starts the avatar load only for a group with a file uid; otherwise the default picture
        // stays.
        conversation?.zangiGroup?.filedUid?.let { Thread(FetchAvatarRunnable(this, it)).start() }
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this)
        // Cleared only when it still points here, so a newer screen that has already replaced it
        // is kept.
        if (sInstance?.get() === this) sInstance = null
        super.onDestroyView()
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        // Returning null for exits lets the fragment manager use its default. Exits go through
        // closeFragmentWithAnimator.
        if (!enter) return null
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 250
        animator.addUpdateListener(OnCreateAnimatorListener(deltaCollapsingOffset, this::deltaCollapsingOffset, this))
        return animator
    }

    /** Plays the opening animation backwards, then closes the screen. */
    fun closeFragmentWithAnimator() {
        // If the bar has no AppBarLayout.Behavior, the animation starts from offset 0.
        val behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as? AppBarLayout.Behavior
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = 250
        animator.addUpdateListener(CloseFragmentAnimatorListener(behavior?.topAndBottomOffset ?: 0, nestedScrollView.top, this))
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The activity finishes only after the animation ends, so the reverse motion is
                // seen in full.
                activity?.finish()
            }
        })
        animator.start()
    }

    private fun addRow(list: LinearLayout, title: Int, value: String?, click: View.OnClickListener): View {
        val row = LinearLayout(list.context)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(getDp(16), getDp(12), getDp(16), getDp(12))
        val titleView = TextView(list.context)
        titleView.setText(title)
        titleView.textSize = 16f
        row.addView(titleView)
        // A null value gives a title-only row, so getPropertyTextView returns null for it.
        if (value != null) {
            val property = TextView(list.context)
            property.tag = PROPERTY_TAG
            property.text = value
            row.addView(property)
        }
        row.setOnClickListener(click)
        list.addView(row)
        return row
    }

    /** The value line of a row made by addRow. */
    fun getPropertyTextView(layout: View?): TextView? {
        // Finds the value line by its tag, so it works for any row built by addRow.
        return layout?.findViewWithTag(PROPERTY_TAG)
    }

    /** The label of the group's notification preview setting: on, off, or the default one. */
    fun checkNotificationIsOn(): String {
        val manager = NotificationManager()
        // The per-group key adds the group jid after a fixed prefix, so each group keeps its own
        // setting.
        val status = manager.getNotificationStatus("NOTIFICATION" + conversation?.conversationJid)
        val context = MainApplication.mainContext
        // A stored true or false is shown as on or off. No stored value means the group uses the
        // default, whose label is chosen below.
        return when (status) {
            true -> context.getString(R.string.on)
            false -> context.getString(R.string.off)
            null -> {
                // Compared with != false, so a missing default counts as on. For example, both
                // null give "show preview default on".
                val id = if (manager.getDefaultNotificationStatus("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW") != false) {
                    R.string.show_preview_default_on
                } else {
                    R.string.show_preview_default_off
                }
                // Only set on this branch, so after an explicit on or off it still holds the id
                // from an earlier default result.
                defaultTextId = id
                context.getString(id)
            }
        }
    }

    /** The group's full picture, if it has one: (true, picture), else (false, null). */
    fun getImage(fieldUid: String): Pair<Boolean, Bitmap?>? {
        return loadGroupFile(fieldUid, "image.png")
    }

    /** The group's small picture: (found, picture). */
    fun getAvatar(fieldUid: String): Pair<Boolean, Bitmap?>? {
        return loadGroupFile(fieldUid, "avatar.png")
    }

    private fun loadGroupFile(fieldUid: String, name: String): Pair<Boolean, Bitmap?> {
        val path = PathManager.GROUP_CHAT_DIR + fieldUid + "/" + name
        // A missing file gives (false, null) at once. A file that exists but fails to scale is
        // caught, giving null and so (false, null) as well.
        if (!File(path).exists()) return Pair(false, null)
        val bitmap = try {
            ZangiFileUtils.scaleImage(path, CONTACT_IMAGE_HEIGHT)
        } catch (e: Exception) {
            null
        }
        return Pair(bitmap != null, bitmap)
    }

    fun refreshContactAvatar(found: Boolean, bitmap: Bitmap?) {
        // Falls back to the default drawable for every failure, so a bitmap from an earlier group
        // is not left showing.
        if (found && bitmap != null) {
            avatarView.setImageBitmap(bitmap)
        } else {
            avatarView.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    /**
     * Shows the group's current name, then rebuilds the member rows from its current members, owner and admins marked;
     * a long press on another member offers to remove them.
     */
    fun buildMembersLayout() {
        // The name is set before the null check, so it still updates when the member list is
        // missing.
        nameView.text = conversation?.zangiGroup?.name
        // Old rows are removed first, so repeated calls from onResume, kicks and group changes
        // never duplicate members.
        membersLayout.removeAllViews()
        val members = conversation?.getMembers() ?: return
        for (member in members) {
            val row = TextView(membersLayout.context)
            row.setPadding(getDp(16), getDp(10), getDp(16), getDp(10))
            row.text = when (member.memberType) {
                MemberRole.OWNER -> member.displayName + " (" + getString(R.string.room_members_creator) + ")"
                MemberRole.ADMIN -> member.displayName + " (" + getString(R.string.member_status_admin) + ")"
                else -> member.displayName
            }
            // The long press is attached to every row but your own, by comparing member jids. When
            // me is null, every row gets it.
            if (member.memberJid != conversation?.me?.memberJid) row.setOnLongClickListener { showKickDialog(member); true }
            membersLayout.addView(row)
        }
    }

    /** Offered while this user is still in the group; the positive button sends the removal. */
    private fun showKickDialog(member: ChatMember) {
        val conv = conversation ?: return
        // A user no longer in the group has a null me and gets no dialog.
        if (conv.me == null) return
        val dialog = AlertDialog.Builder(requireContext()).create()
        dialog.setTitle(R.string.kick_dialog_title)
        dialog.setMessage(getString(R.string.kick_dialog_message))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).uppercase(), UserKickCancelListener(dialog))
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.kick_button).uppercase()) { _, _ ->
            ZangiEngine.getInstance().messagingService.sendKickOrAddGroupUser(conv, member)
            // The list is redrawn as soon as the request is sent, from whatever members the
            // conversation holds at that moment.
            buildMembersLayout()
        }
        dialog.show()
    }

    fun _addGroupMemberClick() {
        // Passes the current members' contact numbers to the add screen, skipping members without
        // one. A null conversation gives an empty list.
        ConversationManager.actualList = ArrayList(conversation?.getMembers()?.mapNotNull { it.contactNumber } ?: emptyList())
        openGroupAddMemberActivity(GroupAddMemberActivity.CreateEnumTypes.ADD_MEMBERS)
    }

    private fun openGroupAddMemberActivity(type: GroupAddMemberActivity.CreateEnumTypes) {
        // The add or edit screen reads the conversation from RoomManager, so it is set again right
        // before starting it.
        RoomManager.conversation = conversation
        val intent = Intent(activity, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", type)
        startActivity(intent)
    }

    private fun openImage() {
        val uid = conversation?.zangiGroup?.filedUid ?: return
        // Only the full-screen viewer is gated on avatar.png; getImage reads image.png for other
        // uses.
        if (File(PathManager.GROUP_CHAT_DIR + uid + "/avatar.png").exists()) {
            startActivity(Intent(activity, com.zalrebex.project.screens.ProfileImageActivity::class.java).putExtra("FiledUid", uid))
        }
    }

    private fun openSharedMedia() {
        val uid = conversation?.zangiGroup?.filedUid ?: return
        val intent = Intent(activity, SharedMediaActivity::class.java)
        // The shared media screen takes an array of ids; the group's file uid is its only entry.
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, arrayOf(uid))
        startActivity(intent)
    }

    private fun openGroupSettings() {
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.main_layout_general, RoomSettingsFragment())
            ?.addToBackStack(null)
            ?.commit()
    }

    private fun showLeaveDialog() {
        val conv = conversation ?: return
        val items = arrayOf(getString(R.string.leave_and_keep_history), getString(R.string.leave_and_delete_group))
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.leave_group_text)
            .setItems(items) { _, which ->
                if (conv.me?.memberType == MemberRole.OWNER && conv.getMembers().size > 1) {
                    // an owner picks who takes the group over before leaving
                    SelectOwnerViewModel.position = which
                    activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_layout_general, SelectOwnerFragment())?.addToBackStack(null)?.commit()
                    return@setItems
                }
                // which is the index of the option picked, so index 1, "leave and delete", sends
                // true.
                ZangiEngine.getInstance().messagingService.sendLeaveGroup(conv, which == 1)
                activity?.finish()
            }
            .show()
    }

    companion object {
        /**
         * Tag that marks the value line of each row so getPropertyTextView can find it.
         */
        private const val PROPERTY_TAG = "property"

        /** The group info screen now shown, so it can be closed from elsewhere. */
        var sInstance: WeakReference<GroupInfoFragmentView>? = null
    }
}
