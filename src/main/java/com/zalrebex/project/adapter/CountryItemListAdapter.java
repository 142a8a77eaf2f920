/*
 * Shows a RecyclerView list of countries from the country_item layout, each row with a flag, its
 * dialing code in parentheses, a shortened name and a check mark on the country saved as active.
 * The active country's ISO code is read once from the configuration service when the adapter is
 * built, so a later change there shows only in a new adapter. Flags load through an ImageLoader
 * whose processBitmap turns an ISO string into a bitmap from the app assets. Row taps report the
 * bound position to the CountryItemListClick delegate.
 */
package com.zalrebex.project.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryItemListAdapter extends RecyclerView.Adapter<CountryItemListAdapter.CountryItemViewHolder> {

    private static final String TAG = CountryItemListAdapter.class.getCanonicalName();
    private String activeCountryIso = null;
    private List<Country> mItems = new ArrayList<>();
    CountryItemListClick delegate = null;
    private ImageLoader imageLoader;

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public CountryItemListAdapter(List<Country> items) {
        mItems = items;
        activeCountryIso = getConfigurationService().getString("ACTIVE_COUNTRY_ISO", "");
        imageLoader = new ImageLoader(MainApplication.Companion.getMainContext(), false) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Data that is not a String yields a null bitmap.
                Bitmap bmp = null;
                if (data instanceof String) {
                    bmp = ProjectUtils.getFlagFromAssets((String) data);
                }
                return bmp;
            }
        };
    }

    protected IZangiConfigurationService getConfigurationService() {
        return Engine.getInstance().getConfigurationService();
    }

    /**
     * Throws for a position outside the list, and getItemId relies on it too.
     */
    public Country getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public void setDelegate(CountryItemListClick delegate) {
        this.delegate = delegate;
    }

    /**
     * Swaps the backing list and leaves notifying to the caller.
     */
    public void setItems(List<Country> items) {
        this.mItems = items;
    }

    public class CountryItemViewHolder extends RecyclerView.ViewHolder {

        public TextView countryName;
        public TextView isoCode;
        public ImageView flagimagev;
        public ImageView checkimagev;

        public CountryItemViewHolder(View convertView) {
            super(convertView);
            countryName = (TextView) convertView.findViewById(R.id.itemCountry);
            isoCode = (TextView) convertView.findViewById(R.id.itemZipCode);
            flagimagev = (ImageView) convertView.findViewById(R.id.flag_image_view);
            checkimagev = (ImageView) convertView.findViewById(R.id.chakc_box);
        }

    }

    @Override
    public void onBindViewHolder(CountryItemViewHolder holder, int position) {

        final int currentPosition = position;
        Country item = getItem(position);

        if (imageLoader != null && item.getIso() != null) {
            imageLoader.loadImage(item.getIso(), holder.flagimagev, 0);
        }

        // equals is called on the stored ISO, so a country with a null ISO simply gets no check
        // mark.
        if (activeCountryIso.equals(item.getIso())) {
            holder.checkimagev.setVisibility(View.VISIBLE);
        } else {
            holder.checkimagev.setVisibility(View.GONE);
        }

        // The null checks let this holder work with a layout that lacks these views.
        if (holder.isoCode != null) {
            // For a code of 374 the text becomes "(374)", with the digits passed through
            // ProjectUtils.localeFormatNumber first.
            String code = ProjectUtils.localeFormatNumber(String.valueOf(item.getCode()));
            code = "(" + code + ")";
            holder.isoCode.setText(code);
        }
        if (holder.countryName != null) {
            String name = null;
            String title = item.getTitle();
            // A 24-character title shows its first 20 characters followed by "...".
            if (title.length() > 20) {
                name = title.substring(0, 20);
                holder.countryName.setText(name + "...");
            } else {
                holder.countryName.setText(title);
            }
        }
        // The listener captures the position at bind time and calls the delegate without a null
        // check, so setDelegate must run before the first tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onClick(currentPosition);
            }
        });
    }

    @Override
    public CountryItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.country_item, viewGroup, false);
        CountryItemViewHolder holder = new CountryItemViewHolder(v);
        // The holder is also kept as the view's tag.
        v.setTag(holder);
        return holder;
    }

    public interface CountryItemListClick {
        void onClick(int position);
    }

}
