package com.zalrebex.project.stripe;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

/**
 * Card top-up of the credit chosen on BuyCreditActivity (extra "credit", a price label such as
 * "$4.99"): the card token goes to the server with the amount in cents. On success the balance
 * is asked for again and the screen closes.
 */
public class StripeCreditActivity extends AppModeNotifierActivity {

    private long amountInCents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String credit = getIntent().getStringExtra("credit");
        String digits = credit == null ? "" : credit.replaceAll("[^0-9]", "");
        amountInCents = digits.isEmpty() ? 0 : Long.parseLong(digits);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(this);
        amount.setText(credit);
        final EditText token = new EditText(this);
        Button pay = new Button(this);
        pay.setText(R.string.continue_txt);
        pay.setOnClickListener(v -> pay(token.getText().toString().trim()));
        root.addView(amount);
        root.addView(token);
        root.addView(pay);
        setContentView(root);
    }

    private void pay(String cardToken) {
        if (TextUtils.isEmpty(cardToken) || amountInCents <= 0) {
            BaseScreen.showCustomToast(this, R.string.stripe_something_wrong);
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            ServiceResult<String> result = ZangiHTTPServices.getInstance().makeStripePayment(cardToken, amountInCents);
            runOnUiThread(() -> {
                if (result != null && result.isOk()) {
                    sendBroadcast(new Intent(Constants.GET_BALANCE_REQUEST));
                    finish();
                } else {
                    BaseScreen.showCustomToast(this, R.string.stripe_something_wrong);
                }
            });
        });
    }
}
