/*
 * Backs a RecyclerView that shows either the plain conversation list or, while a search key is
 * set, sectioned search results. The sections are chat rows, address-book contacts without a chat,
 * and matching messages, each preceded by a title object. SearchFilter builds the rows off the
 * main thread from storage, profiles and the contact list, and publishResults hands them to
 * update, which replaces mItems, sorts conversations and refreshes the view. Each row object
 * reports its view type through ObjectType, and getItemViewType also sets showDividers, which the
 * next bind reads. Selection lives in the SelectedListListener; long presses and finished searches
 * are reported through the public delegate.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.enums.FileExtensionType;
import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.managers.TypingManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.core.utils.ZangiDateTimeUtils;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.SelectedListListener;
import com.zalrebex.project.items.ConversationListItem;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.utils.ContactViewHolder;
import com.zalrebex.project.screens.viewholders.BaseChatHistoryViewHolder;
import com.zalrebex.project.screens.viewholders.ChatHeaderView;
import com.zalrebex.project.screens.viewholders.ChatHeaderViewHolder;
import com.zalrebex.project.screens.viewholders.ChatHistoryViewHolder;
import com.zalrebex.project.screens.viewholders.SectionViewHolder;
import com.zalrebex.project.utils.EsyLoader;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.SearchUtils;
import com.zalrebex.project.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final static String TAG = ChatSearchAdapter.class.getCanonicalName();
    private Context mContext;

    /**
     * Row objects in display order. The synchronized wrapper makes each single call atomic, and
     * getItemPosition(String) also holds its lock for a whole scan.
     */
    private List<Object> mItems = Collections.synchronizedList(new ArrayList<Object>());
    private BaseClickListeners mBaseClickListeners;
    /**
     * Two conversation rows built in the constructor. onCreateViewHolder hands them out after
     * viewDidAppear and removes each one as it is used, so they serve at most two holders.
     */
    private ArrayList<ConversationListItem> performanceItems;
    private SelectedListListener mSelectedListListener;
    /**
     * Query of the last published search, set through update. It drives text highlighting in every
     * row type and the divider rule in getItemViewType.
     */
    private String searchKey;
    private boolean showDividers = true;
    /**
     * Zip code read once at construction; performFiltering uses it to turn address-book numbers
     * into the same form as conversation numbers.
     */
    private String mZipCode;

    /**
     * Stays false until viewDidAppear runs; until then onCreateViewHolder builds a fresh
     * conversation row every time instead of taking one from performanceItems.
     */
    private Boolean isViewDidAppear = false;

    /**
     * View type codes. getItemViewType returns the ordinal that each row's ObjectType reports, so
     * these constants have to equal those ordinals for the switches to pick the right holder and
     * binding.
     */
    private final int TITLE_CHAT_CONTACTS = 0;
    private final int CHAT_CONTACTS = 1;
    private final int TITLE_OTHER_CONTACTS = 2;
    private final int ZANGI_NUMBER = 3;
    private final int OTHER_CONTACTS = 4;
    private final int TITLE_MESSAGES = 5;
    private final int MESSAGES = 6;
    private final int LIST_HEADER = 7;
    /**
     * Result of the most recent long-press toggle: true when that press selected the row, false
     * when it deselected it.
     */
    boolean added = false;

    /**
     * Takes the context from the fragment once; it is reused for every string, colour, avatar load
     * and conversation row the adapter creates.
     */
    public ChatSearchAdapter(Fragment fragment, BaseClickListeners mBaseClickListeners) {
        this.mContext = fragment.getContext();
        this.setBaseClickListeners(mBaseClickListeners);
        mZipCode = ZangiEngineUtils.getZipCode();
        performanceItems = new ArrayList<>();
        performanceItems.add(new ConversationListItem(mContext));
        performanceItems.add(new ConversationListItem(mContext));
    }

    /**
     * Inserts or refreshes one conversation while keeping pinned conversations at the top.
     * position counts the pinned conversations passed so far, and i is the index of the current
     * element. Example with [P1 pinned, P2 pinned, A, B] and a new C: P1 and P2 raise position to
     * 2, A is skipped, and B, the last element, triggers an insert of C at index 2, directly after
     * the pinned block.
     */
    private void addItemToList(Conversation item, Boolean isUpdatePosition) {
        // An empty list needs no search; the item simply becomes row 0.
        if (mItems.size() == 0) {
            int position = 0;
            mItems.add(position, item);
            notifyItemInserted(position);
            notifyItemChanged(position);
            return;
        }

        int position = 0;
        Iterator<Object> iterator = mItems.iterator();
        int i = -1;
        while (iterator.hasNext()) {
            i++;
            Object _i = iterator.next();
            if (_i instanceof Conversation) {
                Conversation i_item = (Conversation) _i;
                if (i_item.getConversationJid().equals(item.getConversationJid())) {
                    // With repositioning, an unpinned match moves to just after the pinned
                    // conversations seen before it; a pinned match stays at its index. For
                    // example, matching B at index 3 in the list above moves it to index 2. The
                    // object already in the list is the one reinserted, and the change
                    // notification then rebinds that row.
                    if (isUpdatePosition) {
                        iterator.remove();
                        if (item.isPinned()) {
                            position = i;
                        }
                        // The list is changed after iterator.remove, but the loop breaks right
                        // afterwards, so the iterator is not used again.
                        mItems.add(position, i_item);
                        notifyItemMoved(i, position);
                    } else {
                        // Without repositioning the row stays where it is and is only rebound.
                        position = i;
                    }
                    notifyItemChanged(position);
                    break;
                } else {
                    // Pinned conversations ahead of the insertion point push it down by one each.
                    if (i_item.isPinned()) {
                        position++;
                        continue;
                    } else if (mItems.size() - 1 == i) {
                        mItems.add(position, item);
                        notifyItemInserted(position);
                        notifyItemChanged(position);
                        break;
                    }
                }
            }
        }
        // Catches the case where the loop never inserted, for example when every element is a
        // pinned conversation: position then equals the size and the item is appended.
        if (position > mItems.size() - 1) {
            mItems.add(position, item);
            notifyItemInserted(position);
            notifyItemChanged(position);
            return;
        }
    }

    /**
     * Looks the conversation up in storage by key and adds it only when it has something to show.
     * A null key, an unknown conversation, a conversation with neither messages nor last-message
     * text, or an empty non-group one all return without touching the list.
     */
    public void addItemToListIfNeeded(String key, Boolean isUpdatePosition) {
        if (key == null) {
            return;
        }
        Conversation item = ZangiEngine.getInstance().getStorageService().getConversationItemByChat(key);
        if (item == null) {
            return;
        }
        if (item.getZangiMessages() == null && (item.getLastMessage() == null || "".equals(item.getLastMessage()))) {
            return;
        }
        if (isNotShowEmptyConversation(item)) {
            return;
        }
        addItemToList(item, isUpdatePosition);
    }

    /**
     * True for a non-group conversation with no messages and no draft text; groups are always
     * kept, even when empty.
     */
    public boolean isNotShowEmptyConversation(Conversation item) {
        return item.getZangiMessages() == null && TextUtils.isEmpty(item.getIncompleteText()) && !item.isGroup();
    }

    /**
     * Rebinds the rows of every selected conversation and then empties the selection. Every
     * element is cast to Conversation, so this expects a list without title, contact or message
     * rows. The set is cleared after the loop because the loop iterates over that same set; the
     * scheduled rebinds then draw the rows unselected.
     */
    public void clearSelectedItems() {
        for (String s : mSelectedListListener.getSelectedItems()) {
            for (int i = 0; i < mItems.size(); i++) {
                Conversation item = (Conversation) mItems.get(i);
                if (item == null) {
                    continue;
                }
                if (item.getConversationJid().equals(s)) {
                    notifyItemChanged(i);
                }
            }
        }
        mSelectedListListener.getSelectedItems().clear();
    }

    public void deleteAllItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the first conversation with the given jid. The counter i advances for every element,
     * titles and contacts included, so the removal notice carries the true adapter position. An
     * unknown jid changes nothing.
     */
    public void deleteSingleItem(String conversationJid) {
        Iterator<Object> itemIterator = mItems.iterator();
        int i = 0;
        while (itemIterator.hasNext()) {
            Object ob = itemIterator.next();
            if (ob instanceof Conversation) {
                Conversation item = (Conversation) ob;
                if (item.getConversationJid().equals(conversationJid)) {
                    itemIterator.remove();
                    notifyItemRemoved(i);
                    break;
                }
            }
            i++;
        }
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public Filter getFilter() {
        return new SearchFilter();
    }

    /**
     * Returns null for indexes past the end instead of throwing; negative indexes are not checked.
     */
    public Object getItem(int i) {
        if (i >= getCount()) {
            return null;
        } else {
            return mItems.get(i);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Tries equality first, then a conversation with the same jid, which finds a conversation even
     * when the list holds a different instance of it. The fallback casts the argument to
     * Conversation. When nothing matches it returns 0, the first row, not -1.
     */
    public int getItemPosition(Object item) {
        int position = mItems.indexOf(item);
        if (position >= 0) {
            return position;
        } else {
            for (int i = 0; i < mItems.size(); i++) {
                Object it = mItems.get(i);
                if (it instanceof Conversation && ((Conversation) it).getConversationJid().equals(((Conversation) item).getConversationJid())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Collects every row whose conversation display number, converted to E.164 without the plus
     * using the current zip code, equals convJid. The result can be empty or hold several
     * positions. Holding the list's lock keeps other synchronized list calls from changing it
     * mid-scan.
     */
    public List<Integer> getItemPosition(String convJid) {
        List<Integer> positions = new ArrayList<>();
        synchronized (mItems) {
            for (int i = 0; i < mItems.size(); i++) {
                Object it = mItems.get(i);
                if (it instanceof Conversation) {
                    Conversation itemConv = (Conversation) it;
                    String number = itemConv.getDisplayNumber();
                    String convNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
                    if (!TextUtils.isEmpty(convNumber) && convNumber.equals(convJid)) {
                        positions.add(i);
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Besides returning the type, this sets the shared showDividers field. The divider is hidden
     * when the next row has a different type, for example the last row before a section title, and
     * on the very last row. Binding reads whatever the most recent call here left, and with an
     * empty search key the field is set to true.
     */
    @Override
    public int getItemViewType(int position) {
        // Each row object must implement ObjectType, or this cast throws; section titles,
        // conversations, contacts, messages and the header view all reach this point.
        ObjectType pojo = (ObjectType) mItems.get(position);
        int type = pojo.getType().getOrdinal();
        showDividers = true;
        if (!TextUtils.isEmpty(searchKey)) {
            if (position == mItems.size() - 1) {
                showDividers = false;
            } else if (position < mItems.size() - 1) {
                ObjectType nextPojo = (ObjectType) mItems.get(position + 1);
                showDividers = pojo.getType().getOrdinal() == nextPojo.getType().getOrdinal();
            } else {
                showDividers = true;
            }
        }
        return type;
    }

    public List<Object> getItems() {
        return mItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Skips a bind for a position past the end, which can happen while the list is being
        // replaced.
        if (mItems != null && position > mItems.size() - 1) {
            return;
        }

        // Reads the item at the holder's current adapter position rather than the position
        // parameter.
        final Object item = mItems.get(holder.getAdapterPosition());
        final int viewType = holder.getItemViewType();
        // The click listener is set again on every bind, replacing the listener from the holder's
        // previous row.
        holder.itemView.setOnClickListener(v -> {
            // While any row is selected, a click on a chat row toggles its selection and clicks on
            // other row types do nothing. Outside selection mode, a conversation row reports its
            // position as it is when clicked, because the bound position may be out of date after
            // rows have moved.
            if (mSelectedListListener != null && mSelectedListListener.isAnySelectedItems()) {
                if (viewType == CHAT_CONTACTS) {
                    ConversationListItem listItem = (ConversationListItem) v;
                    Conversation cItem = listItem.getConversation();
                    String jid = cItem.getConversationJid();
                    listItem.setItemSelected(mSelectedListListener.addOrRemove(jid));
                }
            } else {
                if (v instanceof ConversationListItem) {
                    ConversationListItem item12 = (ConversationListItem) v;
                    Conversation cItem = item12.getConversation();
                    mBaseClickListeners.OnClickListener(v, getItemPosition(cItem));
                } else {
                    mBaseClickListeners.OnClickListener(v, position);
                }
            }
        });

        switch (viewType) {
            case TITLE_CHAT_CONTACTS: {
                SectionViewHolder holderTitle1 = (SectionViewHolder) holder;
                holderTitle1.sectionName.setText(mContext.getString(R.string.chat_contacts));
                break;
            }
            case CHAT_CONTACTS:
                Conversation cItem = (Conversation) item;
                ConversationListItem chContact = (ConversationListItem) holder.itemView;
                chContact.setSearchKey(searchKey);
                // Calls the selection listener without a null check, so setSelectedListListener
                // must have run before any chat row is bound.
                chContact.setItemSelected(mSelectedListListener.contains(cItem.getConversationJid()));
                chContact.setMTypingObjectInfo(TypingManager.INSTANCE.getTypingObject());
                chContact.configureItem(cItem);
                if (showDividers) {
                    chContact.dividerView.setVisibility(View.VISIBLE);
                } else {
                    chContact.dividerView.setVisibility(View.GONE);
                }
                chContact.setDelegate(new ConversationListItem.ConversationListItemDelegate() {
                    @Override
                    public void onLongClick(ConversationListItem conversationListItem) {
                        String jid = conversationListItem.getConversation().getConversationJid();
                        // Long press toggles the selection; the delegate hears about it only when
                        // the row became selected, not when it was deselected.
                        added = mSelectedListListener.addOrRemove(jid);
                        conversationListItem.setItemSelected(added);
                        if (delegate != null && added) {
                            delegate.onItemLongClicked(conversationListItem);
                        }
                    }

                    @Override
                    public void onTouch(View view, MotionEvent event, ConversationListItem conversationListItem) {
                        // On finger-down, a conversation with its own background path, one that
                        // differs from the default, has that background loaded ahead of time; no
                        // callback is passed.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (conversationListItem.getConversation().getBackgroundPath() != null && conversationListItem.getConversation().getBackgroundPath().length() > 0) {
                                if (!conversationListItem.getConversation().getBackgroundPath().equals(ConversationManager.INSTANCE.getDefaultBackgroundPath())) {
                                    ConversationManager.INSTANCE.loadChatBackground(conversationListItem.getConversation(), null);
                                }
                            }
                        }
                    }
                });
                break;
            case TITLE_OTHER_CONTACTS: {
                SectionViewHolder holderTitle = (SectionViewHolder) holder;
                holderTitle.sectionName.setText(mContext.getString(R.string.other_contacts));
                break;
            }
            case OTHER_CONTACTS:
                Contact contact = (Contact) item;
                // Contact rows use the bound position, not the holder's adapter position.
                fillContactView(contact, (ContactViewHolder) holder, position);
                break;
            case TITLE_MESSAGES: {
                SectionViewHolder holderTitle2 = (SectionViewHolder) holder;
                holderTitle2.sectionName.setText(mContext.getString(R.string.messages));
                break;
            }
            case MESSAGES:
                final ZangiMessage messageForSearch = (ZangiMessage) item;
                fillMessages((BaseChatHistoryViewHolder) holder, position, messageForSearch);
                break;
            case LIST_HEADER:
                final ChatHeaderView chatHeaderView = (ChatHeaderView) item;
                final View.OnClickListener onAllClickListener = chatHeaderView.getAllChatsListener();
                final View.OnClickListener onGroupClickListener = chatHeaderView.getGroupChatsListener();
                final ChatHeaderViewHolder headerViewHolder = (ChatHeaderViewHolder) holder;

                // Each tab recolours both tabs before calling the header's own listener, so the
                // highlighted tab follows the last tap.
                headerViewHolder.getAllChats().setOnClickListener(v -> {
                    setSectionTextColor(headerViewHolder, true);
                    onAllClickListener.onClick(v);
                });

                headerViewHolder.getGroupChats().setOnClickListener(v -> {
                    setSectionTextColor(headerViewHolder, false);
                    onGroupClickListener.onClick(v);
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;

        switch (viewType) {
            case LIST_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tab_list_header, parent, false);
                holder = new ChatHeaderViewHolder(v);
                break;
            case TITLE_CHAT_CONTACTS:
            case TITLE_OTHER_CONTACTS:
            case TITLE_MESSAGES:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(v);
                break;
            case CHAT_CONTACTS:
                // Conversation rows are built in code rather than inflated from a layout, which is
                // why prebuilt instances can be handed out here.
                ConversationListItem view;
                // Reuse the pre-created items once the screen has appeared
                if (performanceItems.size() > 0 && isViewDidAppear) {
                    view = performanceItems.get(0);
                    performanceItems.remove(0);
                } else {
                    view = new ConversationListItem(mContext);
                }
                holder = new ChatHistoryViewHolder(view);
                break;
            case MESSAGES:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_message_item, parent, false);
                holder = new BaseChatHistoryViewHolder(v);
                break;
            case OTHER_CONTACTS:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_contact_list_item, parent, false);
                holder = new ContactViewHolder(v);
                break;
        }
        return holder;
    }

    public void setBaseClickListeners(BaseClickListeners mBaseClickListeners) {
        this.mBaseClickListeners = mBaseClickListeners;
    }

    /**
     * When all is true, the all-chats tab gets white text on the enabled background and the group
     * tab gets gray text on the disabled background; false swaps the two.
     */
    public void setSectionTextColor(ChatHeaderViewHolder headerViewHolder, boolean all) {
        if (all) {
            headerViewHolder.getAllChats().setTextColor(mContext.getResources().getColor(R.color.color_white));
            headerViewHolder.getGroupChats().setTextColor(mContext.getResources().getColor(R.color.app_gray_2));
            headerViewHolder.getGroupChats().setBackgroundResource(R.drawable.rounded_corners_disabled);
            headerViewHolder.getAllChats().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            headerViewHolder.getAllChats().setTextColor(mContext.getResources().getColor(R.color.app_gray_2));
            headerViewHolder.getGroupChats().setTextColor(mContext.getResources().getColor(R.color.color_white));
            headerViewHolder.getGroupChats().setBackgroundResource(R.drawable.rounded_corners_enabled);
            headerViewHolder.getAllChats().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    public void setSelectedListListener(SelectedListListener listener) {
        if (listener == null) {
            return;
        }
        mSelectedListListener = listener;
    }

    /**
     * Orders conversations with pinned ones first, pinned ones by pinned date with the newest
     * first and ties broken by last update, then unpinned ones by last update with the newest
     * first. Example: pinned A with pinned date 200, pinned B with 100, unpinned C updated at 500,
     * and unpinned D at 300 sort as A, B, C, D. Any pair that involves a non-conversation row
     * compares as equal.
     */
    public void sortList() {
        Collections.sort(mItems, new Comparator<Object>() {
            @Override
            public int compare(Object left, Object right) {
                if (left instanceof Conversation && right instanceof Conversation) {
                    Conversation leftItem = (Conversation) left;
                    Conversation rightItem = (Conversation) right;

                    if (leftItem.isPinned() && rightItem.isPinned()) {
                        if (leftItem.getPinnedDate() > rightItem.getPinnedDate()) {
                            return -1;
                        } else if (leftItem.getPinnedDate() < rightItem.getPinnedDate()) {
                            return 1;
                        } else {
                            if (leftItem.getLastUpdateDate() > rightItem.getLastUpdateDate()) {
                                return -1;
                            } else if (leftItem.getLastUpdateDate() < rightItem.getLastUpdateDate()) {
                                return 1;
                            }
                        }
                    } else if (!leftItem.isPinned() && !rightItem.isPinned()) {
                        if (leftItem.getLastUpdateDate() > rightItem.getLastUpdateDate()) {
                            return -1;
                        } else if (leftItem.getLastUpdateDate() < rightItem.getLastUpdateDate()) {
                            return 1;
                        }
                    } else {
                        if (leftItem.isPinned() && !rightItem.isPinned()) {
                            return -1;
                        } else if (!leftItem.isPinned() && rightItem.isPinned()) {
                            return 1;
                        }
                    }
                } else {
                    return 0;
                }
                return 0;
            }

        });
    }

    /**
     * Replaces the whole list, stores the key that rows use for highlighting, sorts, and redraws
     * everything; there are no per-row animations.
     */
    public void update(List<Object> items, String searchKey) {
        mItems.clear();
        mItems.addAll(items);
        this.searchKey = searchKey;
        sortList();
        notifyDataSetChanged();
    }

    /**
     * Only forces a full rebind, so rows pick up contact names from their sources again.
     */
    public void updateContactNames() {
        notifyDataSetChanged();
    }

    /**
     * Sets the history row's name from the contact when there is one, otherwise from the profile
     * and destination, and highlights the search key in it. Any exception is logged and the row is
     * left as it is.
     */
    public void updateItem(int position, Contact contact, Profile user, BaseChatHistoryViewHolder holder, String destination) {
        try {
            // The name is applied only if the holder still shows row position. The holder may have been
            // rebound to another row before this update arrived.
            if (holder.itemView != null && holder.getLayoutPosition() == position) {
                String name;
                if (contact != null) {
                    name = contact.getName();
                } else {
                    name = ZangiProfileServiceImpl.setNameByProfile(user, destination);
                }
                ProjectUtils.highlightText(holder.conversation_history_item_name, name, searchKey, TextView.BufferType.SPANNABLE);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Asks ConversationManager to build its cached screen and from then on allows the prebuilt
     * conversation rows to be reused.
     */
    public void viewDidAppear() {
        ConversationManager.INSTANCE.createCasheScreen();
        isViewDidAppear = true;
    }

    /**
     * Binds an address-book contact: avatar, app badge, highlighted name and divider. A null
     * contact leaves the holder as it was.
     */
    private void fillContactView(Contact contact, ContactViewHolder holder, int position) {
        if (contact == null) {
            return;
        }

        // The avatar is loaded only for contacts with a non-empty identifier. It uses the profile
        // picture suffix if present, otherwise the first number's full form, and otherwise that
        // number converted to E.164 without the plus. When none of these exists, no load is
        // started.
        if (!contact.getIdentifire().equals("")) {
            String url = null;
            if (!TextUtils.isEmpty(contact.getPpUriSuffix())) {
                url = contact.getPpUriSuffix();
            } else if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                if (!TextUtils.isEmpty(contact.getContactNumbers().get(0).getFullNumber())) {
                    url = contact.getContactNumbers().get(0).getFullNumber();
                } else if (!TextUtils.isEmpty(contact.getContactNumbers().get(0).getNumber())) {
                    url = ZangiEngineUtils.getE164WithoutPlus(contact.getContactNumbers().get(0).getNumber(), ZangiEngineUtils.getZipCode(), true);
                }
            }

            if (url != null) {
                EsyLoader.INSTANCE.loadAvatar(mContext, holder.avatarIcon, url, null, false, R.drawable.ic_default_contact_avatar, null);
            }
        }

        if (contact.isZangi()) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // The name goes through locale number formatting before the search key is highlighted in
        // it.
        String name = ProjectUtils.localeFormatNumber(contact.getName());
        ProjectUtils.highlightText(holder.name, name, searchKey, TextView.BufferType.SPANNABLE);
        // Some contact layouts have no divider view, hence the null check.
        if (holder.divider != null) {
            if (showDividers) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a matching message: its date, a preview from setLastMsg with an empty draft, and the
     * name of the conversation it belongs to. If that conversation is not in storage, the method
     * returns before the name and divider are set.
     */
    private void fillMessages(BaseChatHistoryViewHolder holder, int position, ZangiMessage message) {
        ((TextView) holder.dataText).setText(ZangiDateTimeUtils.getDateForConversationHistory(message.getTime(), mContext));
        setLastMsg(holder, message, message.getMessageType(), "", position);
        Conversation ci = Engine.getInstance().getStorageService().getConversationItemByChat(message.getChat());
        if (ci == null) {
            return;
        }
        // Conversations marked as from the server show their display number instead of a name.
        if (ci.isFromServer()) {
            holder.conversation_history_item_name.setText(ci.getDisplayNumber());
        } else {
            holder.conversation_history_item_name.setText(ci.getName());
        }
        if (showDividers) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
    }

    /**
     * Renders message text in one of three ways. When the message info is missing or has the smile
     * flag set to 1 or -1, emoji parsing and HTML building run on the background executor and the
     * result is posted back to the main thread. Otherwise, with a search key, the same work is
     * done inline and highlighted. Otherwise the text is set as is. A null text leaves the view
     * unchanged.
     */
    void setLastMessageText(final ZangiMessage message, final String lastMsg, final TextView lastMsgText) {

        if (lastMsg == null) {
            return;
        }

        if (message.getZangiMessageInfo() == null || message.getZangiMessageInfo().getHasSmile() == 1 || message.getZangiMessageInfo().getHasSmile() == -1) {
            MainApplication.Companion.getMainExecutor().execute(() -> {
                final StringBuilder builder = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(lastMsg, builder);
                final Spanned finalText = Html.fromHtml(builder.toString(), new SmileGetterItem(mContext.getResources(), false), null);
                UIUtils.setCentredSpan(builder.length(), finalText);
                MainApplication.Companion.getMainHandler().post(() -> {
                    // The view may have been recycled to another message while parsing ran;
                    // setLastMsg tags the view with the message id, so a result is applied only
                    // while the tag still matches.
                    if (lastMsgText.getTag() != null && lastMsgText.getTag().equals(message.getMsgId())) {
                        ProjectUtils.highlightText(lastMsgText, finalText, searchKey, TextView.BufferType.SPANNABLE);
                    }
                });
            });
        } else if (searchKey != null && !searchKey.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            SmileGetterItem.Companion.parseEmojisResult(lastMsg, builder);
            Spanned finalText = Html.fromHtml(builder.toString(), new SmileGetterItem(mContext.getResources(), false), null);
            UIUtils.setCentredSpan(builder.length(), finalText);
            ProjectUtils.highlightText(lastMsgText, finalText, searchKey, TextView.BufferType.SPANNABLE);
        } else {
            lastMsgText.setText(lastMsg);
        }
    }

    /**
     * Maps delivery status to an icon: pending, sent (pre-acknowledged or received by the server)
     * or delivered. Seen overrides all of them, and any other status gives 0, meaning no icon.
     */
    private int getStatusImage(ZangiMessage message) {
        int zangiImg = 0;

        if (message.getStatus() == MessageStatus.pending) {
            zangiImg = R.drawable.status_trying_big;
        } else if (message.getStatus() == MessageStatus.preAckServer || message.getStatus() == MessageStatus.serverRecived) {
            zangiImg = R.drawable.status_sent_big;
        } else if (message.getStatus() == MessageStatus.delivery) {
            zangiImg = R.drawable.status_delivered_big;
        }

        if (message.isSeen()) {
            zangiImg = R.drawable.status_seen_big;
        }
        return zangiImg;
    }

    /**
     * Fills the preview line from the message type. The text is cleared and the view is tagged
     * with the message id first, so a recycled view shows no stale preview and late background
     * results can be checked against the tag.
     */
    private void setLastMsg(BaseChatHistoryViewHolder holder, ZangiMessage message, MessageType msgType, String incompleteText, int pos) {
        holder.last_message.setText("");
        holder.last_message.setTag(message.getMsgId());
        // A message without an id gets an empty date. It shows either the info text for group
        // events or, when given, the draft text.
        if (message.getMsgId() == null) {
            ((TextView) holder.dataText).setText("");
            if (TextUtils.isEmpty(incompleteText)) {
                switch (msgType) {
                    case join:
                    case kick:
                    case leave:
                    case changename:
                    case change_avatar:
                    case delete:
                        SearchUtils.setInfoText(mContext, holder.last_message, message);
                        break;
                    default:
                        holder.last_message.setText("");
                        break;
                }
            } else {
                setLastMessageText(message, incompleteText, holder.last_message);
            }

        } else {
            switch (msgType) {
                case join:
                case kick:
                case leave:
                case changename:
                case change_avatar:
                case delete:
                    SearchUtils.setInfoText(mContext, holder.last_message, message);
                    break;
                case image:
                case thumb_image:
                    if (message.isGif()) {
                        holder.last_message.setText(R.string.gif_message);
                    } else {
                        holder.last_message.setText(R.string.image_message);
                    }
                    break;
                case voice:
                    holder.last_message.setText(R.string.voice_message);
                    break;
                case video:
                case thumb_video:
                    holder.last_message.setText(R.string.video_message);
                    break;
                case file:
                    ZangiFileInfo zangiFileInfo = message.getZangiFileInfo();
                    // Without file info the method returns with the preview left empty.
                    if (zangiFileInfo == null) {
                        return;
                    }
                    FileExtensionType fileExtensionType = ZangiFileUtils.getFileExtensionType(zangiFileInfo.getFileType());
                    // Audio files get the audio label and return; any other file shows its file
                    // name, or the generic file label when it has none.
                    switch (fileExtensionType) {
                        case AUDIO:
                            holder.last_message.setText(R.string.audio_message);
                            return;
                    }
                    if (message.getFileName() != null && !message.getFileName().isEmpty()) {
                        holder.last_message.setText(message.getFileName());
                    } else {
                        holder.last_message.setText(R.string.file_message);
                    }
                    break;
                case text:
                    // Chooses between the draft text and the message body. An incoming message
                    // uses its body unless it has been seen and a draft exists, while an outgoing
                    // one uses the draft whenever it is non-empty. fillMessages always passes an
                    // empty draft, so search rows show the message body.
                    if (message.isIncoming()) {
                        if (!message.isSeen() || TextUtils.isEmpty(incompleteText)) {
                            incompleteText = message.getMsg();
                        }
                    } else {
                        if (TextUtils.isEmpty(incompleteText)) {
                            incompleteText = message.getMsg();
                        }
                    }
                    setLastMessageText(message, incompleteText, holder.last_message);
                    break;
                case location:
                    holder.last_message.setText(R.string.location_message);
                    break;
                case sticker:
                    holder.last_message.setText(R.string.sticker_message);
                    break;
                default:
                    String messageText = message.getMsg();
                    if (messageText != null) {
                        holder.last_message.setText(messageText);
                    } else {
                        holder.last_message.setText("");
                    }

                    break;
            }
        }
    }

    /**
     * Receives long-press selections and finished searches. publishResults calls it without a null
     * check, so it must be set before a filter publishes results.
     */
    public ChatSearchAdapterDelegate delegate;

    public interface ChatSearchAdapterDelegate {
        void onItemLongClicked(ConversationListItem contactsListItem);

        void onSearchFinished(List<Object> users);
    }

    /**
     * Android's Filter calls performFiltering on a worker thread and publishResults on the main
     * thread. Only publishResults touches the adapter, and the isEmpty field carries the
     * empty-query flag from the first call to the second.
     */
    public class SearchFilter extends Filter {

        /**
         * When true, conversations the user was kicked from are left out of the searched chats.
         */
        public boolean removeLeftGroups;
        private boolean isEmpty;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint == null) {
                constraint = "";
            }

            String query = constraint.toString().toLowerCase();

            // The adapter's search key is set on the main thread by publishResults, from the
            // constraint of the pass being published.

            List<Object> searchItems = new ArrayList<>();

            isEmpty = false;
            // An empty query returns every stored conversation unsorted and without section
            // titles; update sorts them afterwards.
            if (TextUtils.isEmpty(query) || constraint.equals("")) {

                List<Conversation> conversations = new ArrayList<>(Engine.getInstance().getStorageService().getConversations());
                FilterResults results = new FilterResults();
                results.values = conversations;
                results.count = conversations.size();
                isEmpty = true;
                return results;

            } else {

                List<Conversation> conversations = new ArrayList<>();
                // Storage may return other objects, so only Conversation instances are kept.
                for (Object obb : Engine.getInstance().getStorageService().getConversations()) {
                    if (obb instanceof Conversation) {
                        conversations.add((Conversation) obb);
                    }
                }

                if (removeLeftGroups) {
                    Iterator<Conversation> iterator = conversations.iterator();
                    while (iterator.hasNext()) {
                        Conversation conversation = iterator.next();

                        if (conversation.getZangiMessages() != null && conversation.getZangiMessages().getMsg() != null) {
                            conversation.getZangiMessages().getZangiMessageInfo();
                        }

                        if (conversation.isKicked()) {
                            iterator.remove();
                        }
                    }
                }

                // Messages are searched in storage with the lowercased query and listed after the
                // other sections.
                List<ZangiMessage> messages = Engine.getInstance().getStorageService().getSearchMessages(query);

                Map<String, Conversation> cons = new HashMap<>();
                List<String> contains = new ArrayList<>();
                List<Conversation> items = new ArrayList<>();

                String que = query.toLowerCase();
                String queryWithSpace = " " + que;
                // Groups match when the name starts with the query or has a word starting with it.
                // For one-to-one chats, a profile display name is tested the same way, then the
                // conversation name is tested for the query anywhere. Example with the query "an":
                // a group "Team Anna" matches through " an", while a group "Dan Team" does not,
                // but a chat named "Dan" does through the substring test. Unmatched chats, and any
                // chat without a profile, are held in cons by number for the contact pass.
                for (Conversation contact : conversations) {
                    if (contact.isGroup()) {
                        String name = contact.getName().toLowerCase();
                        if (name.startsWith(que) || name.contains(queryWithSpace)) {
                            items.add(contact);
                        }
                    } else {
                        String e164 = ZangiEngineUtils.getNumberFromJid(contact.getConversationJid());
                        Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(e164);
                        if (profile != null) {
                            if (!TextUtils.isEmpty(profile.getDisplayName())) {
                                String nameProfileL = profile.getDisplayName().toLowerCase();
                                if (nameProfileL.startsWith(que) || nameProfileL.contains(queryWithSpace)) {
                                    items.add(contact);
                                } else {
                                    String name = contact.getName().toLowerCase();
                                    if (name.contains(que) || name.contains(queryWithSpace)) {
                                        items.add(contact);
                                    } else {
                                        cons.put(e164, contact);
                                    }
                                }
                            } else {
                                String name = contact.getName().toLowerCase();
                                if (name.contains(que) || name.contains(queryWithSpace)) {
                                    items.add(contact);
                                } else {
                                    cons.put(e164, contact);
                                }
                            }
                        } else {
                            cons.put(e164, contact);
                        }
                    }
                }

                // Numbers of the one-to-one chats that already matched by name, so their
                // address-book contacts are not listed again under other contacts.
                List<String> matched = new ArrayList<>();
                for (Conversation c : items) {
                    if (!c.isGroup()) {
                        matched.add(ZangiEngineUtils.getNumberFromJid(c.getConversationJid()));
                    }
                }

                List<Contact> otherContacts = new ArrayList<>();

                List<Contact> matchedContacts = ContactList.INSTANCE.searchContactsWithNumbers(query, 1, true);

                // For each contact found by name or number, every number is converted to E.164
                // without the plus. A held-back chat with that number is promoted into the chat
                // results once per number. A contact with no chat at all, neither held back nor
                // already matched, goes to the other-contacts section.
                for (Contact contact : matchedContacts) {
                    boolean noConversation = true;
                    for (ContactNumber cN : contact.getContactNumbers()) {
                        String e164 = ZangiEngineUtils.getE164WithoutPlus(cN.getNumber(), mZipCode, false);
                        if (cons.containsKey(e164)) {
                            if (!contains.contains(e164)) {
                                contains.add(e164);
                            }
                            cons.put(e164, cons.get(e164));
                            noConversation = false;
                        } else if (matched.contains(e164)) {
                            noConversation = false;
                        }
                    }
                    if (noConversation) {
                        otherContacts.add(contact);
                    }
                }

                if (!contains.isEmpty()) {
                    for (String e164 : contains) {
                        items.add(cons.get(e164));
                    }
                }

                // Both lists use their natural ordering here; update then re-sorts the
                // conversation rows with sortList.
                Collections.sort(items);
                Collections.sort(otherContacts);

                // Sections are emitted in the fixed order chats, other contacts, messages, and a
                // section title is added only when its section has rows.
                if (!items.isEmpty()) {
                    searchItems.add(ObjTypesEnum.TITLE_CHAT_CONTACTS);
                    searchItems.addAll(items);
                }

                if (!otherContacts.isEmpty()) {
                    searchItems.add(ObjTypesEnum.TITLE_OTHER_CONTACTS);
                    searchItems.addAll(otherContacts);
                }

                if (messages.size() > 0) {
                    searchItems.add(ObjTypesEnum.TITLE_MESSAGES);
                }
                searchItems.addAll(messages);

                FilterResults results = new FilterResults();
                results.values = searchItems;
                results.count = searchItems.size();
                return results;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {

            if (result == null) {
                return;
            }

            // The update goes ahead only for a non-empty query, or for the empty-query path that
            // performFiltering flagged through isEmpty. The key comes from this pass's constraint;
            // isEmpty is a field, so it reflects the most recent filtering pass.
            String key = constraint == null ? "" : constraint.toString().toLowerCase();
            if (!(!TextUtils.isEmpty(key) && !constraint.equals("")) && !isEmpty) {
                return;
            }

            // Both paths of performFiltering return an ArrayList, which is what this cast relies
            // on.
            final ArrayList<Object> list = (ArrayList) result.values;
            if (list == null) {
                return;
            }

            // The adapter is updated before the delegate is told, so the delegate sees the list
            // already on screen.
            update(list, key);
            delegate.onSearchFinished(list);
        }

    }
}
