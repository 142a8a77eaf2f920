/*
 * Backs a filterable list of countries, each row showing a flag image from the app assets, the
 * country name and a "+"-prefixed phone code. The adapter keeps two list references: the full list
 * handed to the constructor and the list currently shown. The filter from getFilter builds a new
 * shown list from the full one and swaps it in on publish. getCount, getItem and getView all read
 * that shown list, and the full list is left untouched.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.RateCountry;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RateCountryAdapter extends BaseAdapter implements Filterable {

    /**
     * Rows currently displayed. It starts as the same list object as mOriginalValues and is
     * replaced by each filter result.
     */
    private List<RateCountry> ratesListItemArrayList = new ArrayList<>();
    /**
     * Unfiltered source list that every filter pass reads from. Filtering builds new lists and
     * never edits this one.
     */
    private List<RateCountry> mOriginalValues = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;

    public RateCountryAdapter(List<RateCountry> ratesListItemArrayList, Context context) {

        mOriginalValues = ratesListItemArrayList;
        this.ratesListItemArrayList = ratesListItemArrayList;
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return ratesListItemArrayList.size();
    }

    @Override
    public RateCountry getItem(int position) {
        return ratesListItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the list built by performFiltering and redraws. For an empty query this
                // is the full list object itself.
                ratesListItemArrayList = (ArrayList<RateCountry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<RateCountry> filterdCountries = new ArrayList<>();
                // Falls back to a copy of the shown list when no full list is held.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(ratesListItemArrayList);
                }

                // A null or empty query restores the full list rather than filtering.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {

                    // The query is lowercased once, so both comparisons below are case-insensitive
                    // prefix matches. For example, "ar" keeps "Argentina", and "37" keeps a
                    // country whose phone code starts with 37.
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String countryName = mOriginalValues.get(i).getCountryName();
                        String countryCode = mOriginalValues.get(i).getPhoneCode();
                        // The name is tested first and the phone code only in the else branch, so
                        // a country matching both is added once. A null name or code simply fails
                        // to match.
                        if (countryName != null && countryName.toLowerCase().startsWith(constraint.toString()))  {
                            filterdCountries.add(mOriginalValues.get(i));
                        } else if(countryCode != null && countryCode.toLowerCase().startsWith(constraint.toString())) {
                            filterdCountries.add(mOriginalValues.get(i));
                        }
                    }

                    results.count = filterdCountries.size();
                    results.values = filterdCountries;
                }

                return results;
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_rate_lint_item, parent, false);

            holder = new ViewHolder();
            holder.countryFlag = (ImageView) convertView.findViewById(R.id.flag_image);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.countryGeoCode = (TextView) convertView.findViewById(R.id.geo_code_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The flag asset path is built from the lowercased country code, e.g. code "US" opens
        // flags/us.png.
        String code = ratesListItemArrayList.get(position).getCountryCode();
        AssetManager am = MainApplication.Companion.getMainContext().getAssets();

        InputStream in = null;
        // If the asset cannot be opened, the error is only printed and the stream stays null.
        try {
            in = am.open("flags/" + code.toLowerCase() + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap image_arr = null;
        // Any decode exception is swallowed, leaving image_arr null, so the row's flag image is
        // cleared rather than keeping a bitmap from an earlier binding.
        try {
            image_arr = BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
        } finally {
            // The stream is closed in finally whether or not decoding succeeded. A failure to
            // close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        holder.countryFlag.setImageBitmap(image_arr);

        holder.countryName.setText(ratesListItemArrayList.get(position).getCountryName());
        // The phone code goes through the locale number formatter and is then prefixed with a plus
        // sign.
        String geo_code = "+" + ProjectUtils.localeFormatNumber(ratesListItemArrayList.get(position).getPhoneCode());
        holder.countryGeoCode.setText(geo_code);

        return convertView;
    }

    /**
     * Caches the row's three child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView countryFlag;
        public TextView countryName;
        public TextView countryGeoCode;
    }
}
