/*
 * Shows the country list in a RecyclerView with a search box in the options menu, and hands the
 * tapped country back to the calling activity. The list comes from the common storage service.
 * Each search text change after the first replaces countryList with a filtered list, updates the
 * adapter and switches between the list and the empty-result layout. A tap stores the country ISO
 * under ACTIVE_COUNTRY_ISO, then returns the Country as an activity result and finishes, but only
 * when the launching intent asks for it. onPause records FROM_COUNTRY_LIST in configuration.
 */
package com.zalrebex.project.screens.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.CountryItemListAdapter;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class ScreenCountryList extends BaseScreen implements CountryItemListAdapter.CountryItemListClick {
    private static String TAG = ScreenCountryList.class.getCanonicalName();
    private RecyclerView countrylistView;
    /**
     * Cleared by the first onQueryTextChange, which does no filtering. Every later change filters,
     * and the flag is never set back to true.
     */
    boolean firstClick = true;

    private FrameLayout secondaryLayout;
    /**
     * Holds whatever the adapter shows, full or filtered, because both places that set it also
     * hand it to the adapter. Positions passed to onClick therefore index it directly.
     */
    private List<Country> countryList = null;
    CountryItemListAdapter countryAdapter = null;
    public static int screen_type = 0;

    public ScreenCountryList() {
        setScreenId(TAG);
        setScreenType(BaseScreen.SCREEN_TYPE.COUNTRY_T);
    }

    /**
     * The position must lie within the current countryList, otherwise get throws. -1 is handled by
     * showing a message and returning null.
     */
    public Country getSelectedCountry(int ipos) {
        if(ipos == -1) {
            showInfoMessage(R.string.not_selected);
            return null;
        }

        return countryList.get(ipos);
    }

    @Override
    public void onClick(int position) {
        Country country = getSelectedCountry(position);
        getConfigurationService().putString("ACTIVE_COUNTRY_ISO", country.getIso());
        Activity activity = getActivity();
        // The launching intent's AFTER_COUNTRY_ITEM_CKICK extra picks the outcome. Values 0 to 3
        // return the country as a result. A missing extra (-1) or any other value only saves the
        // ISO and leaves the screen open.
        int state = activity.getIntent().getIntExtra(Constants.AFTER_COUNTRY_ITEM_CKICK, -1);
        // result only serves as a flag for the check below. Its value is never put into the
        // returned Intent, which always uses the same extra key.
        String result = null;
        switch (state) {
            case 0:
                result = "com.voltamovement.org.voltasecurecommunications.selectCountryfirstZipCode";
                break;
            case 1:
                result = "com.voltamovement.org.voltasecurecommunications.selectRoamingCountryZipCode";
                break;
            case 2:
                result = "com.voltamovement.org.voltasecurecommunications.USER_PHONE_NUMBER";
                break;
            case 3:
                result = "com.voltamovement.org.voltasecurecommunications.USER_PHONE_NUMBER";
                break;
        }

        if (result != null) {
            Intent intent = new Intent();
            // putExtra has no plain Object overload, so Country is passed as a Parcelable or
            // Serializable.
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.active_country_new", country);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.country_list_menu, menu);

        // Registers an image cache on the activity's fragment manager each time the menu is
        // created.
        ImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.05f);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchitem = menu.findItem(R.id.search);

        SearchView searchview = (SearchView) searchitem.getActionView();
        // Lets the search view grow to the full toolbar width instead of its default maximum.
        searchview.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchSrcText = searchview.findViewById(R.id.search_src_text);

        LinearLayout search_edit_frame = searchview.findViewById(R.id.search_edit_frame);

        // setMargins changes the edit frame's own params object, clearing left and right margins
        // while keeping top and bottom. That same object is then assigned to the text field, so
        // both views share it.
        if (search_edit_frame != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) search_edit_frame.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchSrcText.setLayoutParams(layoutParams);
        }

        // Horizontal padding is cleared as well, so the text starts at the field's edge.
        searchSrcText.setPadding(0, searchSrcText.getPaddingTop(), 0, searchSrcText.getPaddingBottom());

        searchSrcText.setTextColor(getResources().getColor(R.color.color_white));
        searchSrcText.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchSrcText.setHint(R.string.search);
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String q) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each change after the first fetches the list for the query and swaps it into the
                // adapter and countryList together, which keeps onClick positions aligned.
                if (firstClick == false) {
                    countryList = MainApplication.Companion.getCommonStorageService().getFilteredCountryList(query);
                    countryAdapter.setItems(countryList);
                    // An empty result hides the list and shows the secondary layout; any match
                    // shows the list again.
                    if (countryList.isEmpty()) {
                        secondaryLayout.setVisibility(View.VISIBLE);
                        countrylistView.setVisibility(View.GONE);
                    } else {
                        secondaryLayout.setVisibility(View.GONE);
                        countrylistView.setVisibility(View.VISIBLE);
                    }

                    countryAdapter.notifyDataSetChanged();
                }
                firstClick = false;
                return false;
            }
        });

        // Searchable info is attached only when the activity declares it. Filtering through the
        // listener above works either way.
        if (searchManager.getSearchableInfo(getActivity().getComponentName()) != null) {
            searchview.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu, and with it the search box, is called for this
        // screen.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_country, container, false);
        countrylistView = (RecyclerView)view.findViewById(R.id.countrylistview);
        secondaryLayout = view.findViewById(R.id.secondary_layout_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        countrylistView.setLayoutManager(layoutManager);
        countrylistView.setItemAnimator(new DefaultItemAnimator());
        countryList = MainApplication.Companion.getCommonStorageService().getCountryList();

        countryAdapter = new CountryItemListAdapter(countryList);
        // Stable ids let the adapter and DefaultItemAnimator track rows across refreshes, as long
        // as the adapter returns consistent ids.
        countryAdapter.setHasStableIds(true);
        // Routes row taps to onClick with the tapped position.
        countryAdapter.setDelegate(this);
        countrylistView.setAdapter(countryAdapter);

        sipSignOutBroadcastReceiver();

        return view;
    }

    private void sipSignOutBroadcastReceiver() {
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so the flag is stored whenever this screen pauses, whether or
        // not a country was picked.
        getConfigurationService().putBoolean("FROM_COUNTRY_LIST", true);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
