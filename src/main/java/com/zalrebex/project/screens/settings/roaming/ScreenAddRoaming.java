/*
 * Runs the screen for adding a roaming number, where the user picks a country and enters a number.
 * The country can come from a location lookup when the view opens, from the country list screen,
 * or from looking up the calling code as it is typed. All three routes go through setCountry.
 * setCountry updates the country name, mCountry and the flags that enable the continue button.
 * Continue validates the input, then sends two chained HTTP requests: one saves the number and one
 * activates it. Every outcome ends by leaving the screen.
 */
package com.zalrebex.project.screens.settings.roaming;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;
import com.zalrebex.project.core.model.country.Country;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ZangiRoamingNumber;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.register.EnterUserIDFragment;
import com.zalrebex.project.screens.utils.ScreenCountryList;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ScreenAddRoaming extends BaseScreen {
    private final String TAG = EnterUserIDFragment.class.getCanonicalName();
    private EditText countryCodeEditTxt;
    private EditText userIdEditTxt;
    private Button continueBtn;
    private TextView countryNameTxtV;
    /**
     * The last country passed to setCountry, or null when none is chosen; continue rejects a null
     * country.
     */
    private Country mCountry;

    View.OnClickListener chooseCountryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 1915 must match the check in onActivityResult, which reads the picked
            // country back.
            showCountryListFragment(ScreenCountryList.class, BaseFragmentActivity.class, new Intent(Constants.COUNTRY_ITEM_CKICK).putExtra(Constants.AFTER_COUNTRY_ITEM_CKICK, 0), 1915);
        }
    };

    /**
     * Stays true only until the user edits the code field, returns from the country list, or the
     * location answer arrives. A late location answer is ignored once it is false, so it cannot
     * overwrite the user's own choice.
     */
    private boolean is_autodetection_valid = true;
    /**
     * This flag and is_user_id_filled must both be true for setButtonState to enable continue.
     */
    private boolean is_country_selected = false;
    private boolean is_user_id_filled = false;

    private TextWatcher userIdTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text counts here; whether it is numeric is checked only when continue
            // runs.
            is_user_id_filled = s.length() > 0;
            setButtonState();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // setCountry detaches this watcher before it writes the field, so only other edits,
            // normally the user's typing, switch autodetection off.
            is_autodetection_valid = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchCountry(s);
        }

        // Holds the most recent lookup, so each keystroke can cancel the one before it.
        private AsyncTask searchAsyncTask;
        // Looks up the country for the typed calling code, cancelling any pending lookup
        private void searchCountry(Editable s) {
            if (searchAsyncTask != null && !searchAsyncTask.isCancelled()) {
                // cancel(false) lets a running doInBackground finish but stops its onPostExecute,
                // so an older lookup never overwrites a newer one.
                searchAsyncTask.cancel(false);
            }
            searchAsyncTask = new AsyncTask<Editable, Void, Country>()
            {
                // Passed to setCountry as manuallyMode. When true, the typed text is kept and only
                // the country name changes.
                boolean isCodeFound = false;

                @Override
                protected Country doInBackground(Editable... params) {
                    Country ct = null;

                    String text = params[0].toString();
                    // Text that gives no number is expected to come back as the -1 default, which
                    // skips the lookup.
                    int code = ZangiStringUtils.parseInt(text, -1);

                    if (text.length() > 0 && code != -1) {
                        isCodeFound = true;
                        List<Country> country = MainApplication.Companion.getCommonStorageService().getCountriesByCode(Integer.valueOf(code));
                        // When several countries share a code, the first one in the returned list
                        // is used. For example, typing "1" picks whichever country with code 1
                        // comes first.
                        ct = country == null || country.isEmpty() ? null : country.get(0);
                    }
                    if (isCodeFound) {
                        // With isCodeFound false (empty or non-numeric text) the result is null.
                        // setCountry(null, false) then clears the code field and resets the name
                        // to the prompt.
                        return ct;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Country result) {
                    super.onPostExecute(result);

                    setCountry(result, isCodeFound);
                }
            }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new SpannableStringBuilder(s));
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Next on the code field moves the keypad to the user ID field, and Done on the user
            // ID field submits. Both return true to consume the action; any other action returns
            // false so default handling runs.
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT: {
                    onNextPressed(v.getId());
                }
                return true;
                case EditorInfo.IME_ACTION_DONE: {
                    onDonePressed(v.getId());
                }
                return true;
            }

            return false;
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_add_roaming, container, false);
        countryNameTxtV = (TextView) view.findViewById(R.id.country_name);
        UIUtils.setUITextDirection(countryNameTxtV);
        countryNameTxtV.setOnClickListener(chooseCountryClickListener);

        countryCodeEditTxt = (EditText) view.findViewById(R.id.country_code);
        // The code watcher is attached before getLocation, so a user edit made while the location
        // request is pending still switches autodetection off.
        countryCodeEditTxt.addTextChangedListener(textWatcher);
        userIdEditTxt = (EditText) view.findViewById(R.id.user_id);

        countryCodeEditTxt.setOnEditorActionListener(editorActionListener);
        userIdEditTxt.setOnEditorActionListener(editorActionListener);

        userIdEditTxt.addTextChangedListener(userIdTextWatcher);

        continueBtn = (Button) view.findViewById(R.id.continue_btn);
        UIUtils.setButtonTint(continueBtn, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the current field text together with mCountry, which may still be null;
                // continueButtonFunctional reports that case.
                continueButtonFunctional(mCountry, countryCodeEditTxt.getText().toString(), userIdEditTxt.getText().toString());
            }
        });

        // The location request is made only while autodetection is still valid, so a view
        // recreated after the user chose a country skips it.
        if (is_autodetection_valid) getLocation();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    /**
     * Asks the registration service for the device location. The "countryCode" entry of the
     * response body map is taken as an ISO code, mapped to a Country and applied as if chosen from
     * the list.
     */
    private void getLocation() {

        getRegistrationService().getLocation(new IRegistrationRequestsCallBack() {
            @Override
            public Object onPreExecute() {

                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                if (is_autodetection_valid) {
                    if (result != null && result.getBody() != null) {
                        Map<String, Object> data = (Map<String, Object>) result.getBody();
                        String code = (String) data.get("countryCode");
                        if (code != null) {
                            Country ct = MainApplication.Companion.getCommonStorageService().getCountryByISO(code);
                            setCountry(ct, false);
                        }
                    }
                    // Cleared even when the response is empty, so autodetection is attempted only
                    // once.
                    is_autodetection_valid = false;
                }
                return null;
            }
        });

    }

    private void onDonePressed(int id) {
        if (id == R.id.user_id)
            continueButtonFunctional(mCountry, countryCodeEditTxt.getText().toString(), userIdEditTxt.getText().toString());
    }

    private void onNextPressed(int id) {
        if (id == R.id.country_code) showKeyPad(userIdEditTxt);
    }

    /**
     * The checks run in order: numeric number, network available, non-empty code, then a valid
     * E.164 form and a non-null country. The first failure shows its message and stops. On success
     * it saves the number, then activates it by ISO; every failure path shows an alert and goes
     * back.
     */
    private void continueButtonFunctional(final Country country, final String countryCode, final String userNumber) {
        if (!ProjectUtils.isNumeric(userNumber)) {
            showInfoMessage(R.string.invalid_number_new);
        } else if (!isOnline()) {
            showInfoMessage(R.string.not_connected);
        } else if (countryCode.length() == 0) {
            showInfoMessage(R.string.choose_country);
        } else if (ZangiEngineUtils.getE164WithoutPlus(userNumber, countryCode, false) == null || country == null) {
            showInfoMessage(R.string.invalid_number_new);
        } else {

            hideKeyPad(userIdEditTxt);

            // The stored number is the code text followed by the number. For example, "374" and
            // "91234567" give "37491234567".
            final String roamingNumber = countryCode + userNumber;
            final ZangiRoamingNumber rNumber = new ZangiRoamingNumber();
            rNumber.setRoamingNumber(roamingNumber);
            // The country name field carries the ISO code, which the activation request later
            // reuses.
            rNumber.setCountryName(country.getIso());

            new AsyncTask<Void, Void, ServiceResult<String>>() {
                @Override
                protected ServiceResult<String> doInBackground(Void... params) {
                    ServiceResult<String> result = null;
                    try {
                        result = ZangiHTTPServices.getInstance().editRoamingNumberByIso(rNumber, false);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> resualt) {
                    super.onPostExecute(resualt);

                    if (resualt != null) {
                        // Only a body of "OK", in any case, counts as a successful save; anything
                        // else goes to the failure alert.
                        if ("OK".equalsIgnoreCase(resualt.getBody())) {

                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    Boolean result = null;
                                    try {
                                        ServiceResult<String> res = ZangiHTTPServices.getInstance().setActiveRoamingNumberByIso(rNumber.getCountryName(), false);
                                        if (res != null) {
                                            // Stays null if the request threw or returned nothing,
                                            // and onPostExecute treats null the same as false.
                                            result = res.isOk();
                                        }
                                    } catch (IOException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if (result != null) {
                                        if (result) {
                                            hideKeyPad(countryCodeEditTxt);
                                            showInfoMessage(R.string.successfully_activated_roaming);
                                            // The activated number is persisted under
                                            // "ACTIV_ROAMING_NUMBER" before leaving the screen.
                                            getStorageService().setSettings("ACTIV_ROAMING_NUMBER", rNumber.getRoamingNumber());
                                            back();
                                        } else {
                                            hideKeyPad(countryCodeEditTxt);
                                            showAlertWithMessage(R.string.wrong_adding_roaming);
                                            back();
                                        }
                                    } else {
                                        hideKeyPad(countryCodeEditTxt);
                                        showAlertWithMessage(R.string.wrong_adding_roaming);
                                        back();
                                    }
                                }
                            }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
                        } else {
                            hideKeyPad(countryCodeEditTxt);
                            showAlertWithMessage(R.string.wrong_adding_roaming);
                            back();
                        }
                    } else {
                        hideKeyPad(countryCodeEditTxt);
                        showAlertWithMessage(R.string.wrong_adding_roaming);
                        back();
                    }
                }
            }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
        }
    }

    private void setButtonState() {
        boolean b = is_country_selected && is_user_id_filled;

        continueBtn.setEnabled(b);
    }

    /**
     * The code watcher is detached while this method writes the field, so the write starts no
     * lookup and does not clear is_autodetection_valid. With manuallyMode true the user's typed
     * code stays untouched. For example, typing "44" and finding a country updates only the name.
     */
    private void setCountry(Country country, boolean manuallyMode) {
        countryCodeEditTxt.removeTextChangedListener(textWatcher);

        if (country != null) {
            countryNameTxtV.setText(country.getTitle());
            if (!manuallyMode) {
                String code = ProjectUtils.localeFormatNumber(String.valueOf(country.getCode()));
                countryCodeEditTxt.setText(String.format("%s", code));

                // After an automatic or list choice, focus moves to the number field, since the
                // code is already filled.
                showKeyPad(userIdEditTxt);
            }
        } else {
            countryNameTxtV.setText(R.string.choose_country);
            if (!manuallyMode) {
                countryCodeEditTxt.setText("");
            }
        }

        countryCodeEditTxt.addTextChangedListener(textWatcher);

        // The selection flag follows the country, so passing null disables continue even if a
        // number is typed.
        is_country_selected = country != null;
        mCountry = country;
        setButtonState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        if ((requestCode == 1915) && (resultCode == Activity.RESULT_OK)) {

            // A list choice overrides any pending location answer.
            is_autodetection_valid = false;

            Country ct = (Country) data.getSerializableExtra("com.voltamovement.org.voltasecurecommunications.active_country_new");
            if (ct == null) {
                // When the result has no country extra, the country falls back to the ISO stored
                // under "ACTIVE_COUNTRY_ISO".
                String iso = getConfigurationService().getString("ACTIVE_COUNTRY_ISO", "");
                ct = MainApplication.Companion.getCommonStorageService().getCountryByISO(iso);
            }
            setCountry(ct, false);
        }
    }
}
