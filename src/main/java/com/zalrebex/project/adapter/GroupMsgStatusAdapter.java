/*
 * Shows, for one group message, a RecyclerView list that mixes section headers with per-user
 * status rows. Items of type MessageStatusInfo become user rows (view type 1), and any other
 * non-null object is cast to GroupMsgStatusInfoScreen.ListSection and shown as a header (view type
 * 0). setItems swaps in the list and starts a background thread. For each user with no local
 * contact, that thread fetches a profile and caches it with putProfileInMap, refreshing the list
 * on the main thread after each user. onBindViewHolder takes the name and avatar from the local
 * contact when one exists, otherwise from that cached profile.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.sms.GroupMsgStatusInfoScreen;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.screens.viewholders.MsgStatusInfoViewHolder;
import com.zalrebex.project.screens.viewholders.SectionViewHolder;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupMsgStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private ContactAvatarAndInitialLoder mImageLoader;
    /**
     * Mixed list of header objects and MessageStatusInfo rows; setItems replaces it wholesale, and
     * the background thread it starts walks this same list object.
     */
    private List<Object> items = new ArrayList<>();
    private final String TAG = GroupMsgStatusAdapter.class.getCanonicalName();

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions give -1, a value that neither onCreateViewHolder nor
        // onBindViewHolder has a case for.
        if (getItem(position) == null) {
            return -1;
        }
        // The type is decided only by class, so the list must hold just MessageStatusInfo rows and
        // ListSection headers, since every other object is later cast to ListSection.
        return getItem(position) instanceof MessageStatusInfo ? 1 : 0;
    }

    /**
     * Bounds-checked lookup that returns null instead of throwing; for example, position 5 in a
     * five-item list yields null.
     */
    private Object getItem(int _position) {
        if ((_position < 0) || (_position >= items.size())) {
            return null;
        }
        return items.get(_position);
    }

    public GroupMsgStatusAdapter(Context context) {
        mContext = context;
        mImageLoader = new ContactAvatarAndInitialLoder(context, R.drawable.ic_default_contact_avatar);
    }

    /**
     * Maps a status code to a header string resource; any status other than seen or delivery
     * returns 0.
     */
    private int getTitleByMsgStatus(int _status) {
        if (_status == MessageStatus.seen.getValue()) {
            return R.string.msg_status_seen_by;
        } else if (_status == MessageStatus.delivery.getValue()) {
            return R.string.msg_status_delivered_to;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                GroupMsgStatusInfoScreen.ListSection section = (GroupMsgStatusInfoScreen.ListSection) getItem(position);
                // getItem returns null only for an out-of-range position, and then nothing is
                // bound.
                if (section == null) {
                    return;
                }
                ((SectionViewHolder) holder).sectionName.setText(getTitleByMsgStatus(section.getStatus()));
                break;
            case 1:
                MessageStatusInfo item = (MessageStatusInfo) getItem(position);
                if (item == null) {
                    return;
                }
                MsgStatusInfoViewHolder msgInfoViewHolder = (MsgStatusInfoViewHolder) holder;
                // The time comes from the row's own status time, so it does not depend on which
                // branch below supplies the name.
                String dateVal = DateTimeUtils.getTimeForGroupMsgInfo(item.getStatusTime(), mContext);
                String name;
                // A local contact takes precedence. The other branch reads what backgroundTask
                // stored under the same user id, so a row bound before that store sees whatever
                // the map held at the time.
                Contact contact = ContactsManagerHelper.INSTANCE.getContactByKey(item.getUserId());
                if (contact != null) {
                    name = contact.getName();
                    mImageLoader.loadImage(contact, msgInfoViewHolder.getAvatar(), R.drawable.ic_default_contact_avatar);
                } else {
                    Profile profile = Engine.getInstance().getZangiProfileService().getProfileFromMap(item.getUserId());
                    name = ZangiProfileServiceImpl.setNameByProfile(profile, item.getUserId());
                    mImageLoader.loadImage(item.getUserId(), msgInfoViewHolder.getAvatar(), R.drawable.ic_default_contact_avatar);
                }
                // Whichever name was chosen passes through localeFormatNumber before display.
                msgInfoViewHolder.setUserName(ProjectUtils.localeFormatNumber(name));
                msgInfoViewHolder.setDate(dateVal);
                break;
        }
    }

    // Loads missing profiles off the main thread and refreshes the list after each one
    private void backgroundTask(final List<Object> items) {
        // Each setItems call starts its own thread, and an earlier thread keeps walking the list
        // it was given.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object object : items) {
                    if (object instanceof MessageStatusInfo) {
                        MessageStatusInfo messageStatusInfo = (MessageStatusInfo) object;
                        try {
                            String userId = messageStatusInfo.getUserId();
                            ContactNumber contactNumber = null;
                            // A user id containing '@' goes in as the second argument of
                            // getContactNumber and any other id as the first, with the unused
                            // argument null.
                            if (userId.contains("@")) {
                                contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, userId);
                            } else {
                                contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(userId, null);
                            }

                            Contact contact = contactNumber != null ? contactNumber.getFirstContact() : null;
                            // The id is also converted with the current zip code into the form
                            // passed to getUserProfile.
                            String zangiNumber = ZangiEngineUtils.getE164WithoutPlus(userId, ZangiEngineUtils.getZipCode(), true);

                            // Only users with no local contact are fetched and cached, which
                            // matches the fallback branch in onBindViewHolder.
                            if (contact == null) {

                                Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(zangiNumber);
                                Engine.getInstance().getZangiProfileService().putProfileInMap(userId, profile);

                            }
                            // notifyDataSetChanged has to run on the main thread, so it is posted
                            // to the main looper; it fires once per status row, even when no
                            // profile was fetched.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });


                        } catch (Exception e) {
                            // A failure for one user is logged, and the loop goes on to the next
                            // item.
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // viewType is the value from getItemViewType: 0 inflates a section header and 1 inflates a
        // status row.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(mContext).inflate(R.layout.msg_status_info_section_list_tiem, parent, false);
                viewHolder = new SectionViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(mContext).inflate(R.layout.msg_status_info_list_item, parent, false);
                viewHolder = new MsgStatusInfoViewHolder(view);
                break;
        }


        return viewHolder;
    }

    /**
     * A null argument becomes an empty list, so getItemCount and the background loop still work.
     * The caller's list object itself is kept, so later changes to it show up here.
     */
    public void setItems(List<Object> _items) {
        if (_items == null) {
            _items = new ArrayList<Object>();
        }
        this.items = _items;
        backgroundTask(_items);
        // This first refresh shows the rows at once; the background thread refreshes again as it
        // works through the users.
        this.notifyDataSetChanged();
    }


    /**
     * Returns the live list held by the adapter.
     */
    public List<Object> getItems() {
        return items;
    }

}
