/*
 * Builds the rows of a bottom sheet menu, each with an optional icon and a label given as a string
 * resource or as plain text. The row whose icon is the outgoing-call drawable is handled apart:
 * its label follows the network call name held in VirtualNetworkManager. That name is read once on
 * bind and then kept current by a LiveData observer tied to the hosting activity's lifecycle. The
 * holder remembers the bound icon id and the observer, so a recycled row can drop its old observer
 * and ignore updates meant for another item.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.VirtualNetworkManager;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {



    private List<BottomSheetAdapterItem> objectList = new ArrayList<>();

    private final LayoutInflater inflater;

    /**
     * Menu entry. A zero icon id means no icon, and a non-zero text resource id takes priority
     * over the text string.
     */
    public static class BottomSheetAdapterItem {
        private int iconResID;
        private String text;
        private int textResID;

        /**
         * The text is set empty so the label comes from the resource.
         */
        public BottomSheetAdapterItem(int iconResID, int textResID) {
            this.iconResID = iconResID;
            this.textResID = textResID;
            this.text = "";
        }

        /**
         * The text resource is zeroed so getView falls back to this string.
         */
        public BottomSheetAdapterItem(int iconResID, String text) {
            this.iconResID = iconResID;
            this.text = text;
            this.textResID = 0;
        }

        public int getIconResID() {
            return iconResID;
        }

        public String getText() {
            return text;
        }

        public int getTextResID() {
            return textResID;
        }

        public void setIconResID(int iconResID) {
            this.iconResID = iconResID;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTextResID(int textResID) {
            this.textResID = textResID;
        }
    }

    public BottomSheetAdapter(final Context context, final List<BottomSheetAdapterItem> items) {
        inflater = LayoutInflater.from(context);
        this.objectList = items;
    }

    private class BottomSheetHolder {
        TextView sheetItemText;
        ImageView icon;
        /**
         * Icon id of the item last bound to this row, or 0 when it had none; the call-name
         * observer checks it before writing.
         */
        int icResID;
        /**
         * Observer last registered for this row, kept so it can be removed when the row is
         * rebound.
         */
        Observer<String> callNameObserver;
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BottomSheetHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.bottom_sheet_list_item, parent, false);
            holder = new BottomSheetHolder();
            holder.sheetItemText = (TextView) rowView.findViewById(R.id.sheet_item_text);
            holder.icon = (ImageView) rowView.findViewById(R.id.sheet_item_icon);
            rowView.setTag(holder);
        } else {
            holder = (BottomSheetHolder) rowView.getTag();
        }
        BottomSheetAdapterItem item = objectList.get(position);
        // A zero icon hides the image and records 0, so an older call-name observer on this row
        // stops changing its text.
        if(item.getIconResID() == 0) {
            holder.icon.setVisibility(View.GONE);
            holder.icResID = 0;
        } else {
            holder.icon.setVisibility(View.VISIBLE);

            holder.icon.setImageResource(item.getIconResID());
            holder.icResID = item.getIconResID();
        }




        if(item.getIconResID() == R.drawable.ic_action_out_call) {
            // getValue may be null before any name is posted. TextUtils.isEmpty covers both null
            // and empty, and falls back to the text resource.
            String callName = VirtualNetworkManager.INSTANCE.getNetworkCallName().getValue();
            if(!TextUtils.isEmpty(callName)) {
                holder.sheetItemText.setText(callName);
            }else{
                holder.sheetItemText.setText(item.getTextResID());
            }

            // Observing needs a LifecycleOwner, so live updates happen only when the view's
            // context is an AppCompatActivity; otherwise the label is set once.
            if(holder.sheetItemText.getContext() instanceof AppCompatActivity) {
                // Removing the previous observer keeps a single observer per row, so repeated
                // rebinds do not stack callbacks.
                if(holder.callNameObserver != null) {
                    VirtualNetworkManager.INSTANCE.getNetworkCallName().removeObserver(holder.callNameObserver);
                }
                holder.callNameObserver = callName1 -> {
                    // The row may now show another item, so updates are skipped unless it still
                    // holds the call entry.
                    if(holder.icResID == R.drawable.ic_action_out_call){
                        if(!TextUtils.isEmpty(callName1)) {
                            holder.sheetItemText.setText(callName1);
                        }else{
                            holder.sheetItemText.setText(item.getTextResID());
                        }
                    }

                };
                VirtualNetworkManager.INSTANCE.getNetworkCallName().observe( (AppCompatActivity)holder.sheetItemText.getContext(), holder.callNameObserver);
            }
        }else {
            // The resource id wins. For example, an item built with an icon and "Share" has
            // resource 0 and shows "Share".
            if(item.getTextResID() != 0) {
                holder.sheetItemText.setText(item.getTextResID());
            }else{
                holder.sheetItemText.setText(item.getText());
            }
        }
        return rowView;
    }

}
