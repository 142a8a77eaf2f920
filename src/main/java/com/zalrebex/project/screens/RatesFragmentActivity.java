/*
 * Hosts a rates screen that swaps one container between a country list fragment and a country info
 * fragment. show builds a new fragment on every call and replaces the container. The fragments
 * talk back through the RatesManager methods: setCanGoBack, getCountryListView and show. Text
 * typed into the toolbar search goes to searchFunctional, which toggles the activity's own country
 * list view and filters the list fragment's adapter. The home button returns from info to the list
 * while canGoBack holds, or else finishes. The back key first leaves search mode and then follows
 * the same rule.
 */
package com.zalrebex.project.screens;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.MenuItemCompat;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.RateCountryAdapter;
import com.zalrebex.project.core.model.http.RateCountry;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.interfaces.OnBackPress;
import com.zalrebex.project.screens.settings.more.settings.RatesCountryInfoFragment;
import com.zalrebex.project.screens.settings.more.settings.RatesCountryListFragment;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

public class RatesFragmentActivity extends AppModeNotifierActivity implements RatesManager {
	/**
	 * Both fragment fields point at the instances show created most recently; the info fragment
	 * stays null until a country is opened, which is why searchFunctional checks it.
	 */
	private RatesCountryListFragment ratesCountryListFragment;
	private RatesCountryInfoFragment ratesCountryInfoFragment;
	/**
	 * This list belongs to the activity's layout, not to a fragment, and is shown only while the
	 * query is non-empty.
	 */
	public ListView countryListView;
	private SearchView searchView;
	private MenuItem searchItem;
	/**
	 * Set by every query change and cleared by the next back key press, which then only hides the
	 * keyboard.
	 */
	private boolean backInSearchMode;
	private String currencyCode;

	
	/**
	 * Set by the fragments through setCanGoBack; it decides whether back returns to the list or
	 * finishes the activity.
	 */
	private boolean canGoBack;
	private RatesListItem selectedItem;
	private String TAG = RatesFragmentActivity.class.getCanonicalName();
	/**
	 * Length of the previous query, starting at 0, so the first character typed always counts as
	 * typing.
	 */
	private int stringLenght;
	OnBackPress onBackPress;
	private RateCountryAdapter rateCountryAdapter;
	Activity mActivity;

	/**
	 * A non-empty query overlays the country list and hides the info fragment's main layout, and
	 * an empty query reverses this.
	 */
	private void searchFunctional(String newText) {
		backInSearchMode = true;
        // Read again on every change because show may have replaced the list fragment; the
        // fragment is never null here since onCreate already called show(COUNTRY_LIST).
        rateCountryAdapter = ratesCountryListFragment.getRateCountryAdapter();

        if (newText.length() > 0) {
            countryListView.setVisibility(View.VISIBLE);
            ratesCountryListFragment.layoutSearchVisible();
            if (ratesCountryInfoFragment != null) {
            	ratesCountryInfoFragment.layoutMainGone();
            }
        } else {
            countryListView.setVisibility(View.GONE);
            ratesCountryListFragment.layoutSearchGone();
            if (ratesCountryInfoFragment != null) {
            	ratesCountryInfoFragment.layoutMainVisible();
            }
        }

        // stringLenght holds the previous query length to tell typing from deleting. While typing,
        // the filter runs only when the adapter has more than one item, "+" is dropped, and a
        // leading "0" is replaced. When deleting, the filter always runs with the same "+" and "0" handling.
        // With a previous length of 3, "+37" shortened to "+3" filters on "3".
        if(stringLenght < newText.length()) {
            stringLenght = newText.length();
            if (rateCountryAdapter != null && rateCountryAdapter.getCount() > 1) {
                newText = newText.replace("+", "");
                if (newText.startsWith("0")) {
                    // only the leading zero is swapped for the zip code
                    newText = ZangiEngineUtils.getZipCode("0") + newText.substring(1);
                }
                rateCountryAdapter.getFilter().filter(newText);
            }
        } else {
            stringLenght = newText.length();
            newText = newText.replace("+", "");
            if (newText.startsWith("0")) {
                newText = ZangiEngineUtils.getZipCode("0") + newText.substring(1);
            }
            if (rateCountryAdapter != null && newText != null) {
                rateCountryAdapter.getFilter().filter(newText);
            }
        }
	}

	/**
	 * The two screens show can place in the shared container.
	 */
	public enum StackEnum {
		COUNTRY_LIST, COUNTRY_INFO
	}

	@Override
	public boolean canGoBack() {
		return canGoBack;
	}

	public boolean collapseSearchView() {
		// Returns false before the options menu has been created, because searchItem is still null
		// then.
		return searchItem != null && MenuItemCompat.collapseActionView(searchItem);
	}


	@Override
	public ListView getCountryListView() {
		return countryListView;
	}

	public boolean isSearchViewExpanded() {
		return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Kept as the Context for the system service lookups in the menu and key handlers; it is
        // set here, before those handlers can run.
        mActivity = this;

		setContentView(R.layout.rates_activity);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View shadowView = findViewById(R.id.toolbar_shadow);
			if (shadowView != null) {
				shadowView.setVisibility(View.GONE);
			}
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.rates_title);

		countryListView = (ListView) findViewById(R.id.country_list_view);

		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is otherwise assigned only in searchFunctional, so it may still be
                // null if nothing has been searched yet.
                if (rateCountryAdapter == null) {
                    rateCountryAdapter = ratesCountryListFragment.getRateCountryAdapter();
                }

                if (rateCountryAdapter != null) {
                    RateCountry item = rateCountryAdapter.getItem(position);

                    // Copies the tapped country into a new RatesListItem with prices set to null;
                    // the currency rate defaults to 0 when no list fragment exists.
                    RatesListItem ratesItem = new RatesListItem();
                    ratesItem.setLandline(item.getLandline());
                    ratesItem.setMobile(item.getMobile());
                    ratesItem.setDescription(item.getCountryName());
                    ratesItem.setPrices(null);
                    ratesItem.setPhoneCode(item.getPhoneCode());
                    ratesItem.setCode(item.getCountryCode());

                    double rate = 0;
                    if (ratesCountryListFragment != null) {
                        rate = ratesCountryListFragment.getCurrenciesRate();
                    }

                    show(StackEnum.COUNTRY_INFO, ratesItem, rate);
                }

				if (isSearchViewExpanded()) {
					collapseSearchView();
				}
			}
		});

		// Every launch starts on the country list, with no item and a rate of 0.
		show(StackEnum.COUNTRY_LIST, null, 0.);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.multyselect_list_menu, menu);

		SearchManager manager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
		searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchItem.getActionView();

		searchView.setMaxWidth(Integer.MAX_VALUE);
		AutoCompleteTextView searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		LinearLayout linearLayout1 = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);

		 // Reuses the edit frame's layout params for the text view with the left and right margins
		 // zeroed, and together with the padding below this removes horizontal inset.
		 if (linearLayout1 != null) {
		  LinearLayout.LayoutParams rr = (LinearLayout.LayoutParams) linearLayout1.getLayoutParams();
		  rr.setMargins(0, rr.topMargin, 0, rr.bottomMargin);
		  searchTextView .setLayoutParams(rr);
		 }

		searchTextView.setPadding(0,searchTextView.getPaddingTop(),0,searchTextView.getPaddingBottom());
		
		searchTextView.setTextColor(getResources().getColor(R.color.color_white));
		searchTextView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
		int search_hint = R.string.search;

		searchTextView.setHint(search_hint);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false lets SearchView perform its default submit action with the
				// searchable info set below.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

                searchFunctional(newText);

				return false;
			}
		});

		// Searchable info is looked up for this activity's own component.
		searchView.setSearchableInfo(manager.getSearchableInfo(mActivity.getComponentName()));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unlike the back key, the home button ignores search mode.
		if (item.getItemId() == android.R.id.home) {
			if (canGoBack()) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCountryListView() != null) {
					imm.hideSoftInputFromWindow(getCountryListView().getWindowToken(), 0);
				}
				show(StackEnum.COUNTRY_LIST, null, 0.);
			} else {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (backInSearchMode) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCountryListView() != null) {
					imm.hideSoftInputFromWindow(getCountryListView().getWindowToken(), 0);
				}
				backInSearchMode = false;
			} else if (canGoBack) {
				show(StackEnum.COUNTRY_LIST, null, 0.);
			} else {
				finish();
			}
			processed = true;
		}
		// Only the back key is reported as consumed; every other key returns false.
		return !processed ? false : true;
	}

	@Override
	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	@Override
	public void show(StackEnum type, RatesListItem topCountry, double value) {
		switch (type) {
		case COUNTRY_LIST: {
			ratesCountryListFragment = new RatesCountryListFragment();
			ratesCountryListFragment.setScreenManager(this);
			// The replaced fragment is not put on the back stack, so going back is done by hand
			// through show and canGoBack rather than by the fragment manager.
			getSupportFragmentManager().beginTransaction().replace(R.id.rates_fragment_contanier, ratesCountryListFragment, TAG).commit();
			break;
		}
		case COUNTRY_INFO: {
			ratesCountryInfoFragment = new RatesCountryInfoFragment();
			ratesCountryInfoFragment.setTopCountry(topCountry);
			ratesCountryInfoFragment.setCurrenciesRate(value);
			ratesCountryInfoFragment.setScreenManager(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.rates_fragment_contanier, ratesCountryInfoFragment, TAG).commit();
			break;
		}
		}
	}
}
