/*
 * Shows the user's account balance and handles buying credit through in-app billing. When the view
 * is created, the optional settings rows are set up and the screen starts listening for
 * registration events. After the view exists, the billing helper is set up and the four consumable
 * product ids are queried. Any product the user already owns is validated with the server and then
 * consumed. The balance is fetched on a background thread whenever the screen resumes, a balance
 * broadcast arrives or registration succeeds, and each result is posted back through a main-looper
 * handler. A static weak reference exposes the live instance without keeping it in memory after
 * the fragment is gone.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.billing.utils.Base64;
import com.zalrebex.project.billing.utils.IabHelper;
import com.zalrebex.project.billing.utils.IabResult;
import com.zalrebex.project.billing.utils.Inventory;
import com.zalrebex.project.billing.utils.Purchase;
import com.zalrebex.project.billing.utils.SkuDetails;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ZangiUserBalance;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.screens.settings.free.minutes.ScreenMyFreeMinutes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class ScreenBalanceFragment extends BaseScreen {

    private static final String TAG = ScreenBalanceFragment.class.getCanonicalName();

    /**
     * Constructor
     */
    public ScreenBalanceFragment() {
        // The screen id is the canonical class name, the same TAG used for logging. The promo-code
        // and callback flags are copied from build constants once, when the fragment is
        // constructed.
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.BALANCE_FRAGMENT);
        isPromoCode = Constants.IS_PROMO_CODE;
        isCallbackEnabled = Constants.IS_CALL_BACK_ENABLED;
    }

    /**
     * This function add observers
     */
    private void addObservers() {
        // The handler updates views, so it moves the event onto the UI thread with runOnUiThread.
        // If the fragment is detached and getActivity() is null, the event is dropped. The
        // observer returns Unit.INSTANCE to match the Kotlin function type it is passed as.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.REGISTRATION_EVENT, it -> {
            final RegistrationEventArgs args = (RegistrationEventArgs) it;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> actionRegistrationEvent(args));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * This function handle on registration event
     *
     * @param data this is object of RegistrationEventArgs class
     */
    public void actionRegistrationEvent(RegistrationEventArgs data) {
        Log.i(TAG, "Home Signal Receive " + data.getEventType() + "!!!!!!!!!!");
        // Only REGISTRATION_OK starts a fresh balance request. Each other listed state clears the
        // shown amount and shows the spinner, so no stale balance stays on screen while the user
        // is disconnected or re-registering. States not listed leave the views unchanged.
        switch (data.getEventType()) {
            case REGISTRATION_OK:
                balanceShow(balanceCount, balanceProgress);
                break;
            case REGISTRATION_INPROGRESS:
            case REGISTRATION_NOK:
            case UNREGISTRATION_INPROGRESS:
            case UNREGISTRATION_OK:
            case UNREGISTRATION_NOK:
            case CONNECTION_NOK:
                balanceCount.setText("");
                if (balanceProgress.getVisibility() != View.VISIBLE) {
                    balanceProgress.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Bound to the main looper so the balance thread can hand its text and spinner updates back to
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Request code passed to launchPurchaseFlow; the billing helper matches it again in
     * handleActivityResult.
     */
    private Integer tempid = 18766;
    private ProgressBar balanceProgress;
    /**
     * Loader shown during billing setup, the inventory query, the purchase flow and validation. It
     * is separate from balanceProgress, which is the balance spinner.
     */
    private RelativeLayout progressBar;
    private boolean isCallbackEnabled;
    private boolean isPromoCode = false;
    /**
     * Set to true only when billing setup succeeds, and destroyIab disposes the helper only in
     * that case.
     */
    private boolean iabStarted = false;
    private TextView balanceCount;
    /**
     * Raw list of product id Strings, cast back to String on read. skudLst holds the details the
     * store returned for these ids, in the same order, and skips ids with no details.
     */
    List skus = new ArrayList();
    List<SkuDetails> skudLst = new ArrayList<>();
    private String userNumber;
    /**
     * Base64 of the registered user id, passed as the extra payload string of every purchase flow.
     */
    private String userNumberBase64;

    /**
     * Static, so the value is shared by all instances. It holds the last fetched balance, and -1
     * until the first successful fetch in the process.
     */
    private static double balancePrice = -1;

    /**
     * Weak, so a destroyed fragment can still be collected. getInstance returns null until
     * setInstance has run (it is posted from onCreateView) and again after the fragment has been
     * collected.
     */
    private static WeakReference<ScreenBalanceFragment> thisWeak = new WeakReference<>(null);

    /**
     * Get current ScreenBalanceFragment class instance
     *
     * @return this returns ScreenBalanceFragment instance
     */
    public static synchronized ScreenBalanceFragment getInstance() {
        return thisWeak.get();
    }

    /**
     * Set current ScreenBalanceFragment class instance
     *
     * @param ins ScreenBalanceFragment instance
     */
    public static synchronized void setInstance(ScreenBalanceFragment ins) {
        thisWeak = new WeakReference<>(ins);
    }

    private IabHelper iabHelper;

    private BroadcastReceiver getBalanceReceiver;

    /**
     * These are interfaces to handles events
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
    IabHelper.OnConsumeFinishedListener consumeFinishedListener;
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener;

    /**
     * On Activity Result function
     *
     * @param requestCode we get in this parameter requested code
     * @param resultCode  we get in this parameter result code
     * @param data        this parammetre is object of Intent class
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the result lets the billing helper finish a purchase flow that was started
        // with tempid and report it to mPurchaseListener.
        super.onActivityResult(requestCode, resultCode, data);
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * That function destroying iabHelper object
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        // dispose is called only on a helper whose setup succeeded. The field is cleared either
        // way, so later calls see no helper.
        if (iabHelper != null && iabStarted) {
            iabStarted = false;
            iabHelper.dispose();
        }
        iabHelper = null;
    }

    /**
     * That function initial iabHelper object
     */
    private void initIab() {
        // Both lists are cleared first so that running setup again does not duplicate ids or
        // collected details.
        progressBar.setVisibility(View.VISIBLE);
        skus.clear();
        skudLst.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");
        String base64EncodedPublicKey = Constants.G_A_K;
        userNumber = ZangiEngineUtils.getCurrentRegisteredUserId(null);

        // Without a registered user there is no payload to attach to purchases, so the host
        // activity is closed and billing is never set up.
        if (userNumber == null) {
            getActivity().finish();
            return;
        }

        userNumberBase64 = Base64.encode(userNumber.getBytes());
        iabHelper = new IabHelper(getContext(), base64EncodedPublicKey);
        // Setup is asynchronous. Its callback reads queryInventoryFinishedListener, which
        // initIabListeners sets in onViewCreated right after this method returns.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                progressBar.setVisibility(View.GONE);
                // On failure the loader stays hidden and an alert tells the user about the store
                // app. On success the loader reappears for the inventory query, which asks (true)
                // for product details of the ids in skus.
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                    showCustomAlert(R.string.iab_play_market);
                } else {
                    iabStarted = true;
                    progressBar.setVisibility(View.VISIBLE);
                    Log.i(TAG, "Iab setup successful");
                    try {
                        iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * This function init all interfaces  functions
     */
    private void initIabListeners() {
        // A finished purchase is validated with finishAct true, so the activity closes once the
        // server gives any answer. A failed result is only logged, and the loader stays hidden.
        mPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, com.zalrebex.project.billing.utils.Purchase info) {
                progressBar.setVisibility(View.GONE);
                if (result.isFailure()) {
                    Log.e(TAG, "Purchase error: " + result);
                    return;
                }
                if (info != null) {
                    try {
                        validatePurchase(info, true);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "trying to validate purchased prod");
                }
            }
        };

        consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(final com.zalrebex.project.billing.utils.Purchase purchase, final IabResult result) {

                // Consuming lets the same consumable be bought again. The outcome is only logged,
                // because server validation has already happened before consumeAsync is called.
                progressBar.setVisibility(View.GONE);
                if (result.isFailure()) {
                    Log.e(TAG, "Consume error: " + result);
                } else {
                    Log.i(TAG, "consume succesful");
                }
            }
        };

        queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                progressBar.setVisibility(View.GONE);
                if (result.isFailure()) {
                    Log.e(TAG, "Query inventory error: " + result);
                    showCustomAlert(R.string.iab_play_market);
                    return;
                }
                // For each requested id, any details found are collected for the price lookup in
                // validatePurchase. A purchase the inventory still holds is an earlier one that
                // was never consumed. It is validated with finishAct false, so the screen stays
                // open and, if the server accepts it, shows the earlier-purchase alert. The list
                // is filled as the loop goes, so an id's details are added before its own purchase
                // is validated.
                for (int i = 0; i < skus.size(); i++) {
                    SkuDetails skud = inv.getSkuDetails((String) skus.get(i));
                    if (skud != null) {
                        skudLst.add(skud);
                    }
                    if (inv.hasPurchase((String) skus.get(i))) {
                        com.zalrebex.project.billing.utils.Purchase purchase = inv.getPurchase((String) skus.get(i));
                        try {
                            validatePurchase(purchase, false);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "has not consumed prods");
                    }
                }
            }
        };
    }

    /**
     * That function validates purchase
     */
    private void validatePurchase(final com.zalrebex.project.billing.utils.Purchase purchase, final boolean finishAct) throws IabHelper.IabAsyncInProgressException {
        // The price is looked up by matching the purchase's sku in skudLst. For example, a detail
        // with priceAmountMicros 990000 is sent as the string "990000" together with its currency
        // code. If no detail matches, both price values are sent as null.
        ServiceResult<Boolean> result = null;
        if (purchase != null) {
            String priceAmountMicros = null;
            String priceCurrencyCode = null;
            SkuDetails skuDt = null;
            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    skuDt = skudLst.get(i);
                    break;
                }
            }
            if (skuDt != null) {
                priceAmountMicros = String.valueOf(skuDt.getPriceAmountMicros());
                priceCurrencyCode = skuDt.getPriceCurrencyCode();
            }

            String pkgName = getContext().getPackageName();
            String productId = purchase.getSku();
            String purch = purchase.getToken();
            progressBar.setVisibility(View.VISIBLE);
            try {
                // Any exception is logged and leaves result null, and the code below treats that
                // as no connection.
                result = ZangiHTTPServices.getInstance().validatePurchase(pkgName, productId, purch, priceAmountMicros, priceCurrencyCode);
            } catch (Exception e) {
                Log.e(TAG, "Error" + e.getMessage());
            }
            // Only a purchase the server approves is consumed. A rejected one stays owned, so the
            // next inventory query finds it and validates it again.
            if (result != null) {
                if (result.isOk()) {
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    Log.i(TAG, "purchase validated successfully");
                } else {
                    showCustomAlert(R.string.iab_purchase_something_wrong);
                    Log.i(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                showCustomAlert(R.string.not_connected);
                Log.i(TAG, "no connection");
            }
            // The loader is hidden, and the follow-up steps run, only while the fragment is
            // attached. With finishAct true, any server answer, ok or not, closes the activity.
            // Otherwise an ok result also shows the earlier-purchase alert after the consume has
            // been started.
            if (getActivity() != null) {
                progressBar.setVisibility(View.GONE);
                if (finishAct && result != null) {
                    getActivity().finish();
                    return;
                }
                if (result != null && result.isOk()) {
                    showCustomAlert(R.string.iab_purchase_earlier_purchase);
                    return;
                }
            }
        }
    }

    /**
     * Click listener for credit button
     *
     * @param skud it is SkuDetails object
     */
    public void onButtonClick(SkuDetails skud) {
        // Null details, such as a product the store did not return, are ignored. The flow carries
        // tempid as its request code and the encoded user id as its payload, and its result comes
        // back to mPurchaseListener through onActivityResult.
        if (skud == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        try {
            iabHelper.launchPurchaseFlow(getActivity(), skud.getSku(), tempid, mPurchaseListener, userNumberBase64);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Billing setup is started before the listeners are built; its callback runs later and
        // only then reads queryInventoryFinishedListener.
        initIab();
        initIabListeners();
    }

    /**
     * This function for About credit
     */
    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreen.getScreenService().showFragment(AboutCreditFragment.class);
        }
    };

    /**
     * On Create View
     *
     * @param inflater           it is LayoutInflater object
     * @param container          it is ViewGroup object
     * @param savedInstanceState it is Bundle object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Each optional row is shown and given its click handler only when its build flag is on;
        // otherwise it is hidden and has no handler.
        View retvalView = inflater.inflate(R.layout.screen_balance_fragment, container, false);

        RelativeLayout promoCodeLayout = retvalView.findViewById(R.id.promo_code);
        progressBar = retvalView.findViewById(R.id.progress_bar);
        View ratesView = retvalView.findViewById(R.id.see_our_rates);
        balanceProgress = retvalView.findViewById(R.id.balance_loader);
        balanceCount = retvalView.findViewById(R.id.balance);
        View myFreeMinutes = retvalView.findViewById(R.id.my_free_minutes);

        if (Constants.IS_MY_FREE_MINUTES_ENABLED) {
            myFreeMinutes.setVisibility(View.VISIBLE);
            myFreeMinutes.setOnClickListener(freeMinutesClickListener);
        } else {
            myFreeMinutes.setVisibility(View.GONE);
        }

        View aboutCredit = retvalView.findViewById(R.id.about_credit);

        if (Constants.IS_ABOUT_CREDIT) {
            aboutCredit.setVisibility(View.VISIBLE);
            aboutCredit.setOnClickListener(aboutCreditClickListener);
        } else {
            aboutCredit.setVisibility(View.GONE);
        }

        if (Constants.IS_RATES_INFO) {
            ratesView.setVisibility(View.VISIBLE);
            ratesView.setOnClickListener(seeOurRatesOnClickListener);
        } else {
            ratesView.setVisibility(View.GONE);
        }

        // The network is checked when the row is clicked, not when the view is built, so the row
        // stays visible offline and shows a message instead.
        if (isPromoCode) {
            promoCodeLayout.setVisibility(View.VISIBLE);
            promoCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Engine.getInstance().getNetworkService().isOnline()) {
                        BaseScreen.getScreenService().showFragment(PromoCodeFragment.class);
                    } else {
                        showInfoMessage(R.string.settings_referral_nointernet_alert_text);
                    }
                }
            });
        } else {
            promoCodeLayout.setVisibility(View.GONE);
        }
        // Posted, so the static instance is published only once the view is attached and the
        // queued runnable runs on the UI thread.
        retvalView.post(new Runnable() {

            @Override
            public void run() {
                ScreenBalanceFragment.setInstance(ScreenBalanceFragment.this);
            }
        });

        // Observers are added each time the view is created and removed in onDestroy.
        addObservers();

        return retvalView;
    }

    /**
     * On resume function
     */
    @Override
    public void onResume() {
        super.onResume();
        // The balance is refreshed on every resume. The receiver registered here refreshes it
        // again on each matching broadcast until onPause unregisters it, so registering and
        // unregistering must stay paired across resume and pause.
        balanceShow(balanceCount, balanceProgress);
        getBalanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                balanceShow(balanceCount, balanceProgress);
            }
        };
        getActivity().registerReceiver(getBalanceReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GET_BALANCE_REQUEST"));
    }

    /**
     * On pause function
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(getBalanceReceiver);
    }

    /**
     * When offline, the text is cleared, no request is made and the spinner keeps its current
     * state. When online, a new thread first posts a step that clears the text and shows the
     * spinner, then makes a blocking balance request and posts the result.
     */
    private void balanceShow(final TextView balanceText, final View progress) {
        if (Engine.getInstance().getNetworkService().isOnline()) {
            new Thread("get balance thread") {
                @Override
                public void run() {
                    super.run();
                    Log.i(TAG, "Balance request!!!!!!!!!!");
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                balanceText.setText("");
                                if (progress.getVisibility() != View.VISIBLE) {
                                    progress.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    String balanceString = null;
                    ServiceResult<ZangiUserBalance> userBalance = null;
                    try {
                        userBalance = ZangiHTTPServices.getInstance().getBalance(true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error" + e.getMessage());
                    }
                    // Each link is checked because any missing part leaves balanceString null. In
                    // that case the text stays empty and the spinner stays visible. The currency
                    // code is stored only if none is saved yet, so the first code received is
                    // kept. For example, a balance of 12.5 in USD formats as "12.50 USD", with the
                    // decimal separator taken from the default locale.
                    if (userBalance != null && userBalance.isOk() && userBalance.getBody() != null && userBalance.getBody().getBalance() != null) {
                        balancePrice = userBalance.getBody().getBalance().doubleValue();
                        if (BaseScreen.getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "").length() < 1) {
                            BaseScreen.getStorageService().setSettings(Constants.CURRENCY_CODE_VALUE, userBalance.getBody().getCurrencyCode());
                        }
                        balanceString = String.format(Locale.getDefault(), "%.2f %s", balancePrice, userBalance.getBody().getCurrencyCode());
                    }
                    // Copied into a final local so the posted Runnable can read it.
                    final String balanceCount = balanceString;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Log.d(TAG, "BALANCE = " + balanceCount);
                                if (balanceCount != null) {
                                    balanceText.setText(balanceCount);
                                    progress.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }.start();
        } else {
            balanceText.setText("");
            return;
        }
    }

    /**
     * On destroy function
     */
    @Override
    public void onDestroy() {
        // Disposes the billing helper and removes the registration observers; the balance receiver
        // was already unregistered in onPause.
        super.onDestroy();
        try {
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * Click Listener for my free minutes
     */
    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseScreen.getScreenService().showFragment(ScreenMyFreeMinutes.class);
        }
    };

    /**
     * Click Listener for see our rates
     */
    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Engine.getInstance().getNetworkService().isOnline()) {
                showZangiRates(Locale.getDefault().getLanguage());
            } else {
                showInfoMessage(R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    /**
     * Show Zangi rates in Rates activity
     *
     * @param lang this is string
     */
    private void showZangiRates(String lang) {
        // Rates open in a separate activity, started with FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(getActivity(), RatesFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Redirect user to zangi web
     */
    private void redirectToZangiWab() {
        String userNumber = ZangiEngineUtils.getCurrentRegisteredUserId("");
        String password = BaseScreen.getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        String syncPrefix = ZangiEngineUtils.getZipCode();

        String username = userNumber.substring(syncPrefix.length(), userNumber.length());

        Uri uri = Uri.parse(getActivity().getString(R.string.application_link) + "/en/home/login?username=" + username + "&password=" + password + "&country=" + syncPrefix + "&uri_string=buy-credit");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
