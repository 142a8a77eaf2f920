/*
 * Backs the contact list screen. It holds the contacts and binds each row's avatar, badge and
 * name, with the search key highlighted in the name. It also indexes one section per contact for
 * fast scrolling. Contacts change only through update, which swaps in a new collection and
 * rebuilds the section labels before notifying the list, so getSections matches the current
 * contacts after each update.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.screens.contacts.ContactsListFragment;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.screens.utils.ContactViewHolder;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = ContactsAdapter.class.getCanonicalName();

    private final Context context;
    /**
     * Replaced by update. A List argument is held as is, so later changes the caller makes to it
     * show up here.
     */
    private List<Contact> contacts = new ArrayList<>();
    private final LayoutInflater mInflater;
    private ContactAvatarAndInitialLoder avatarInitialLoader = null;
    private ContactsListFragment listFragment;
    private Resources res;
    private String searchKey;
    /**
     * Reset by update and read through isFlingingScroll; row binding here does not depend on it.
     */
    private boolean flingingScroll;
    /**
     * First-character labels, one per contact, rebuilt on each update and null until the first
     * one.
     */
    String[] sections;

    public ContactsAdapter(ContactsListFragment contactListFragment, Context context) {
        super();
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.listFragment = contactListFragment;
        this.res = context.getResources();
        this.avatarInitialLoader = new ContactAvatarAndInitialLoder(context, R.drawable.ic_default_contact_avatar);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Linear search by identifier that returns the first match, or -1 when there is none.
     */
    public int getItemPosition(String contactIdentifier) {
        for(int i=0;i<contacts.size();i++) {
            if(contacts.get(i).getIdentifire().equals(contactIdentifier)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Identity mapping, matching the one-section-per-contact layout.
     */
    public int getPositionForSection(int section) {
        return section;
    }



    @Override
    public int getSectionForPosition(int i) {
        // There is one section per contact, so a position is also its section index.
        return i;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = (Contact) getItem(position);
        ContactViewHolder holder = null;

        if (convertView != null) {
            // A convertView with no holder tag is not reused, and a new row is inflated instead.
            holder = (ContactViewHolder) convertView.getTag();
        }

        if (holder == null) {
            // Inflated with no parent, so the list supplies layout params when it adds the row.
            convertView = mInflater.inflate(R.layout.contact_list_item, null);
            holder = new ContactViewHolder(convertView);

            convertView.setTag(holder);
        }

        // Contacts with an empty identifier skip avatar loading and show the default avatar.
        if (!contact.getIdentifire().equals("")) {
        	avatarInitialLoader.loadImage(contact, holder.avatarIcon, R.drawable.ic_default_contact_avatar);
        } else {
        	holder.avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar);
        }
        
        if (contact.isZangi()) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // searchKey may still be null if neither setSearchKey nor update has given one, and it is
        // passed to highlightText unchanged.
        ProjectUtils.highlightText(holder.name, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);
        
        return convertView;
    }

    public boolean isFlingingScroll() {
		return flingingScroll;
	}

	public void setFlingingScroll(boolean flingingScroll) {
		this.flingingScroll = flingingScroll;
	}

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * Resets the fling flag and stores the key before delegating, so the key is kept even when the
     * collection is null.
     */
    public void update(Collection<Contact> contacts, String searchKey) {
        flingingScroll = false;
        this.searchKey = searchKey;
        update(contacts);
    }

	public void update(Collection<Contact> contactsCollection) {
        // A null collection leaves contacts and sections untouched and sends no notification.
        if (contactsCollection == null) {
            return;
        } else if (contactsCollection instanceof List) {
            contacts = (List<Contact>) contactsCollection;
        } else {
            // Other collection types are copied into a new ArrayList in their iteration order.
            List<Contact> cs = new ArrayList<>(contactsCollection.size());
            cs.addAll(contactsCollection);
            contacts = cs;
        }
        
        sections = new String[contacts.size()];
        for (int i = 0;i < contacts.size();i++) {
        	// For example, "Anna" gives "A". An empty name gives an empty section.
        	String name = contacts.get(i).getName();
        	// getName must not return null, or isEmpty throws here.
        	sections[i] = name.isEmpty() ? "" : name.substring(0,1);
        }
        notifyDataSetChanged();
        return;
    }
}
