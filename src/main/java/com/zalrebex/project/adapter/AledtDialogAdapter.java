/*
 * Shows a contact's phone numbers or emails as the rows of a dialog list. The three-argument
 * constructor keeps the contact's numbers that match the chosen LOAD_TYPE. The two-argument
 * constructor takes a ready list and leaves the type null. For each row, getView uses the type and
 * the invite flag to decide whether the icon shows, and chooses between number and email for the
 * title.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class AledtDialogAdapter extends BaseAdapter {
    /**
     * Backing list for every count, item and row lookup. The ALL case replaces it with the list
     * returned by the contact, while the filtered cases append to this empty list.
     */
    List<ContactNumber> zangiNumbers = new ArrayList<ContactNumber>();
    Context context;
    Drawable icon;
    private LOAD_TYPE type;
    private boolean isInvite;
    public static enum LOAD_TYPE{ ALL, ZANGI_CONTACTS, NO_FAVORITES};

    class ViewHolder {
        TextView icon;
        TextView title;
    }

    /**
     * Holds the row most recently bound; each getView call reassigns it before using it.
     */
    ViewHolder holder;

    public AledtDialogAdapter(Context context, Contact zangiContact, LOAD_TYPE type){
        this.type = type;
        this.context = context;
        switch (type) {
            case ALL:
                zangiNumbers = zangiContact.getContactNumbers();
                break;
            case ZANGI_CONTACTS:
                for (ContactNumber item : zangiContact.getContactNumbers()) {
                    // Keeps only numbers whose flag equals exactly 1.
                    if (item.isZangi() == 1)
                        zangiNumbers.add(item);
                }
                break;
            case NO_FAVORITES:
                for (ContactNumber item : zangiContact.getContactNumbers()) {
                    if (!item.isFavorite()) {
                        zangiNumbers.add(item);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The type stays null here, so getView takes its last branch and shows the icon on every row.
     */
    public AledtDialogAdapter(Context context, List<ContactNumber> onlyZangiNumbers){
        this.context = context;
        this.zangiNumbers = onlyZangiNumbers;
    }

    public int getCount() {
        return zangiNumbers.size();
    }

    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public List<ContactNumber> getItems(){
       return zangiNumbers;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = mInflater.inflate(R.layout.alert_dialog_item, null);
            holder = new ViewHolder();
            holder.icon = (TextView) view.findViewById(R.id.zangi_icon);
            holder.title = (TextView) view.findViewById(R.id.contact_number);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // ZANGI_CONTACTS rows hide the icon, ALL rows hide it only in invite mode, and
        // NO_FAVORITES or a null type show it.
        if (type == LOAD_TYPE.ZANGI_CONTACTS) {
            holder.icon.setVisibility(View.GONE);
        } else if (type == LOAD_TYPE.ALL) {
            if (isInvite) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.icon.setVisibility(View.VISIBLE);
        }
        ContactNumber cn = zangiNumbers.get(position);
               // An empty email shows the number. Otherwise the email is shown when
               // IS_CONTACTS_SEND_TO_SERVER is set; when it is not, a number flagged 1 shows the
               // number and any other shows the email. For example, an entry with an email, the
               // constant false and flag 0 shows its email, run through localeFormatNumber like
               // every branch.
               String number = TextUtils.isEmpty(cn.getEmail()) ? ProjectUtils.localeFormatNumber(cn.getNumber()) : Constants.IS_CONTACTS_SEND_TO_SERVER ? ProjectUtils.localeFormatNumber(cn.getEmail()) : (cn.isZangi() == 1) ? ProjectUtils.localeFormatNumber(cn.getNumber()) : ProjectUtils.localeFormatNumber(cn.getEmail());
                holder.title.setText(number);


        return view;
    }

    public boolean isInvite() {
        return isInvite;
    }

    /**
     * Only rows bound after this call see the new value, and it matters only for the ALL type.
     */
    public void setInvite(boolean invite) {
        isInvite = invite;
    }
}
