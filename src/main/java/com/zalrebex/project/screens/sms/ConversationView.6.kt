package com.zalrebex.project.screens.sms

import android.text.TextUtils
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate

class ConversationView : BaseScreen(),
                ConversationTitleView.ConversationToolBarDelegate,
                IConversationView,
                ConversationScreen.ConversationScreenDelegate,
                ToolbarSearchView.ToolbarSearchViewDelegate,
                MessageClickHandler,
                VoiceRecordFragment.VoiceRecordListener,
                ChatStateListener,
                ExtendedBar.ExtendedBarDelegate,
                GifPreviewFragment.GifPreviewFragmentDelegate,
                ScreenTabContacts.ScreenTabContactsDelegate,
                FilterableContactsAdapter.FilterableContactsAdapterDelegate,
                ImageBrowser.BrowserCloseListener,
                BottomSheet.BottomSheetDelegate,
                LastActivityModel,
                ZKeyboardHeightObserver,
                VoiceManagerDelegate {
    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null
    private var conversationAdapter: ConversationAdapter? = null
    private var recordState: ChatSensor.RECORD_STATE? = null
    private var isActionsBottomSheetOpened = false

    // Builds the action menu bottom sheet for a chosen message and handles the menu item clicks.
    private fun initActionMenuFragment(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?) {
        // A missing list, an active recording, an open menu or a null data object each end the
        // call before any item is built.
        if (actionMenuList == null) return
        // A null recordState also returns here, so the menu opens only when recordState is
        // explicitly NONE, never while a voice recording is in any other state.
        if (recordState != ChatSensor.RECORD_STATE.NONE) return
        // Stops a second menu from stacking on an open one. The dismiss listener set below clears
        // this flag.
        if (isActionsBottomSheetOpened) return
        if (dataObject == null) return
        val isZangiMessage = dataObject is ZangiMessage
        // The two flags never both hold: a ZangiMessage is never treated as a GiphyResult, so
        // message actions and GIF actions stay separate.
        val isGiphyResult = !isZangiMessage && dataObject is GiphyResult
        if (isZangiMessage) {
            // Messages with a status at or below pending get no menu at all.
            if ((dataObject as ZangiMessage).status <= MessageStatus.pending) return
        }
        val items = ArrayList<BottomSheetAdapter.BottomSheetAdapterItem>()
        // True for a single private chat, or when the current user owns the group; hides edit and reply.
        val isOwner = getCount() == 1 && conversation?.zangiGroup == null || (getCount() == 1 && conversation?.zangiGroup?.actualMembers?.contains(ChatMember(username, MemberRole.OWNER)) == true)
        for (actionId in actionMenuList) {
            when (actionId) {
                R.string.call_back_from_message -> {
                    // The callback entry appears only when the feature flag is on, even if the
                    // caller asked for it.
                    if (Constants.IS_CALL_BACK_ENABLED) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_callback, actionId))
                    }
                }

                R.string.copy_title_message -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_copy, actionId))
                }

                R.string.reply -> {
                    // Reply and edit are both left out when isOwner holds. Every other entry is
                    // added as asked.
                    if (!isOwner) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_reply, actionId))
                    }
                }

                R.string.invite -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_invite, actionId))
                }

                R.string.forward_title -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_forward, actionId))
                }

                R.string.edit -> {
                    if (!isOwner) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_edit, actionId))
                    }
                }

                R.string.delete -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_delete, actionId))
                }

                R.string.add_contact -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_contact, actionId))
                }

                R.string.call_from_message -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_call, actionId))
                }

                R.string.message_from_message -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_chat, actionId))
                }

                R.string.msg_status_info -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_info, actionId))
                }

                R.string.share_media -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_share, actionId))
                }

                R.string.save_to_gallery -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_save_to_gallery, actionId))
                }

                R.string.video_call -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, actionId))
                }

                R.string.call_out -> {
                    // Users who have an email on their account never see the call-out entry.
                    if (!AppUserManager.isHaveEmail) {
                        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_out_call, actionId))
                    }
                }

                R.string.send_gif -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_send, actionId))
                }

                R.string.save_gif -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_save, actionId))
                }

                R.string.delete_gif -> {
                    items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_delete, actionId))
                }
            }
        }
        // In debug builds one more entry is placed after every regular item. Its click is handled
        // by the index check at the top of onClick.
        if (Constants.IS_DEBUG && isZangiMessage) {
            items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_invite, (dataObject as ZangiMessage).msgId))
        }
        // With no activity there is no context for the adapter, so no menu is built.
        val currentActivity = activity ?: return
        val adapter = BottomSheetAdapter(currentActivity, items)
        val menu = BottomSheetMenu()
        menu.setAdapter(adapter)
        menu.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                // A position at or past the end of actionMenuList is read as the debug entry added
                // after the loop, and it copies the message id instead of running an action.
                if (position >= actionMenuList.size) {
                    conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msgId)
                    return
                }
                val actionId = actionMenuList[position]
                when (actionId) {
                    R.string.copy_title_message -> {
                        if (isZangiMessage) {
                            conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.reply -> {
                        val message = dataObject as ZangiMessage? ?: return
                        // The UI is reset in the same way as edit and delete before the reply
                        // starts.
                        this@ConversationView.closeSerchViewAndBottomSheetBackToFirstState()
                        onManuReplyButtonClick(isZangiMessage, message)
                    }

                    R.string.invite -> {
                        if (isZangiMessage) {
                            sendInviteBySMS((dataObject as ZangiMessage).msg!!)
                        }
                    }

                    R.string.forward_title -> {
                        if (isZangiMessage) {
                            // Clearing the edited message and ending any edit first keeps a
                            // half-finished edit from staying in the input while the message is
                            // forwarded.
                            getBottomSheet()?.editedMessage = null
                            conversationAdapter?.finishEdit()
                            conversationAdapter?.forwardSelectedMessage((dataObject as ZangiMessage))
                        }
                    }

                    R.string.edit -> {
                        if (isZangiMessage) {
                            // Search and the bottom sheet go back to their first state before the
                            // keypad opens on the message input. Only then does the adapter enter
                            // edit mode for this message.
                            this@ConversationView.closeSerchViewAndBottomSheetBackToFirstState()
                            showKeyPad(getBottomSheet()?.messageInput)
                            conversationAdapter?.editSelectedMessage((dataObject as ZangiMessage))
                        }
                    }

                    R.string.delete -> {
                        if (isZangiMessage) {
                            this@ConversationView.closeSerchViewAndBottomSheetBackToFirstState()
                            conversationAdapter?.deleteSelectedMessage((dataObject as ZangiMessage), false)
                        }
                    }

                    R.string.add_contact -> {
                        if (isZangiMessage) {
                            var text = ""
                            // msgInfo is passed only when it is non-empty. Otherwise the
                            // add-contact screen gets an empty string.
                            if (!TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) {
                                text = (dataObject as ZangiMessage).msgInfo
                            }
                            AbstractZangiActivity.startAddContactActivity(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, text)
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isZangiMessage) {
                            callBack((dataObject as ZangiMessage).msg!!)
                        }
                    }

                    R.string.call_from_message -> {
                        if (isZangiMessage) {
                            // The call target is picked in order: the contact's ppUriSuffix, then
                            // the ContactNumber's full number and email, then the message text and
                            // email. The last argument is false for a voice call.
                            if (contact != null) {
                                CallHelper.call(activity, contact.ppUriSuffix, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.example.messenger.VIDEO_CALL", false)
                            } else if (zn != null) {
                                CallHelper.call(activity, zn.fullNumber, zn.email, "com.example.messenger.MAKE_CALL_RECIVER", "com.example.messenger.VIDEO_CALL", false)
                            } else {
                                CallHelper.call(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.example.messenger.VIDEO_CALL", false)
                            }
                        }
                    }

                    R.string.message_from_message -> {
                        if (isZangiMessage) {
                            // The chat target uses the same order: contact, then ContactNumber,
                            // then the message text. Only the ContactNumber branch passes an
                            // email.
                            if (contact != null) {
                                CallHelper.StartChat(activity, contact.ppUriSuffix, null)
                            } else if (zn != null) {
                                CallHelper.StartChat(activity, zn.fullNumber, zn.email)
                            } else {
                                CallHelper.StartChat(activity, (dataObject as ZangiMessage).msg, null)
                            }
                        }
                    }

                    R.string.video_call -> {
                        if (isZangiMessage) {
                            // This is the same target order as the voice call, with true as the
                            // last argument to start video.
                            if (contact != null) {
                                CallHelper.call(activity, contact.ppUriSuffix, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.example.messenger.VIDEO_CALL", true)
                            } else if (zn != null) {
                                CallHelper.call(activity, zn.fullNumber, zn.email, "com.example.messenger.MAKE_CALL_RECIVER", "com.example.messenger.VIDEO_CALL", true)
                            } else {
                                CallHelper.call(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, "com.example.messenger.MAKE_CALL_RECIVER", "com.example.messenger.VIDEO_CALL", true)
                            }
                        }
                    }

                    R.string.call_out -> {
                        if (isZangiMessage) {
                            CallHelper.CallOut(activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email)
                        }
                    }

                    R.string.msg_status_info -> {
                        if (isZangiMessage) {
                            conversationAdapter?.showGroupMessageInfo((dataObject as ZangiMessage))
                        }
                    }

                    R.string.save_to_gallery -> {
                        if (isZangiMessage) {
                            ZangiFileUtils.saveFile((dataObject as ZangiMessage))
                        }
                    }

                    R.string.share_media -> {
                        if (isZangiMessage) {
                            // If the fragment is no longer attached, context is null and the
                            // application context is used instead.
                            val shareContext = context ?: MainApplication.mainContext
                            ShareManger.share((dataObject as ZangiMessage), shareContext)
                        }
                    }
                    R.string.send_gif -> {
                        if (isGiphyResult) {
                            Log.i("====p", "send_gif")
                        }
                    }

                    R.string.save_gif -> {
                        if (isGiphyResult) {
                            Log.i("====p", "save_gif")
                        }
                    }

                    R.string.delete_gif -> {
                        if (isGiphyResult) {
                            Log.i("====p", "delete_gif")
                        }
                    }
                }
            }
        })

        // A menu that is already added is not shown a second time.
        if (menu.isAdded) return
        // If the fragment manager is null, nothing is shown and the open flag is left unchanged.
        val fm = fragmentManager
        fm?.let {
            // The flag is reset only through dismissal, so the next long press can open a new
            // menu.
            menu.setOnDismissListener(object : BottomSheetMenu.BottomSheetDismissListener {
                override fun onBottomSheetDismiss() {
                    this@ConversationView.isActionsBottomSheetOpened = false
                }
            })
            if (activity != null) {
                // The sheet is not shown while the activity is finishing.
                if (!activity!!.isFinishing) {
                    menu.show(it, "asd")
                }
            }
            isActionsBottomSheetOpened = true
        }
    }

}
