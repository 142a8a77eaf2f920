/*
 * Feeds a RecyclerView with contact rows, favorite rows, letter and title headers, action rows and
 * a "not found" row, each chosen by the view type that its ContactWrapper reports. Lists arrive
 * through setItems, update or the SearchFilter. The filter builds a result list from the shared
 * ContactList on the filtering thread, and publishResults then swaps it into contactListFiltered,
 * which every read goes through. onCreateViewHolder wires one click listener per view that
 * dispatches on the type bound at click time, either to the owning ScreenTabContacts or, in call
 * mode, to a conference delegate. A CONTACT_CHANGED notification carrying an identifier refreshes
 * just the matching row.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.enums.SearchFilterType;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.ContactWrapper;
import com.zalrebex.project.core.model.http.SearchWithNickNameRequestUserModel;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.items.ContactTabAdapterItem;
import com.zalrebex.project.managers.DrawableManager;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.groupcall.IConferenceCallService;
import com.zalrebex.project.screens.interfaces.ContactTabAdapterDelegate;
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount;
import com.zalrebex.project.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Also a SectionIndexer, with one section per row, and a Filterable whose filter replaces the
 * displayed list.
 */
public class ContactTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, Filterable {

    private static final String TAG = ContactTabAdapter.class.getName();
    /**
     * Used for strings, drawables, item view construction and starting the add-contact activity.
     */
    private final Context context;

    /**
     * Source list set by setItems, update and the empty-constraint branch of the filter; guarded
     * by itemsSyncObject when it is reassigned.
     */
    private List<ContactWrapper> mItems = new ArrayList<ContactWrapper>();
    private final Object itemsSyncObject = new Object();

    /**
     * The list actually displayed: getItemCount, binding and click handling all read it, and it is
     * only swapped whole through setContactListFiltered under listLock.
     */
    private List<ContactWrapper> contactListFiltered = new ArrayList<ContactWrapper>();
    private final Object listLock = new Object();

    /**
     * One entry per displayed row, holding the wrapper's name; rebuilt whenever the list changes
     * and may be null before the first change.
     */
    private String[] sections;
    /**
     * ALL lets any contact match a search; any other value keeps only contacts or numbers carrying
     * the isZangi flag.
     */
    private SearchFilterType searchType = SearchFilterType.ALL;
    private ScreenTabContacts.ForWhichScreen forWhichScreen;
    /**
     * Text currently searched for; an empty or null key makes bound rows show the plain name
     * instead of highlighted search text.
     */
    private String searchKey;
    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime, shared by all rows for
     * the 100 ms debounce.
     */
    private Long mLastClickTime = 0L;
    /**
     * Held weakly, so get() may return null once the delegate is collected; publishResults checks
     * for that.
     */
    private WeakReference<ContactTabAdapterDelegate> contactTabAdapterDelegate;
    /**
     * Check state per contact id, consulted by fillContactView on screens other than GROUP_INFO.
     */
    private HashMap<Long, Boolean> checkBoxSelectedMap;
    /**
     * Numbers already picked; GROUP_INFO check boxes and not-found rows are checked against its
     * values.
     */
    private Map<Integer, ContactNumber> selectedContactList = new HashMap<Integer, ContactNumber>();
    /**
     * Receives most row clicks; the call-mode constructor leaves it null.
     */
    private ScreenTabContacts listFragment;

    /**
     * Chat mode: the filter loads conversation contacts, and an empty search result gets a
     * not-found row.
     */
    private boolean mIsForChat = false;
    /**
     * Set only by the conference constructor; it routes contact-row clicks to
     * conferenceCallDelegate and selects the conversation contact list in the filter.
     */
    private boolean mIsInCall = false;
    /**
     * Like mIsForChat, it leads to a not-found row when a non-empty search finds nothing.
     */
    private boolean mIsContactTabWithButtons = false;
    private WeakReference<IConferenceCallService> conferenceCallDelegate;


    /**
     * Call-mode constructor: no list fragment and no adapter delegate are kept, and contact rows
     * report their position to the conference service.
     */
    public ContactTabAdapter(Context context, ScreenTabContacts.ForWhichScreen _forScreen, IConferenceCallService conferenceCallDelegate) {
        this.conferenceCallDelegate = new WeakReference<>(conferenceCallDelegate);
        this.context = context;
        this.forWhichScreen = _forScreen;
        this.mIsInCall = true;
        addObservers();
    }

    /**
     * Regular constructor used by the contacts screen; clicks are sent to listFragment and
     * empty-state changes to the delegate.
     */
    public ContactTabAdapter(ScreenTabContacts listFragment, Context context, ScreenTabContacts.ForWhichScreen _forScreen, ContactTabAdapterDelegate contactTabAdapterDelegate) {
        this.context = context;
        this.contactTabAdapterDelegate = new WeakReference<ContactTabAdapterDelegate>(contactTabAdapterDelegate);
        this.listFragment = listFragment;
        this.forWhichScreen = _forScreen;

        addObservers();
    }

    /**
     * Returns true when at least one number reports isZangi() == 1; a null or empty list gives
     * false.
     */
    public boolean hasZnumber(List<ContactNumber> numbers) {
        if (numbers != null && !numbers.isEmpty()) {
            boolean hasZ = false;
            List<ContactNumber> filteredList = new ArrayList<ContactNumber>(numbers.size());
            Iterator iterator = numbers.iterator();

            while (iterator.hasNext()) {
                ContactNumber n = (ContactNumber) iterator.next();
                if (n.isZangi() == 1) {
                    filteredList.add(n);
                    hasZ = true;
                }
            }

            return hasZ;
        } else {
            return false;
        }
    }


    private void addObservers() {
        // Registers this adapter as the observer; the payload is expected to be a contact
        // identifier String, and anything else is ignored.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONTACT_CHANGED, payload -> {
            if (payload == null) {
                return Unit.INSTANCE;
            }

            Object obj = null;
            if (payload instanceof String) {
                obj = payload;
            }
            if (obj == null) {
                return Unit.INSTANCE;
            }
            String contactIdentifire = null;
            if (obj instanceof String) {
                contactIdentifire = (String) obj;
            }
            // Looks the identifier up in the displayed list; a contact not shown right now gives
            // -1, so no row is refreshed.
            int pos = getContactPosition(contactIdentifire);
            if (pos == -1) {
                return Unit.INSTANCE;
            }
            notifyItemChanged(pos);

            return Unit.INSTANCE;
        });
    }

    /**
     * Linear scan of the displayed list comparing the wrapped contact's identifier; rows without a
     * contact, such as headers, are skipped and the first match wins.
     */
    public int getContactPosition(String identifier) {
        List<ContactWrapper> contactListFiltered = getContactListFiltered();
        for (int i = 0; i < contactListFiltered.size(); i++) {
            Contact contact = contactListFiltered.get(i).getContactObj();
            if (contact != null && contact.getIdentifire().equals(identifier)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the wrapper at the index, or null after logging when the index is outside the
     * displayed list.
     */
    public Object getItem(int i) {
        if (getContactListFiltered() == null)
            return null;

        try {
            return getContactListFiltered().get(i);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage() + e.getCause());
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // Zero when no filtered list is set, so RecyclerView sees an empty list.
        return getContactListFiltered() == null ? 0 : getContactListFiltered().size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Collects every displayed row whose contact belongs to the given number and swaps each
     * match's contact for the first contact of the stored number, so those rows can be rebound
     * with fresh data.
     */
    public List<Integer> getItemPosition(String number) {
        List<Integer> pos = new ArrayList<Integer>();
        List<ContactWrapper> contactListFiltered = getContactListFiltered();
        for (int i = 0; i < contactListFiltered.size(); i++) {
            // Rows without a contact object skip straight to the favorite check below.
            if (contactListFiltered.get(i).getContactObj() == null) {
            } else if (TextUtils.isEmpty(contactListFiltered.get(i).getContactObj().getPpUriSuffix())) {
                // A row contact without a URI suffix is reloaded from storage by identifier, and
                // the stored copy is matched instead.
                Contact contact = ZangiEngine.getInstance().getStorageService().getContactByIdentifire(contactListFiltered.get(i).getContactObj().getIdentifire());
                if (contact != null) {
                    // A match is a stored suffix equal to the number, for example a suffix "37411"
                    // matching the number "37411"; otherwise any of the contact's numbers whose
                    // email equals it counts.
                    if (!TextUtils.isEmpty(contact.getPpUriSuffix()) && contact.getPpUriSuffix().equals(number)) {
                        ContactNumber numberItem = ZangiEngine.getInstance().getStorageService().getContactNumber(contact.getPpUriSuffix(), null);
                        if (numberItem != null) {
                            contact = numberItem.getFirstContact();
                        }

                        if (contact != null) {
                            contactListFiltered.get(i).setContactObj(contact);
                        }
                        pos.add(i);
                    } else {
                        if (contact.getContactNumbers().size() > 0) {
                            for (ContactNumber numberItem : contact.getContactNumbers()) {
                                // Only the first number with a matching email adds the row index,
                                // because of the break.
                                if (numberItem.getEmail() != null && numberItem.getEmail().equals(number)) {
                                    numberItem = ZangiEngine.getInstance().getStorageService().getContactNumber(contact.getPpUriSuffix(), null);
                                    if (numberItem != null) {
                                        contact = numberItem.getFirstContact();
                                    }

                                    if (contact != null) {
                                        contactListFiltered.get(i).setContactObj(contact);
                                    }
                                    pos.add(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Rows that already have a suffix are compared directly, without a contact lookup
                // by identifier.
                if (contactListFiltered.get(i).getContactObj().getPpUriSuffix().equals(number)) {
                    ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(contactListFiltered.get(i).getContactObj().getPpUriSuffix(), null);
                    Contact contact = contactNumber == null ? null : contactNumber.getFirstContact();
                    if (contact != null) {
                        contactListFiltered.get(i).setContactObj(contact);
                    }
                    pos.add(i);
                }
            }
            // Guard so the favorite check below does not index past the end of the list.
            if (i >= contactListFiltered.size()) {
                break;
            }

            // Favorite rows are matched through their stored contact's suffix and can add an index
            // in addition to the contact check above.
            if (contactListFiltered.get(i).getFavoriteObj() != null) {
                Contact contact = ZangiEngine.getInstance().getStorageService().getContactByIdentifire(contactListFiltered.get(i).getFavoriteObj().getIdentifire());
                if (contact != null && !TextUtils.isEmpty(contact.getPpUriSuffix()) && contact.getPpUriSuffix().equals(number)) {
                    pos.add(i);
                }
            }
        }
        return pos;
    }


    @Override
    public int getItemViewType(int position) {
        // The type comes from the wrapper, so the same values drive onCreateViewHolder's click
        // dispatch and onBindViewHolder's switch.
        ContactWrapper item = getContactListFiltered().get(position);
        return item.getItemViewType();
    }

    /**
     * Unlike getContactPosition, it compares the wrapper's own identifier, so rows without a
     * contact object can match too; -1 means not found.
     */
    public int getPosition(String identifier) {
        if (getContactListFiltered().size() > 0) {
            for (int i = 0; i < getContactListFiltered().size(); i++) {
                if (getContactListFiltered().get(i).getIdentifier() != null) {
                    if (getContactListFiltered().get(i).getIdentifier().equals(identifier)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Each holder gets its own item view built for the current screen; the type argument is
        // not used here, because the real type is set on the view at bind time.
        final ContactTabAdapterItem view = new ContactTabAdapterItem(context, forWhichScreen);
        final RecyclerView.ViewHolder holder = new ContactHolder(view);
        // This reads the view's type right after construction, before any bind, and adds the
        // ripple background only when that type is 0.
        if (view.getViewType() == 0) {
            view.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }
        // One listener per view; it reads the type that onBindViewHolder last set, so recycled
        // views dispatch according to their current row.
        view.setOnClickListener(v -> {
            // Clicks closer than 100 ms to the previous accepted one are dropped, for any row.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 100) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            ContactTabAdapterItem itemView = (ContactTabAdapterItem) v;
            // view types as returned by ContactWrapper.getItemViewType()
            switch (itemView.getViewType()) {
                case 0: {
                    // Call-mode adapters have no listFragment, so contact taps go to the
                    // conference service with the adapter position.
                    if (!mIsInCall) {
                        listFragment.OnClickListener(v, holder.getAdapterPosition());
                    } else {
                        conferenceCallDelegate.get().contactScreenItemClick(holder.getAdapterPosition());
                    }
                }
                break;

                case 1: {
                    List<ContactWrapper> contactListFiltered = getContactListFiltered();

                    // getAdapterPosition can be -1 (no position) or stale after the list has been
                    // swapped, hence the bounds check before reading.
                    int pos = holder.getAdapterPosition();

                    if (pos != -1 && pos < contactListFiltered.size()) {
                        ContactWrapper contactWrapper = contactListFiltered.get(pos);
                        listFragment.getOnFavoriteClickLsitener().onClick(contactWrapper.getFavoriteObj());
                    }
                }
                break;

                case 8: {
                    listFragment.itemAddToFavoriteClick();
                }
                break;

                case 7: {
                        listFragment.itemInviteFrinedsClick(itemView);
                }
                break;


                case 14: {
                    listFragment.itemCreateGroupClick();
                }
                break;

                case 17: {
                    listFragment.itemGroupCallClick();
                }
                break;

                case 12: {
                    listFragment.itemCreateChannelClick();
                }
                break;

                case 10: {
                    BaseScreen.getScreenService().showFragment(ScreenMyAccount.class);
                }
                break;

                case 5: {
                    listFragment.OnClickListener(v, holder.getAdapterPosition());
                }
                break;

                case 13: {
                    int pos = holder.getAdapterPosition();

                    // Contact search rows open a conversation on the screen with buttons and the
                    // contact info page on other screens.
                    if (pos != -1 && pos < contactListFiltered.size()) {
                        if (forWhichScreen == ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS) {
                            listFragment.openConversationInContactsSearch(contactListFiltered.get(pos));
                        } else {
                            listFragment.openContactInfoPage(contactListFiltered.get(pos));
                        }
                    }
                }
                break;
                case 18: {
                    // Opens a one-to-one conversation with a fixed identifier through
                    // openConversation.
                    openConversation("12125551212");
                }
                break;
                case 16:
                    // Starts the add-contact activity with empty fields and mode 2.
                    AbstractZangiActivity.startAddContactActivity(context, "", "" ,"", 2);
                    break;
                default:
                    break;
            }
        });

        // Only favorite rows react to long clicks; returning true consumes the event for every row
        // type.
        view.setOnLongClickListener(v -> {
            ContactTabAdapterItem itemView = (ContactTabAdapterItem) v;
            if (itemView.getViewType() == 1) {
                List<ContactWrapper> contactListFiltered = getContactListFiltered();
                int pos = holder.getAdapterPosition();
                if (pos != -1 && pos < contactListFiltered.size()) {
                    ContactWrapper contactWrapper = contactListFiltered.get(pos);

                    listFragment.getOnFavoriteClickLsitener().onLongClick(contactWrapper.getFavoriteObj());
                }

            }
            return true;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards against binding a position that is no longer in the displayed list, after a swap
        // for example; the row is left as it was and the size is logged.
        if (getItemCount() <= 0 || position > getItemCount() - 1) {
            Log.e(TAG, "size  ===== " + getItemCount());
            return;
        }

        ContactWrapper contactWrapper = getContactListFiltered().get(position);
        // Same value as getItemViewType(position), which the switch below and the click listener
        // both rely on.
        int viewType = holder.getItemViewType();

        ContactTabAdapterItem itemView = (ContactTabAdapterItem) holder.itemView;
        // Reset first because views are recycled: only header types set single-letter mode again
        // below.
        itemView.setSingleLetter(false);
        itemView.setViewType(viewType);

        // The tap-to-select label is hidden on every bind, whatever the row type.
        if (itemView.getMTvTapToSelect() != null) {
            itemView.getMTvTapToSelect().setVisibility(View.GONE);
        }

        switch (viewType) {
            case 0:
                fillContactView(contactWrapper, itemView);
                break;
            case 1:
                fillFavoriteView(contactWrapper, (ContactHolder) holder);
                break;

            // Letter header: shows the wrapper's real name, with no background and no click
            // handling.
            case 2:
                itemView.getLetterTextView().setText(contactWrapper.getRealName());
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                break;
            case 6:
                itemView.getLetterTextView().setText(context.getString(R.string.favorites));
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                break;
            case 9:
                itemView.getLetterTextView().setText(context.getString(R.string.you));
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                break;

            // Action rows reuse the invite-friend layout, then set a title and an icon.
            case 7:
                itemView.setIsInviteFreand();
                itemView.configureItem(context.getString(R.string.title_invite_to_zangi), DrawableManager.INSTANCE.getInviteFriendDrawable(context), false);
                break;

            case 14:
                itemView.setIsInviteFreand();
                itemView.configureItem(context.getString(R.string.create_group), DrawableManager.INSTANCE.getCreateGroupDrawable(), false);
                break;

            case 17:
                itemView.setIsInviteFreand();
                itemView.configureItem(context.getString(R.string.new_group_call), DrawableManager.INSTANCE.getCreateGroupDrawable(), false);
                break;

            case 12:
                itemView.setIsInviteFreand();
                itemView.configureItem("Create Chanel", DrawableManager.INSTANCE.getChannelDrawable(), false);
                break;

            case 18:
                itemView.configureItem(context.getString(R.string.volta_support), ContextCompat.getDrawable(context, R.drawable.volta_icon), false);
                break;
            case 8:
                itemView.configureItem(context.getString(R.string.add_to_favorites), DrawableManager.INSTANCE.getFavoriteDrawable(context), false);
                break;
            case 10:
                // Type 10 is configured through the boolean overload, with no title or icon passed
                // here.
                itemView.configureItem(true);
                break;
            case 15:
                itemView.getLetterTextView().setText(context.getString(R.string.contacts_description));
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                // The description header counts every row, headers included: with 4 rows in total
                // it is hidden, with 5 or more it is shown.
                if (getItemCount() < 5) {
                    itemView.setVisibility(View.GONE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                fillNoFindedContact(contactWrapper, itemView);
                break;
            case 16:
                itemView.setIsInviteFreand();
                itemView.configureItem(context.getString(R.string.add_contact), DrawableManager.INSTANCE.getAddContactDrawable(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public Filter getFilter() {
        // A new filter instance on each call; all instances write the same adapter fields.
        return new SearchFilter();
    }

    public void setForChat(boolean isForChat) {
        mIsForChat = isForChat;
    }

    public void setContactTabWithButtons(boolean contactTabWithButtons) {
        mIsContactTabWithButtons = contactTabWithButtons;
    }

    public void setSearchType(SearchFilterType _type) {
        searchType = _type;
    }

    public void setForWhichScreen(ScreenTabContacts.ForWhichScreen _forScreen) {
        forWhichScreen = _forScreen;
    }

    /**
     * Resets searchKey and replaces mItems only; sections are rebuilt from the displayed list,
     * which this method leaves unchanged and does not notify.
     */
    public void setItems(List<ContactWrapper> _contactItemList) {
        searchKey = "";
        // A null list leaves everything but the cleared search key as it was.
        if (_contactItemList == null) {
            return;
        }
        synchronized (itemsSyncObject) {
            mItems = _contactItemList;
        }

        sections = new String[getContactListFiltered().size()];

        for (int i = 0; i < getContactListFiltered().size(); i++) {
            sections[i] = getContactListFiltered().get(i).getName();
        }

    }

    public List<ContactWrapper> getmItems() {
        return mItems;
    }

    /**
     * Swapping under listLock gives readers either the old or the new list whole; readers iterate
     * the returned reference outside the lock.
     */
    private void setContactListFiltered(List<ContactWrapper> _list) {
        synchronized (listLock) {
            contactListFiltered = _list;
        }
    }

    private List<ContactWrapper> getContactListFiltered() {
        synchronized (listLock) {
            return contactListFiltered;
        }
    }

    /**
     * Replaces both the source and the displayed list with the same instance, rebuilds sections
     * and redraws everything; a null list updates only the search key.
     */
    public synchronized void update(List<ContactWrapper> _contacts, String key) {
        this.searchKey = key;
        if (_contacts == null) {
            return;
        }
        synchronized (itemsSyncObject) {
            mItems = _contacts;
        }
        setContactListFiltered(_contacts);
        sections = new String[getContactListFiltered().size()];

        for (int i = 0; i < getContactListFiltered().size(); i++) {
            sections[i] = getContactListFiltered().get(i).getName();
        }

        this.notifyDataSetChanged();
    }

    public void setCheckBoxSelectedMap(HashMap<Long, Boolean> map) {
        checkBoxSelectedMap = map;
    }

    public void setSelectedContactList(Map<Integer, ContactNumber> map) {
        selectedContactList = map;
    }

    public Map<Integer, ContactNumber> getSelectedContactList() {
        return selectedContactList;
    }

    /**
     * Runs performFiltering on Filter's worker thread and publishResults on the main thread, so
     * only publishResults changes what RecyclerView sees.
     */
    class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // A null constraint is treated as empty, which reloads the full list for the current
            // mode.
            charSequence = charSequence == null ? "" : charSequence;
            String constraintStr = charSequence.toString();
            Collection<ContactWrapper> filteredItems = new ArrayList<ContactWrapper>();

            boolean shouldSetTapToSelect = false;
            int index = 0;
            ContactWrapper contactWrapper = null;
            // Empty constraint: the list is reloaded for the mode in order call, chat, screen with
            // buttons, then search type, and the result is mItems itself.
            if (charSequence.equals("")) {
                // When askContactPermissionIfNeeded(false, null) returns false, mItems becomes a
                // new empty list, so the published result is empty.
                if (!ContactsManager.INSTANCE.askContactPermissionIfNeeded(false, null)) {
                    mItems = new ArrayList<>();
                } else {
                    if (mIsInCall) {
                        setItems(ContactList.INSTANCE.getInternalContactWrappersForConversation());
                    } else if (mIsForChat) {
                        ArrayList<ContactWrapper> items = ContactList.INSTANCE.getInternalContactWrappersForConversation();
                        setItems(items);
                    } else if (forWhichScreen == ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS) {
                        setItems(ContactList.INSTANCE.getContactWrappersForConversationWithButtons());
                    } else {
                        if (searchType == SearchFilterType.ALL) {
                            setItems(ContactList.INSTANCE.getAllContactWrappers());
                        } else {
                            setItems(ContactList.INSTANCE.getInternalContactWrappers());
                        }
                    }
                }
                searchKey = constraintStr;
                FilterResults filterResults = new FilterResults();
                filterResults.values = mItems;
                filterResults.count = mItems.size();
                return filterResults;
            }
            synchronized (itemsSyncObject) {

                // && binds tighter than ||, so this path is taken for the plain contacts tab (all
                // three mode flags false) or any of the five listed screens; otherwise the
                // conversation contacts are searched.
                if (!mIsInCall && !mIsForChat && !mIsContactTabWithButtons ||
                        forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_CHANNEL ||
                        forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_GROUP ||
                        forWhichScreen == ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS ||
                        forWhichScreen == ScreenTabContacts.ForWhichScreen.SINGLE_CHAT ||
                        forWhichScreen == ScreenTabContacts.ForWhichScreen.GROUP_INFO) {
                    // The search always scans the full list from ContactList, not the currently
                    // displayed rows.
                    for (ContactWrapper contactWrapper1 : ContactList.INSTANCE.getAllContactWrappers()) {
                        Contact contact = contactWrapper1.getContactObj();
                        // Letter headers (type 2) are never part of search results.
                        if (contactWrapper1.getItemViewType() == 2) {
                            continue;
                        }

                        if (contact != null) {
                            // Names match case-insensitively: "ann" finds "Anna". Numbers and
                            // emails match by case-sensitive substring, and numbers flagged
                            // isHaveEmail match only through their email.
                            if (contact.getName() != null && contact.getName().toLowerCase().contains(constraintStr.toLowerCase()) && (searchType == SearchFilterType.ALL || contact.isZangi())) {
                                filteredItems.add(contactWrapper1);
                                continue;
                            } else if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                                for (ContactNumber contactNumber : contact.getContactNumbers()) {
                                    if ((contactNumber.getNumber() != null && contactNumber.getNumber().contains(constraintStr) && !contactNumber.isHaveEmail() || (contactNumber.getEmail() != null && contactNumber.getEmail().contains(constraintStr))) && (searchType == SearchFilterType.ALL || contactNumber.isZangi() == 1)) {
                                        filteredItems.add(contactWrapper1);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Wrappers without a contact object are kept only for an empty
                            // constraint string; the favorites header (type 6) is held back with
                            // its intended index instead of being added.
                            if (constraintStr.isEmpty()) {
                                if (contactWrapper1.getItemViewType() == 6) {
                                    index = filteredItems.size();
                                    contactWrapper = contactWrapper1;
                                } else {
                                    filteredItems.add(contactWrapper1);
                                }
                            }
                        }
                    }
                } else {
                    // Same matching rules as above, over the contacts used for conversations.
                    for (ContactWrapper contactWrapper1 : ContactList.INSTANCE.getInternalContactWrappersForConversation()) {
                        Contact contact = contactWrapper1.getContactObj();
                        if (contactWrapper1.getItemViewType() == 2) {
                            continue;
                        }

                        if (contact != null) {
                            if (contact.getName() != null && contact.getName().toLowerCase().contains(constraintStr.toLowerCase()) && (searchType == SearchFilterType.ALL || contact.isZangi())) {
                                filteredItems.add(contactWrapper1);
                                continue;
                            } else if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                                for (ContactNumber contactNumber : contact.getContactNumbers()) {
                                    if ((contactNumber.getNumber() != null && contactNumber.getNumber().contains(constraintStr) && !contactNumber.isHaveEmail() || (contactNumber.getEmail() != null && contactNumber.getEmail().contains(constraintStr))) && (searchType == SearchFilterType.ALL || contactNumber.isZangi() == 1)) {
                                        filteredItems.add(contactWrapper1);
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (constraintStr.isEmpty()) {
                                if (contactWrapper1.getItemViewType() == 6) {
                                    index = filteredItems.size();
                                    contactWrapper = contactWrapper1;
                                } else {
                                    filteredItems.add(contactWrapper1);
                                }
                            }
                        }
                    }
                    if (contactWrapper != null && shouldSetTapToSelect) {
                        ((ArrayList<ContactWrapper>) filteredItems).add(index, contactWrapper);
                    }
                    // In chat or button mode a non-empty search with no match yields one wrapper
                    // built with setNotFinded that carries the typed text.
                    if ((mIsForChat || mIsContactTabWithButtons) && filteredItems.isEmpty() && !constraintStr.isEmpty()) {
                        ContactWrapper item = new ContactWrapper();
                        item.setNotFinded(constraintStr);
                        filteredItems.add(item);
                    }
                }
                if (contactWrapper != null && shouldSetTapToSelect) {
                    ((ArrayList<ContactWrapper>) filteredItems).add(index, contactWrapper);
                }
                if ((mIsForChat || mIsContactTabWithButtons) && filteredItems.isEmpty() && !constraintStr.isEmpty()) {
                    ContactWrapper item = new ContactWrapper();
                    item.setNotFinded(constraintStr);
                    filteredItems.add(item);
                }
            }
            // Written on the filtering thread, so rows bound before publishResults runs may
            // already use the new key.
            searchKey = constraintStr;
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredItems;
            filterResults.count = filteredItems.size();

            // Sections are rebuilt here from the results, one name per row, before the results are
            // published.
            sections = new String[filteredItems.size()];
            for (int i = 0; i < filteredItems.size(); i++) {
                sections[i] = ((ArrayList<ContactWrapper>) filteredItems).get(i).getName();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A missing result becomes an empty list, so the displayed list is never set to null
            // here.
            if (results != null && results.values != null) {
                setContactListFiltered((ArrayList<ContactWrapper>) results.values);
            } else {
                setContactListFiltered(new ArrayList<ContactWrapper>());
            }
            // The delegate learns whether the list is empty only when it is still referenced.
            if (contactTabAdapterDelegate != null && contactTabAdapterDelegate.get() != null) {
                if (getContactListFiltered().isEmpty()) {
                    contactTabAdapterDelegate.get().isEmptyContact(true);
                } else {
                    contactTabAdapterDelegate.get().isEmptyContact(false);
                }
            }
            notifyDataSetChanged();
        }
    }


    /**
     * Binds the row for text that matched nothing: the typed text with a default avatar, plus a
     * check box on selection-type screens.
     */
    private void fillNoFindedContact(ContactWrapper contactWrapper, final ContactTabAdapterItem itemView) {
        itemView.configureItem(contactWrapper.getNotFinded(), DrawableManager.INSTANCE.getDefaultAvatarDrawable(), true);
        Boolean isSelected = false;
        if (forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_CHANNEL || forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_GROUP || forWhichScreen == ScreenTabContacts.ForWhichScreen.SINGLE_CHAT || forWhichScreen == ScreenTabContacts.ForWhichScreen.CONTACTS_TAB_With_BUTTONS || forWhichScreen == ScreenTabContacts.ForWhichScreen.GROUP_INFO) {
            SearchWithNickNameRequestUserModel model = contactWrapper.getSearchWithNickNameRequestUserModel();
            // The row counts as selected when any picked number equals the model's number, either
            // as is or as its full number.
            if (selectedContactList.size() > 0 && model != null) {
                Collection<ContactNumber> values = selectedContactList.values();

                for (ContactNumber number : values) {
                    if (number.getNumber().equals(model.getNumber()) || number.getFullNumber().equals(model.getNumber())) {
                        isSelected = true;
                        break;
                    } else {
                        isSelected = false;
                    }
                }
            }
            // The check box is only updated when the view already has one; this method never
            // creates it.
            if (itemView.getCheckBox() != null) {
                itemView.getCheckBox().setCheked(isSelected);
            }
        }
        // The invite label is hidden whenever the view already has one, because it does not apply
        // to a not-found row.
        if (itemView.getMLabelTextView() != null) {
            itemView.getLabelTextView().setVisibility(View.GONE);
        }
    }



    /**
     * Plain holder: all per-row state lives on the ContactTabAdapterItem view.
     */
    private class ContactHolder extends RecyclerView.ViewHolder {
        public ContactHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds a regular contact row: avatar, invite label, check box, name or highlighted search
     * text, and the added-to-group mark.
     */
    private void fillContactView(ContactWrapper contactWrapper, final ContactTabAdapterItem itemView) {

        // The avatar is loaded only for a contact with a non-empty identifier, so the view's
        // previous avatar is not replaced otherwise.
        if (contactWrapper.getContactObj() != null && !contactWrapper.getContactObj().getIdentifire().equals("")) {
            Contact contact = contactWrapper.getContactObj();
            itemView.imageView.loadAvatar(contact.getIdentifire());
        }
        // Ordinal equality here is the same as comparing the enum constants directly.
        Boolean isSelectionScreen = forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.SINGLE_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_INFO.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.CREATE_CHANNEL.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.CREATE_GROUP.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CALL.ordinal();
        // the invite label is shown only outside the selection screens
        if (!isSelectionScreen && (contactWrapper.getContactObj() != null) && !hasZnumber(contactWrapper.getContactObj().getContactNumbers()) && Constants.HAS_INVITE_FRIENDS) {
            itemView.getLabelTextView().setVisibility(View.VISIBLE);
            itemView.getLabelTextView().setOnClickListener(v -> listFragment.inviteOnClick(contactWrapper.getContactObj(), itemView));
        } else {
            if (itemView.getMLabelTextView() != null) {
                itemView.getLabelTextView().setVisibility(View.GONE);
            }
        }
        // These three screens need a check box, which is created once and then reused as the view
        // is recycled.
        if (forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_CHANNEL || forWhichScreen == ScreenTabContacts.ForWhichScreen.GROUP_CALL || forWhichScreen == ScreenTabContacts.ForWhichScreen.CREATE_GROUP) {
            if (itemView.getCheckBox() == null) {
                itemView.createCheckBox();
            }
        }
        // The state is set on every bind, with false as the default, so a recycled check box never
        // keeps the previous row's state.
        if (itemView.getCheckBox() != null && contactWrapper.getContactObj() != null) {
            // GROUP_INFO derives the state from selectedContactList by number; other screens look
            // the contact id up in checkBoxSelectedMap.
            if (forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_INFO.ordinal()) {
                itemView.getCheckBox().setCheked(isChecked(contactWrapper.getContactObj()));
            } else if (checkBoxSelectedMap != null && checkBoxSelectedMap.get(contactWrapper.getContactObj().getId()) != null) {
                itemView.getCheckBox().setCheked(checkBoxSelectedMap.get(contactWrapper.getContactObj().getId()));
            } else {
                itemView.getCheckBox().setCheked(false);
            }
        }
        // The getM accessors are null-checked before use, so parts the view lacks are left alone.
        if (itemView.getMLetterTextView() != null) {
            itemView.getLetterTextView().setVisibility(View.GONE);
        }

        if (itemView.getMSeperatorLineView() != null) {
            itemView.getSeperatorLineView().setVisibility(View.GONE);
        }


        // Without a search key the plain name view shows the display name; with a key the search
        // view shows it with the key highlighted.
        if (searchKey == null || searchKey.equals("")) {

            if (itemView.getMSearchTextView() != null) {
                itemView.getSearchTextView().setVisibility(View.GONE);
            }
            itemView.textView.setVisibility(View.VISIBLE);
            if (contactWrapper.getContactObj() != null) {
                itemView.textView.setText(contactWrapper.getContactObj().getDisplayName());

            }
        } else {
            itemView.textView.setVisibility(View.GONE);
            itemView.getSearchTextView().setVisibility(View.VISIBLE);
            if (contactWrapper.getContactObj() != null) {
                itemView.textView.setText(contactWrapper.getContactObj().getDisplayName());
            }
            ProjectUtils.highlightText(itemView.getSearchTextView(), contactWrapper.getContactObj().getDisplayName(), searchKey, TextView.BufferType.SPANNABLE);
        }
        // The selected mark shows for contacts flagged isAddGroup and is hidden otherwise, when
        // the view has one.
        if (contactWrapper.getContactObj() != null && contactWrapper.getContactObj().isAddGroup()) {
            itemView.getSelectedImageView().setVisibility(View.VISIBLE);
        } else {
            if (itemView.getMSelectedImageView() != null) {
                itemView.getSelectedImageView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when any of the contact's numbers is among selectedContactList's values (compared with
     * equals); false for a null contact or an empty selection.
     */
    private Boolean isChecked(Contact contact) {
        if (selectedContactList.size() > 0 && contact != null) {
            List<ContactNumber> number = contact.getContactNumbers();
            Boolean status = false;
            for (ContactNumber numberItem : number) {
                if (selectedContactList.values().contains(numberItem)) {
                    status = true;
                    break;
                } else {
                    status = false;
                }
            }
            return status;
        }
        return false;
    }


    /**
     * Binds a favorite row from getFavoriteObj, using the contact's name rather than its display
     * name.
     */
    private void fillFavoriteView(final ContactWrapper contactWrapper, final ContactHolder holder) {
        ContactTabAdapterItem itemView = (ContactTabAdapterItem)holder.itemView;
        itemView.setViewType(1);
        itemView.setSingleLetter(false);

        Contact contact = contactWrapper.getFavoriteObj();

        String displayName = null;

        if (contact != null) {
            displayName = contact.getName();
            itemView.imageView.loadAvatar(contact.getIdentifire());
            Boolean isSelectionScreen = forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.SINGLE_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_INFO.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.CREATE_CHANNEL.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.CREATE_GROUP.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CALL.ordinal();
            // Same invite rule as contact rows, except the favorite's own isZangi flag decides
            // instead of its numbers.
            if (!isSelectionScreen && (contactWrapper.getFavoriteObj() != null) && !contactWrapper.getFavoriteObj().isZangi() && Constants.HAS_INVITE_FRIENDS) {
                itemView.getLabelTextView().setVisibility(View.VISIBLE);
                itemView.getLabelTextView().setOnClickListener(v -> listFragment.inviteOnClick(contactWrapper.getFavoriteObj(), null));
            } else {
                if (itemView.getMLabelTextView() != null) {
                    itemView.getLabelTextView().setVisibility(View.GONE);
                }
            }
        } else {
            // A favorite wrapper without a contact shows no invite label and a null title.
            itemView.getLabelTextView().setVisibility(View.GONE);
        }

        // With a search key only highlighted text is shown; the plain title view is hidden.
        if (searchKey == null || searchKey.equals("")) {
            if (itemView.getMSearchTextView() != null) {
                itemView.getSearchTextView().setVisibility(View.GONE);
            }
            itemView.textView.setVisibility(View.VISIBLE);
            itemView.textView.setText(displayName);
        } else {
            itemView.textView.setVisibility(View.GONE);
            ProjectUtils.highlightText(itemView.getSearchTextView(), displayName, searchKey, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Opens the conversation with the user's own number, converted from the profile key to E.164
     * without the plus sign using the current zip code.
     */
    private void openPersonallMessage() {
        String number = ZangiEngineUtils.getE164WithoutPlus(Engine.getInstance().getZangiProfileService().getMyProfile().getKey(), ZangiEngineUtils.getZipCode(), false);
        Log.i(TAG, "!!!!!Start conversation with " + number);
        // A number that cannot be converted comes back null; the user then sees an invalid-number
        // toast and nothing opens.
        if (number == null) {
            Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored conversation is reused when one exists; otherwise a new single chat is
        // created for the number.
        Conversation conversation = Engine.getInstance().getStorageService().getConversationItemByChat(number);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.createSingleChat(number);
        }

        ConversationManager conversationManager = ConversationManager.INSTANCE;
        // The current conversation activity is finished first; then the conversation opens inside
        // HomeActivity's drawer layout when that activity exists, or standalone.
        conversationManager.finishActivity();
        HomeActivity homeActivity = HomeActivity.getInstance();
        if (homeActivity == null) {
            conversationManager.openConversation(conversation, null, null, null, false, false);
        } else {
            conversationManager.openConversation(conversation, homeActivity, R.id.drawer_layout, null, false, false);
        }
    }

    /**
     * Opens a one-to-one chat: a temporary conversation provides the jid used to find a stored
     * one, and the temporary one is used only when none is stored.
     */
    void openConversation(String identifier) {
        Log.i(TAG, "!!!!!Start conversation with " + identifier);
        Conversation conversation = new Conversation();
        conversation.setGroup(false);
        conversation.createSingleChat(identifier);
        Conversation existingConversation = Engine.getInstance().getStorageService().getConversationItemByChat(conversation.getConversationJid());
        if (existingConversation == null) {
            existingConversation = conversation;
        }

        ConversationManager conversationManager = ConversationManager.INSTANCE;
        // Optimized mode is set before opening; finishActivity runs only when the chat is opened
        // inside HomeActivity.
        conversationManager.setOptimizedConversation(true);
        HomeActivity homeActivity = HomeActivity.getInstance();
        if (homeActivity == null) {
            conversationManager.openConversation(existingConversation, null, null, null, false, false);
        } else {
            conversationManager.finishActivity();
            conversationManager.openConversation(existingConversation, homeActivity, R.id.drawer_layout, null, false, false);
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Changes only how rows are bound; nothing is redrawn until the next notify.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
