/*
 * Feeds a ListView with contact rows built from the list_entry layout, one per Contact appended
 * through addContact. getView reuses rows through a ContactViewHolder kept in the view tag, shows
 * the icon only for contacts whose isZangi() is true, shortens long names and, when a search key
 * is set, highlights it in the shown name.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.screens.utils.ContactViewHolder;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;

class ContactsAdapterOld extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final String mSectionText;
    /**
     * Created lazily by the first addContact, so it stays null for an empty adapter; getCount and
     * getItem treat null as zero rows.
     */
    private List<Contact> mContacts;
    private boolean flingingScroll;
    private String searchKey;

    private ContactsAdapterOld(Context context, String sectionText, String key, boolean fling) {
        super();
        mSectionText = sectionText;
        flingingScroll = fling;
        searchKey = key;

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends to the end, so positions of rows already shown do not shift, and asks the list to
     * redraw.
     */
    public void addContact(Contact contact) {
        if (mContacts == null) {
            mContacts = new ArrayList<Contact>();
        }
        mContacts.add(contact);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mContacts == null ? 0 : mContacts.size();
    }

    /**
     * Ids are just positions; because contacts are only appended, an id keeps pointing at the same
     * contact.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns null instead of throwing when there is no list yet or i is at or past the end;
     * getView then skips binding.
     */
    public Object getItem(int i) {
        if (mContacts != null && mContacts.size() > i) {
            return mContacts.get(i);
        } else
            return null;
    }

    String getSearchKey() {
        return searchKey;
    }

    public String getSectionText() {
        return mSectionText;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactViewHolder holder;

        // Only a freshly inflated row gets a new holder and its name view lookup; a recycled row
        // reuses the holder from its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_entry, parent, false);
            holder = new ContactViewHolder(convertView);
            holder.name = (TextView) convertView.findViewById(R.id.name_entry);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        Contact contact = (Contact) getItem(position);
        String selection = null;
        if (contact != null) {
            if (contact.isZangi()) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            // Limits differ by kind: isZangi contacts are cut at 20 characters, others at 30. A
            // 25-character name becomes its first 20 characters plus "..." when isZangi() is true,
            // and is shown whole otherwise.
            if (contact.getName().length() > 20 && contact.isZangi()) {
                selection = contact.getName().substring(0, 20);
                holder.name.setText(selection + "...");
            } else if (contact.getName().length() > 30 && !contact.isZangi()) {
                selection = contact.getName().substring(0, 30);
                holder.name.setText(selection + "...");
            } else {
                holder.name.setText(contact.getName());
            }

            // This runs after the text is set and receives the displayed, possibly truncated, name.
            // It is skipped for number searches and when there is no search key.
            if (this.searchKey != null && this.searchKey.length() > 0 && !contact.isNumberSearch()) {
                ProjectUtils.highlightText(holder.name, holder.name.getText().toString(), this.searchKey, TextView.BufferType.SPANNABLE);
            }
        }

        return convertView;
    }

    /**
     * Only carried for callers through this getter and setFlingingScroll.
     */
    boolean isFlingingScroll() {
        return flingingScroll;
    }

    void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }

    void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
