/*
 * Runs the screen for editing an existing roaming number. onResume fills the country name, code
 * and number from the configuration values "putCountry", "putZipCode" and "putNumber". Continue
 * validates the number and sends one HTTP save request. Success goes straight back; a failure
 * shows a non-cancelable alert whose OK button also goes back.
 */
package com.zalrebex.project.screens.settings.roaming;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ZangiRoamingNumber;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.io.IOException;

public class ScreenEditRoaming extends BaseScreen {

    private TextView countryNameTxtV;
    private EditText countryCodeEditTxt;
    private EditText userIdEditTxt;
    private AppCompatButton continueBtn;
    private static final String TAG = ScreenEditRoaming.class.getCanonicalName();

    /**
     * Registers the screen's id and type with BaseScreen when the screen is constructed.
     */
    public ScreenEditRoaming() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.EDITROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_edit_roaming, container, false);

        countryNameTxtV = (TextView) view.findViewById(R.id.country_name);
        countryCodeEditTxt = (EditText) view.findViewById(R.id.country_code);

        UIUtils.setUITextDirection(countryNameTxtV);

        userIdEditTxt = (EditText) (view.findViewById(R.id.user_id));
        userIdEditTxt.addTextChangedListener(textChangeListener);

        continueBtn = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UIUtils.setButtonTint(continueBtn, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueButtonFunctional();
            }
        });
        userIdEditTxt.addTextChangedListener(textChangeListener);
        // The keypad request is posted to run after the field is attached and laid out.
        userIdEditTxt.post(new Runnable() {

            @Override
            public void run() {
                showKeyPad(userIdEditTxt);
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return view;
    }

    private TextWatcher textChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String userId = userIdEditTxt.getText().toString();
            // Reads the field itself instead of the callback text, and enables continue once it
            // has at least one character.
            continueBtn.setEnabled(userId.length() >= 1);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void continueButtonFunctional() {

        // The keyboard is hidden first, so it closes whether or not validation passes.
        hideKeyBoard();
        if (userIdEditTxt.getText().length() == 0) {
            showAlertWithMessage(R.string.enter_phone_number);
        } else {
            String userNumber = userIdEditTxt.getText().toString();
            String countryCode = countryCodeEditTxt.getText().toString();
            // The ISO code comes from the same configuration key onResume uses to show the country
            // name.
            String countryIso = getConfigurationService().getString("putCountry", "222222");
            String e164Number = "+" + countryCode + userNumber;
            // A null result means the number cannot be turned into E.164 form for this country
            // code.
            String parsedE164 = ZangiEngineUtils.getE164WithoutPlus(e164Number, countryCode, false);

            // The code and number together must be longer than 9 characters. For example, "374" +
            // "123456" is 9 characters and is rejected; "374" + "1234567" is 10 and passes this
            // check.
            if (!ProjectUtils.isNumeric(userNumber) || parsedE164 == null || (countryCode + userNumber).length() <= 9) {
                // A null class means OK only closes the alert, so the user stays on the screen to
                // correct the number.
                showAlertWithMessageRoaming(R.string.invalid_number, null);
            } else {

                final String roamingNumber = countryCode + userNumber;
                final ZangiRoamingNumber rNumber = new ZangiRoamingNumber();
                rNumber.setRoamingNumber(roamingNumber);
                rNumber.setCountryName(countryIso);

                new AsyncTask<Void, Void, ServiceResult<String>>() {

                    @Override
                    protected ServiceResult<String> doInBackground(Void... params) {
                        ServiceResult<String> resualt = null;
                        try {
                            resualt = ZangiHTTPServices.getInstance().editRoamingNumberByIso(rNumber, false);
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        return resualt;
                    }

                    @Override
                    protected void onPostExecute(final ServiceResult<String> serResualt) {
                        super.onPostExecute(serResualt);

                        if (serResualt != null) {
                            // Only a body of "OK", in any case, counts as success; it goes back
                            // without a message.
                            if ("OK".equalsIgnoreCase(serResualt.getBody())) {
                                back();
                            } else {
                                showAlertWithMessageRoaming(R.string.wrong_adding_roaming, ScreenMyRoamings.class);
                            }
                        } else {
                            showAlertWithMessageRoaming(R.string.wrong_adding_roaming, ScreenMyRoamings.class);
                        }
                    }
                }.executeOnExecutor(MainApplication.Companion.getMainExecutor());

            }
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so OK is the only way to close it. screenClass
     * is used only as a flag: any non-null value makes OK go back.
     */
    protected void showAlertWithMessageRoaming(final int messageId, final Class<?> screenClass) {

        final AlertDialog.Builder b = AlertDialogUtils.getAlertDialog(getActivity());
        b.setTitle(R.string.titel_zangi);
        b.setMessage(messageId);
        b.setCancelable(false);
        b.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (screenClass != null) {
                    back();
                }
            }
        });
        Dialog dialog = b.create();
        dialog.show();
        // The width is applied after show(), once the dialog window exists.
        dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.isFullscreenMode();
        imm.hideSoftInputFromWindow(userIdEditTxt.getWindowToken(), 0);
        imm.isFullscreenMode();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each key has its own default, which is used when nothing was stored.
        String number_to_call = getConfigurationService().getString("putNumber", "11111");
        String country_iso_to_call = getConfigurationService().getString("putCountry", "222222");
        String country_code_to_call = getConfigurationService().getString("putZipCode", "333333");
        String countryNametoCall = MainApplication.Companion.getCommonStorageService().getCountryByISO(country_iso_to_call).getTitle();
        countryNameTxtV.setText(countryNametoCall);
        // The code is formatted for the current locale before it is shown; continue later reads
        // this displayed text.
        country_code_to_call = ProjectUtils.localeFormatNumber(country_code_to_call);
        countryCodeEditTxt.setText(country_code_to_call);
        // Setting the number fires textChangeListener, so continue is enabled whenever a stored
        // number is shown.
        userIdEditTxt.setText(number_to_call);
    }
}
