/*
 * Shows one row per phone number of a contact: its localized label, the locale-formatted number, a
 * marker when the number's isZangi flag is 1, and a star when it is a favorite. The number equal
 * to the value given to setRecentNumber gets a distinct text colour. The list is supplied through
 * update, which replaces it wholesale and redraws. Rows are display-only because isEnabled returns
 * false for every position.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentNumbersAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 until update supplies a list. update stores the caller's
     * list object rather than a copy.
     */
    private List<ContactNumber> zangiNumbers = new ArrayList<>();
    /**
     * Number to highlight. While it is null no row matches, because String.equals(null) is false.
     */
    private String recentNumber;
    private ListView listView;
    private final LayoutInflater inflater;
    private Contact zangiContact;
    private Context context;
    private static final String TAG = RecentNumbersAdapter.class.getCanonicalName();

    public RecentNumbersAdapter(Context cxt, ListView listView, Contact zangiContact) {

        this.context = cxt;
        this.listView = listView;
        this.zangiContact = zangiContact;
        inflater = LayoutInflater.from(cxt);
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_number_info_item, parent, false);

            holder = new ViewHolder();
            holder.contact_number_label = (TextView) convertView.findViewById(R.id.contact_number_label);
            holder.contact_number = (TextView) convertView.findViewById(R.id.contact_number);
            holder.recent_is_zangi = (TextView) convertView.findViewById(R.id.number_is_zangi);
            holder.recent_is_favorite = (ImageView) convertView.findViewById(R.id.recent_is_favorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactNumber numberInfo = zangiNumbers.get(position);
        holder.contact_number_label.setText(ProjectUtils.localisationLabels(numberInfo.getLabel(), context));
        String number = ProjectUtils.localeFormatNumber(numberInfo.getNumber());
        holder.contact_number.setText(number);
        // INVISIBLE rather than GONE keeps the marker's space in the layout when it is hidden.
        if (zangiNumbers.get(position).isZangi() == 1) {
            holder.recent_is_zangi.setVisibility(View.VISIBLE);
        } else {
            holder.recent_is_zangi.setVisibility(View.INVISIBLE);
        }
        // Both branches set the background because rows are recycled. Resource 0 removes a star
        // left over from an earlier number.
        if (zangiNumbers.get(position).isFavorite()) {
            holder.recent_is_favorite.setBackgroundResource(R.drawable.favorite_star);
        } else {
            holder.recent_is_favorite.setBackgroundResource(0);
        }

        // Compared against the raw number, not the formatted text, so recentNumber must be in the
        // same unformatted form. Each branch sets a colour so a recycled row does not keep the
        // other one.
        if (numberInfo.getNumber().equals(recentNumber)) {
            holder.contact_number.setTextColor(Color.parseColor("#f26921"));
        } else {
            holder.contact_number.setTextColor(Color.parseColor("#333333"));
        }
        String numberValue = holder.contact_number.getText().toString();
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so taps are not reported as item clicks and rows are not selectable.
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setRecentNumber(String recentNumber) {
        // Does not redraw by itself. Rows pick up the new value the next time they are bound.
        this.recentNumber = recentNumber;
    }

    public void setZangiContact(Contact zangiContact) {
        this.zangiContact = zangiContact;
    }

    /**
     * Replaces the list reference and redraws. Later changes the caller makes to that same list
     * appear on the next redraw.
     */
    public void update(List<ContactNumber> zangiNumbers) {
        this.zangiNumbers = zangiNumbers;
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView contact_number;
        public TextView recent_is_zangi;
        public TextView contact_number_label;
        public ImageView recent_is_favorite;
    }
}
