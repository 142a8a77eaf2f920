/*
 * Builds, once in the constructor, the list of a contact's numbers shown in a bottom sheet, then
 * draws each entry as a row with an icon when isZangi() is 1. LOAD_TYPE picks the filter: ALL
 * keeps every entry (or only entries without an email for an outgoing call), ZANGI_CONTACTS keeps
 * entries with isZangi() == 1, and NO_FAVORITES drops favourites. isZangiNumbers picks the source,
 * either getOnlyZangiNumbersList or getContactNumbers. getZangiNumbers returns the filtered list
 * itself.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;

public class NumbersBottomSheetAdapter extends BaseAdapter {

    /**
     * The filtered entries in their source order; only the constructor fills this list.
     */
    private List<ContactNumber> zangiNumbers = new ArrayList<>();
    private Context mContext;
    private final LayoutInflater inflater;

    public enum LOAD_TYPE {
        ALL,
        ZANGI_CONTACTS,
        NO_FAVORITES,
    }

    /**
     * With isZangiNumbers true, ZANGI_CONTACTS and NO_FAVORITES need a non-null contact. Every
     * other combination checks for a null contact and leaves the list empty.
     */
    public NumbersBottomSheetAdapter(Context context, Contact contact, LOAD_TYPE load_type, boolean isZangiNumbers, boolean is_out_call) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        switch (load_type) {
            case ALL:
                if (isZangiNumbers) {
                    // A null contact or a null list leaves the list empty.
                    if (contact == null || contact.getOnlyZangiNumbersList() == null) break;
                    for (ContactNumber ctNumber : contact.getOnlyZangiNumbersList()) {
                        // For an outgoing call, entries whose email is non-empty are skipped; for
                        // example, given one number entry and one email entry, only the number
                        // entry is kept.
                        if (is_out_call) {
                            if (ctNumber.getEmail() == null || ctNumber.getEmail().isEmpty())
                                zangiNumbers.add(ctNumber);
                        } else zangiNumbers.add(ctNumber);
                    }
                } else {
                    if (contact != null) {
                        for (ContactNumber ctNumber : contact.getContactNumbers()) {
                            if (is_out_call) {
                                if (ctNumber.getEmail() == null || ctNumber.getEmail().isEmpty())
                                    zangiNumbers.add(ctNumber);
                            } else zangiNumbers.add(ctNumber);
                        }
                    }
                }
                break;
            case ZANGI_CONTACTS:
                if (isZangiNumbers) {
                    for (ContactNumber ctNumber : contact.getOnlyZangiNumbersList()) {
                        // is_out_call has no effect here; only the isZangi() value filters.
                        if (ctNumber.isZangi() == 1) {
                            zangiNumbers.add(ctNumber);
                        }
                    }
                } else {
                    if (contact != null) {
                        for (ContactNumber ctNumber : contact.getContactNumbers()) {
                            if (ctNumber.isZangi() == 1) {
                                zangiNumbers.add(ctNumber);
                            }
                        }
                    }
                }
                break;
            case NO_FAVORITES:
                if (isZangiNumbers) {
                    for (ContactNumber ctNumber : contact.getOnlyZangiNumbersList()) {
                        // Favourite entries are left out, and entries carrying an email are kept.
                        if (!ctNumber.isFavorite()) {
                            zangiNumbers.add(ctNumber);
                        }
                    }
                } else {
                    if (contact != null) {
                        for (ContactNumber ctNumber : contact.getContactNumbers()) {
                            if (!ctNumber.isFavorite()) {
                                zangiNumbers.add(ctNumber);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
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
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BottomSheetHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.numbers_bottom_sheet_item, parent, false);
            holder = new BottomSheetHolder();
            holder.sheetItemText = (TextView) convertView.findViewById(R.id.sheet_item_text);
            holder.icon = (TextView) convertView.findViewById(R.id.sheet_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (BottomSheetHolder) convertView.getTag();
        }

        // Visibility is set in both branches so that a recycled row does not keep its old icon
        // state.
        if (zangiNumbers.get(position).isZangi() == 1) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        String numberName = "";
        //emails
        if (!TextUtils.isEmpty(zangiNumbers.get(position).getEmail()) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            numberName = ProjectUtils.localeFormatNumber(zangiNumbers.get(position).getEmail());
        } else {
            numberName = ProjectUtils.localeFormatNumber(zangiNumbers.get(position).getNumber());
        }

        holder.sheetItemText.setText(numberName);
        return convertView;
    }

    class BottomSheetHolder {
        TextView sheetItemText;
        TextView icon;
    }

    /**
     * Returns the adapter's own list, so changes made through it alter what the rows display.
     */
    public List<ContactNumber> getZangiNumbers() {
        return zangiNumbers;
    }
}
