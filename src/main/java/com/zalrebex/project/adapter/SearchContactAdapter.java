/*
 * Renders contact search results. Each row shows the contact's avatar, its display number, its
 * name with the search key highlighted, and an icon when the contact's first number has its
 * isZangi flag set to 1. The keyed update stores the key and resets the fling flag before copying
 * the results into the adapter's own list. This way getView highlights against the key of the
 * latest search.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.screens.contacts.ContactsListFragment;
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder;
import com.zalrebex.project.screens.utils.ContactViewHolder;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchContactAdapter extends ContactsAdapter {

    /**
     * Own copy of the results. update clears and refills it, so later edits to the caller's
     * collection do not change the rows.
     */
    private List<Contact> contacts = new ArrayList<>();
    private ContactsListFragment listFragment;
    private ContactAvatarAndInitialLoder avatarInitialLoader = null;
    private final LayoutInflater mInflater;
    /**
     * Key passed to highlightText for every row. It is set only through the two-argument update.
     */
    private String searchKey;

    private final Context context;

    /**
     * Returned and set through the overridden fling accessors, and cleared on each keyed update.
     */
    private boolean flingingScroll;

    public SearchContactAdapter(ContactsListFragment contactsListFragment, Context context) {
        super(contactsListFragment, context);

        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.listFragment = contactsListFragment;
        avatarInitialLoader = new ContactAvatarAndInitialLoder(context, R.drawable.ic_default_contact_avatar);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {

        if (contacts == null) {
            return null;
        }
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is reused only if it carries a holder in its tag; otherwise a fresh row is
        // inflated.
        ContactViewHolder holder = convertView != null ? (ContactViewHolder) convertView.getTag() : null;
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.search_contact_item, parent, false);
            holder = new ContactViewHolder(convertView);
            // The number view is looked up here and stored on the shared holder type.
            holder.number = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

        Contact contact = (Contact) getItem(position);
        // A missing contact hides the icon and returns the row without setting avatar or text.
        if (contact == null) {
            holder.icon.setVisibility(View.GONE);
            return convertView;
        }

        avatarInitialLoader.loadImage(contact.getIdentifire(), holder.avatarIcon, R.drawable.ic_default_contact_avatar);

        // Only the first number decides the icon, so each contact is expected to have at least one
        // number.
        ContactNumber number = contact.getContactNumbers().get(0);
        if (number.isZangi() == 1) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.number.setText(contact.getDisplayNumber());
        // Sets the name with the search key marked, using a spannable buffer so the highlight
        // spans can be applied.
        ProjectUtils.highlightText(holder.name, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);

        return convertView;
    }

    @Override
    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    @Override
    public void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }

    public void setListFragment(ContactsListFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void update(Collection<Contact> contacts, String searchKey) {
        flingingScroll = false;
        this.searchKey = searchKey;
        update(contacts);
    }

    @Override
    public void update(Collection<Contact> contacts) {
        // A null collection is ignored and the previous results stay on screen; an empty one
        // clears the list.
        if (contacts == null) {
            return;
        }

        this.contacts.clear();
        this.contacts.addAll(contacts);

        notifyDataSetChanged();
    }

}
