/*
 * Lists language names in a ListView from an internal list that update replaces in full. The
 * constructor casts the Context to Activity, so it must be given an Activity, whose layout
 * inflater builds the rows.
 */
package com.zalrebex.project.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.items.LanguageListItem;

import java.util.ArrayList;
import java.util.List;

public class LangageListAdapter extends BaseAdapter {

    private Activity context;
    private List<LanguageListItem> itemList;

    public LangageListAdapter(Context context) {
        this.context = (Activity) context;
        itemList = new ArrayList<LanguageListItem>();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the item's hashCode rather than its position.
        return itemList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        String language = itemList.get(position).getLanguage();

        if (convertView == null) {
            // Only a null convertView is inflated, with no parent; a recycled view is reused as it
            // is.
            convertView = context.getLayoutInflater().inflate(R.layout.language_list_item, null);
        }

        // A holder is built and its TextView looked up on every call, and the view's tag is
        // rewritten each time.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.language = (TextView) convertView.findViewById(R.id.language);
        viewHolder.language.setText(language);
        convertView.setTag(viewHolder);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not alter the rows; the argument must not be null, because addAll would throw.
     */
    public void update(List<LanguageListItem> languageItems) {
        itemList.clear();
        itemList.addAll(languageItems);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView language;
        TextView code;
    }
}
