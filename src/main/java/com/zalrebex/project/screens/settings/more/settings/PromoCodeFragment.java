/*
 * Screen for redeeming a promo code: a text field whose content shows or hides a Done menu action,
 * and a submit path that checks connectivity and length locally before sending the code through
 * the HTTP services singleton on the app's main executor. onCreateOptionsMenu captures the Done
 * item hidden, and the text watcher shows it once the field is non-empty. On submit the progress
 * view is shown, and each exit path hides it again: offline, too short, or request finished. A
 * successful result closes the screen with back() and then shows the success message; every other
 * outcome maps to the incorrect-code or no-internet message.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.screens.BaseScreen;

import java.io.IOException;

public class PromoCodeFragment extends BaseScreen {

    private final String TAG = PromoCodeFragment.class.getCanonicalName();
    private EditText promoCodePlase;
    private View progressBar;
    private MenuItem mMenuItem;

    /**
     * Relies on onCreateView having run, because progressBar and promoCodePlase are used without
     * null checks.
     */
    private void doneClickFunctional() {
        progressBar.setVisibility(View.VISIBLE);
        final String promoCode = promoCodePlase.getText().toString();
        if (Engine.getInstance().getNetworkService().isOnline()) {

            // Codes of five characters or fewer are rejected without a request. For example,
            // "ABCDE" (5) shows the incorrect-code message, while "ABCDEF" (6) is sent. The text
            // is not trimmed, so spaces count toward the length.
            if (promoCode.length() > 5) {
                new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
                    @Override
                    protected ServiceResult<Boolean> doInBackground(Void... params) {
                        ServiceResult<Boolean> result = null;
                        try {
                            // An IOException is printed and leaves result null, which
                            // onPostExecute treats as a failed request.
                            result = ZangiHTTPServices.getInstance().enterPromoCode(promoCode, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<Boolean> result) {
                        super.onPostExecute(result);
                        progressBar.setVisibility(View.GONE);
                        if (result != null) {
                            if (result.isOk()) {
                                // The screen is left first, then the success message is shown.
                                back();
                                showInfoMessage(R.string.settings_promo_code_success_alert_title);
                            } else {
                                showInfoMessage(R.string.settings_promo_code_incorrect_server_alert_text);
                            }
                        } else {
                            // A null result triggers a second connectivity check, so a connection
                            // lost during the request shows the no-internet text rather than the
                            // incorrect-code text.
                            if (!Engine.getInstance().getNetworkService().isOnline()) {
                                showInfoMessage(R.string.settings_referral_nointernet_alert_text);
                            } else {
                                showInfoMessage(R.string.settings_promo_code_incorrect_server_alert_text);
                            }
                        }
                    }
                }.executeOnExecutor(MainApplication.Companion.getMainExecutor());

            } else {
                progressBar.setVisibility(View.GONE);
                showInfoMessage(R.string.settings_promo_code_incorrect_server_alert_text);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            showInfoMessage(R.string.settings_referral_nointernet_alert_text);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.promo_code_fragment_menu, menu);
        // setVisible returns the item itself, so mMenuItem holds the Done item, which starts
        // hidden.
        mMenuItem = menu.findItem(R.id.done_button).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_code_fragment, container, false);
        // Without setHasOptionsMenu(true) the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // The host activity must be an AbstractZangiActivity for this cast to succeed; the title
        // is set only when an action bar is present.
        ActionBar ab = ((AbstractZangiActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.promo_code_fragment_title);
        }

        progressBar = view.findViewById(R.id.progress_layout);

        promoCodePlase = (EditText) view.findViewById(R.id.code_place_holder);

        promoCodePlase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the text changes before the menu exists, mMenuItem is null and nothing is
                // toggled. Clearing the field hides Done again.
                if (mMenuItem != null && s != null) {
                    if (s.toString().isEmpty()) {
                        mMenuItem.setVisible(false);
                    } else {
                        mMenuItem.setVisible(true);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done stays visible while the request runs. Every item, Done included, is still passed to
        // the superclass, and its result is returned.
        if (item.getItemId() == R.id.done_button) {
            item.setVisible(true);
            doneClickFunctional();
        }
        return super.onOptionsItemSelected(item);
    }
}
