/*
 * Lists the user's roaming numbers and lets each one be activated, deactivated, edited or deleted.
 * downloadList fetches the numbers on the application's main executor, appends them to
 * roamingRecyclerItem and pushes that list to the adapter, showing the progress bar while it runs.
 * Tapping a row opens a three-entry dialog. Activation goes through setRoaming, which stores the
 * active number in settings and downloads the list again. The shared list is emptied on pause and
 * whenever another screen is opened, and onResume downloads only when it is empty, so every return
 * to this screen reloads from the server.
 */
package com.zalrebex.project.screens.settings.roaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.RoamingRecyclerAdapter;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ZangiRoamingNumber;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.utils.AlertDialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class ScreenMyRoamings extends BaseScreen implements RoamingRecyclerAdapter.RoamingRecyclerOnClick {

    /**
     * The canonical class name serves both as this screen's id and as the log tag.
     */
    private static final String TAG = ScreenMyRoamings.class.getCanonicalName();
    private RoamingRecyclerAdapter roamingRecyclerAdapter;
    /**
     * The adapter receives this whole list on each update, and whether it is empty decides if
     * onResume downloads again.
     */
    private ArrayList<ZangiRoamingNumber> roamingRecyclerItem;
    /**
     * Progress indicator, shown while a download is running and hidden on every outcome of
     * onPostExecute.
     */
    ProgressBar dialog;
    /**
     * Holds the latest download so that onPause can cancel it.
     */
    private AsyncTask newTask;

    public ScreenMyRoamings() {
        this.setScreenId(TAG);
        this.setScreenType(SCREEN_TYPE.ROAMING);
    }

    /**
     * The server result is appended with addAll, so the list must be empty first. The dialog
     * clears it before calling setRoaming, and onResume only downloads when it is empty, so rows
     * do not appear twice.
     */
    private void downloadList() {
        newTask = new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
            protected void onPreExecute() {
                dialog.setVisibility(View.VISIBLE);
            }

            @Override
            protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... voids) {
                // Stays null when the request throws an IOException, and onPostExecute treats null
                // as a failed request.
                ServiceResult<Set<ZangiRoamingNumber>> roamingNumberList = null;
                try {
                    roamingNumberList = ZangiHTTPServices.getInstance().getRoamingNumberListByIso(false);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return roamingNumberList;
            }

            @Override
            protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> roamingServerList) {
                super.onPostExecute(roamingServerList);
                // There are three outcomes. A body fills the list. A result without a body shows
                // an error and stays on this screen. No result at all shows an error and moves to
                // HomeActivity.
                if(roamingServerList != null) {
                    Set<ZangiRoamingNumber> body = roamingServerList.getBody();
                    if(body != null) {
                        roamingRecyclerItem.addAll(body);
                        updateRoamingList();
                        dialog.setVisibility(View.GONE);
                    } else {
                        showInfoMessage(R.string.error_roaming);
                        dialog.setVisibility(View.GONE);
                    }
                } else {
                    getScreenService().showFragment(HomeActivity.class);
                    showInfoMessage(R.string.error_roaming);
                    dialog.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * An empty country means deactivate. On success the stored "ACTIV_ROAMING_NUMBER" is the
     * number only when the country string is longer than 2 characters. With country "" the length
     * is 0, so "" is stored.
     */
    private void setRoaming(final String country, final String number) {
        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                // A Boolean wrapper lets null stand for "no response or IOException", apart from a
                // false answer from the server.
                Boolean isOk = null;
                try {
                    ServiceResult<String> result = ZangiHTTPServices.getInstance().setActiveRoamingNumberByIso(country, false);
                    if(result != null) {
                        isOk = result.isOk();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return isOk;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A null result and a false result both show the same message and reopen this
                // screen.
                if (result != null) {
                    if (result) {
                        String num = "";
                        if (country.length() > 2) {
                            num = number;
                        }
                        getStorageService().setSettings("ACTIV_ROAMING_NUMBER", num);
                        // Reloads from the server so the active flags in the list match the new
                        // state.
                        downloadList();
                    } else {
                        showInfoMessage(R.string.unable_to_make_changes_roaming);
                        getScreenService().showFragment(ScreenMyRoamings.class);
                    }
                } else {
                    showInfoMessage(R.string.unable_to_make_changes_roaming);
                    getScreenService().showFragment(ScreenMyRoamings.class);
                }
            }
        }).executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Hands the full backing list to the adapter, so the view mirrors the list after every clear,
     * add or remove.
     */
    private void updateRoamingList() {
        roamingRecyclerAdapter.update(roamingRecyclerItem);
    }

    @Override
    public void onClick(final int position) {
        AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(getActivity());
        alertDialog.setTitle(R.string.title_roaming);
        final ZangiRoamingNumber item = (ZangiRoamingNumber) roamingRecyclerAdapter.getItem(position);
        alertDialog.setItems(item.getActive() ? new CharSequence[]{getText(R.string.deactivate_roaming), getText(R.string.edit), getText(R.string.delete)} : new CharSequence[]{getText(R.string.activate_roaming), getText(R.string.edit), getText(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) {
                    // Cleared before the request so the later downloadList starts from an empty
                    // list. Meanwhile updateRoamingList blanks the view.
                    roamingRecyclerItem.clear();
                    if (item.getActive()) {
                        // Passing "" tells setRoaming this is a deactivation, so it stores an
                        // empty active number.
                        setRoaming("", item.getRoamingNumber());
                        updateRoamingList();
                    } else {
                        setRoaming(item.getCountryName(), item.getRoamingNumber());
                        updateRoamingList();
                    }
                }

                if (position == 1) {
                    // Splits the stored number into dialing code and local part by the length of
                    // the code. For example, code 374 and number "37412345678" give a prefix
                    // length of 3 and local part "12345678". This assumes the number begins with
                    // the code's digits.
                    String countryName = item.getCountryName();
                    Country country = MainApplication.Companion.getCommonStorageService().getCountryByISO(countryName);
                    String roamingNumber = item.getRoamingNumber();
                    final Boolean active = item.getActive();
                    String dialingCode = ("" + country.getCode());
                    String number = roamingNumber.substring(dialingCode.length(), roamingNumber.length());
                    // These values are the hand-off to ScreenEditRoaming, which reads them from
                    // the configuration service under these keys.
                    getConfigurationService().putString("putCountry", countryName, true);
                    getConfigurationService().putString("putNumber", number, true);
                    getConfigurationService().putString("putZipCode", ("" + country.getCode()), true);
                    getConfigurationService().putBoolean("isActive", active);
                    getScreenService().showFragment(ScreenEditRoaming.class);
                    // Emptied so that onResume reloads when the user comes back from the edit
                    // screen.
                    roamingRecyclerItem.clear();
                    updateRoamingList();
                }

                // After a successful delete, the stored active number is cleared if the deleted
                // item was active. Only this item is then removed locally, with no new download.
                if (position == 2) {
                    (new AsyncTask<Void, Void, Boolean>() {
                        protected Boolean doInBackground(Void... voids) {
                            String countryName = item.getCountryName();
                            ServiceResult<String> result = ZangiHTTPServices.getInstance().deleteRoamingNumberByIso(countryName, false);
                            if (result != null && result.isOk()) {
                                Boolean resualt = Boolean.TRUE;
                                if (item.getActive()) {
                                    getStorageService().setSettings("ACTIV_ROAMING_NUMBER", "");
                                }
                                return resualt;
                            }
                            return Boolean.FALSE;
                        }

                        @Override
                        protected void onPostExecute(Boolean resualt) {
                            super.onPostExecute(resualt);
                            if (resualt) {
                                roamingRecyclerItem.remove(item);
                                updateRoamingList();
                            } else {
                                showInfoMessage(R.string.unable_to_make_changes_roaming);
                            }
                        }
                    }).executeOnExecutor(MainApplication.Companion.getMainExecutor());
                }
            }
        });
        // Tapping outside cancels the dialog. Its width is set after show() from
        // AlertDialogUtils.getAlertSize, and its height wraps the content.
        Dialog dialog =  alertDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_my_roamings, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.roaming_recycler_list);
        RelativeLayout addNewRoaming = (RelativeLayout) view.findViewById(R.id.new_number_layout);
        roamingRecyclerItem = new ArrayList<>();
        FragmentActivity activity = getActivity();
        if(activity != null) {
            roamingRecyclerAdapter = new RoamingRecyclerAdapter(activity);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            roamingRecyclerAdapter.setDelegate(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(roamingRecyclerAdapter);
            dialog = (ProgressBar) view.findViewById(R.id.progressBar);
            // Opening the add screen empties the list, so the return through onResume downloads a
            // fresh list that includes the new number.
            addNewRoaming.setOnClickListener(v -> {
                getScreenService().showFragment(ScreenAddRoaming.class);
                roamingRecyclerItem.clear();
                updateRoamingList();
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        roamingRecyclerItem.clear();
        newTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (roamingRecyclerItem.size() == 0) {
            downloadList();
        }
    }
}
