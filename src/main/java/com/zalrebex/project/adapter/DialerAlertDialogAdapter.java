/*
 * Backs a dialog list of rows, each an icon and a title taken from two parallel arrays by
 * position, with a divider line under every row but the last.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.R;

public class DialerAlertDialogAdapter extends BaseAdapter {

    /**
     * The row count comes from this array, so drawableId needs at least as many entries or getView
     * throws ArrayIndexOutOfBoundsException.
     */
    private String[] itemTitle;
    private int[] drawableId;
    Context mContext;

    public DialerAlertDialogAdapter(String[] itemTitle, Context ctx, int[] drawableRes) {
        this.itemTitle = itemTitle;
        mContext = ctx;
        this.drawableId = drawableRes;
    }

    @Override
    public int getCount() {
        return itemTitle.length;
    }

    /**
     * Items are not exposed as objects; callers work from the position or the id, which equals the
     * position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflator.inflate(R.layout.dialer_alert_dialog_item, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon_id);
            holder.title = (TextView) view.findViewById(R.id.contact_number);
            holder.underLine = view.findViewById(R.id.underline_view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.icon.setImageResource(drawableId[position]);
        holder.title.setText(itemTitle[position]);
        // Visibility is set both ways because a recycled view may come from a row in the other
        // state. For three titles, rows 0 and 1 show the line and row 2 hides it.
        if (position == getCount() - 1) {
            holder.underLine.setVisibility(View.GONE);
        } else {
            holder.underLine.setVisibility(View.VISIBLE);
        }
        return view;
    }

    class ViewHolder {
        TextView title;
        ImageView icon;
        View underLine;
    }
}
