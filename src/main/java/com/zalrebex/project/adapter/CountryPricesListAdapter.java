/*
 * Lists call rates per destination in a ListView and filters them by dialing-code prefix. getView
 * shows each Price's destination, its code with a leading "+", and its price converted with the
 * currency rate given at construction. The Filter keeps the full list in mOriginalValues and
 * publishes a matching subset into countryPricesListItems, which getCount, getItem and getView
 * read, so filtering swaps what is shown without losing the source.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.RatesListItem.Price;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPricesListAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private List<Price> countryPricesListItems = new ArrayList<>();
    private List<Price> mOriginalValues = new ArrayList<>();
    private LayoutInflater inflater;
    private double currencyRate;
    private String currencyCode;


    /**
     * Both fields start as references to the same caller list; filtering later points
     * countryPricesListItems at new lists while mOriginalValues keeps the full set.
     */
    public CountryPricesListAdapter(List<Price> ratesListItemArrayList, Context context, double rate, String code) {
        mOriginalValues = ratesListItemArrayList;
        countryPricesListItems = ratesListItemArrayList;
        inflater = LayoutInflater.from(context);
        mContext = context;
        currencyRate = rate;
        currencyCode = code;
    }

    @Override
    public int getCount() {
        return countryPricesListItems.size();
    }

    @Override
    public Price getItem(int position) {
        return countryPricesListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and reused afterwards through the tag.
        ViewHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.country_prices_list, parent, false);

            holder = new ViewHolder();

            holder.countryOperatorName = (TextView) convertView.findViewById(R.id.country_operator_name);
            holder.countryPhoneCode = (TextView) convertView.findViewById(R.id.country_phone_code);
            holder.phoneCodePrice = (TextView) convertView.findViewById(R.id.country_number_prise);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.countryOperatorName.setText(countryPricesListItems.get(position).getDestination());
        String code = "+" + ProjectUtils.localeFormatNumber(countryPricesListItems.get(position).getCode());
        holder.countryPhoneCode.setText(code);

        // The stored price is multiplied by currencyRate and printed with four decimals in the
        // device locale, so 0.0125 at a rate of 2.0 shows as "0.0250" (with a comma in locales
        // that use one), followed by the currency code and the per-minute string.
        Double price = countryPricesListItems.get(position).getPrice() * currencyRate;
        String priceString = String.format(Locale.getDefault(), "%.4f", price);
        holder.phoneCodePrice.setText(priceString + " " + currencyCode + mContext.getString(R.string.value_minute));

        return convertView;
    }

    private class ViewHolder {
        public TextView countryOperatorName;
        public TextView countryPhoneCode;
        public TextView phoneCodePrice;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            // Filter calls this on the UI thread after performFiltering has run on a worker
            // thread, and the shown list is replaced wholesale.
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                countryPricesListItems = (ArrayList<Price>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<Price> FilteredArrList = new ArrayList<Price>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<Price>(countryPricesListItems); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                    FilteredArrList.addAll(mOriginalValues);
                } else {
                    // A non-empty constraint is prefixed with a value stored in the configuration
                    // service, so user input is matched after that stored prefix. With a stored
                    // "37" and input "4", the key becomes "374" and keeps prices whose code starts
                    // with it, such as "374" or "3741".
                    constraint = Engine.getInstance().getConfigurationService().getString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", "") + constraint;
                    // Both sides are lowercased, so the prefix match ignores letter case.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String dataNames = mOriginalValues.get(i).getCode();
                        if (dataNames.toLowerCase().startsWith(constraint.toString())) {
                            FilteredArrList.add(mOriginalValues.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }
}
