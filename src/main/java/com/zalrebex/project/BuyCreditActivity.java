/*
 * Shows the user's credit balance and lets them buy more credit through one route picked by
 * constant flags. The routes are in-app billing through IabHelper, fixed price labels handed to
 * StripeCreditActivity, a web top-up fragment, or a notice that payments are unavailable. Before a
 * purchase list appears, checkPurchaseLimit asks the server on a background thread whether buying
 * is allowed, and its callback decides the next step. Billing is set up in onStart and torn down
 * in onStop; a successful setup queries the inventory, fills skudLst and sends any unconsumed
 * purchase to the server before consuming it. The balance is fetched on worker threads and posted
 * back through the main-looper handler, and the static balancePrice it stores gates balance
 * transfer.
 */
package com.zalrebex.project;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.adapter.BuyCreditAdapter;
import com.zalrebex.project.adapter.StripeCreditAdapter;
import com.zalrebex.project.billing.utils.Base64;
import com.zalrebex.project.billing.utils.IabHelper;
import com.zalrebex.project.billing.utils.IabResult;
import com.zalrebex.project.billing.utils.Inventory;
import com.zalrebex.project.billing.utils.Purchase;
import com.zalrebex.project.billing.utils.SkuDetails;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.VirtualNetwork;
import com.zalrebex.project.core.model.http.ZangiUserBalance;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.PaidAndCreditFragment;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.screens.settings.free.minutes.ScreenMyFreeMinutes;
import com.zalrebex.project.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.project.screens.settings.more.settings.PromoCodeFragment;
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.stripe.StripeCreditActivity;
import com.zalrebex.project.utils.AlertDialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * The live screen is published through a static weak reference, so getInstance can reach it
 * without keeping it from being collected.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {
	private static String TAG = BuyCreditActivity.class.getCanonicalName();

    /**
     * Set near the end of onCreate and cleared first thing in onDestroy, so getInstance returns
     * null once the screen is gone.
     */
    private static WeakReference<BuyCreditActivity> thisWeak = new WeakReference<>(null);

    /**
     * Synchronized on the class together with setInstance, so reads and swaps of the reference are
     * serialized across threads.
     */
    public static synchronized BuyCreditActivity getInstance() {
        return thisWeak.get();
    }

    /**
     * Last balance fetched by balanceShow, and -1 until a fetch succeeds. It is static, so it
     * outlives the instance. Balance transfer needs it above zero, and showPairAndCredit passes it
     * as text, for example "-1.0" before any fetch.
     */
    private static double balancePrice = -1;
    /**
     * Request code given to launchPurchaseFlow; its result comes back through onActivityResult,
     * which forwards every code except 20000 to iabHelper.
     */
    private final Integer tempid = 18766;
    /**
     * True only between a successful startSetup callback and destroyIab. queryIab does nothing
     * while it is false, and initIab returns early while it is true.
     */
    private boolean iabStarted = false;
    /**
     * Product ids asked of the billing inventory; initIab clears and rebuilds it on each setup.
     */
    List<String> skus = new ArrayList<>();
    /**
     * Details returned for those ids, kept in skus order; validatePurchase searches it for the
     * price and currency it sends to the server.
     */
    List<SkuDetails> skudLst = new ArrayList<>();

    private RecyclerView buyCreditListView;
    private RecyclerView stripeCreditListView;
    LinearLayoutManager layoutManager;
    /**
     * Bound to the main looper so balanceShow's worker thread can post view updates to the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private RelativeLayout progressBar;
    private RelativeLayout pairCreditLayout;
    private TextView iabInfoText;
    private TextView iabInfoTitle;
    private LinearLayout iabInfoLayout;
    private TextView purchaseCreditText;
    private LinearLayout googlePurchesLayout;
    private Button buyCreditButton;
    private LinearLayout purchaseUnavailableLayout;
    private ProgressBar balanceProgress;
    private LinearLayout linkPurchesLayout;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so one is registered
     * only while the screen is resumed.
     */
    private BroadcastReceiver getBalanceReceiver;
    private Toolbar toolbar;
    private boolean isPromoCode;
    /**
     * Loaded from storage at the end of onCreate. When it is non-empty, the buy-credit button
     * shows an alert instead of opening the web fragment.
     */
    private List<VirtualNetwork> networkList = new ArrayList<>();

    private IabHelper iabHelper;
    private String userNumber;
    /**
     * Base64 of userNumber, passed as the extra argument of every launchPurchaseFlow call.
     */
    private String userNumberBase64;
    private BaseScreen mBaseScreen;

    /**
     * Click entry for purchase items; the runtime type of the item picks the route. A SkuDetails
     * starts in-app billing, a String price label opens StripeCreditActivity with it as the
     * "credit" extra, and null does nothing. Both routes first wait for checkPurchaseLimit, so if
     * the limit is reached or the request fails, showIabInfo replaces the list and no purchase
     * starts.
     */
    public void onButtonClick(final Object _skud) {
        if (_skud != null) {
            // The spinner stays up until the limit check answers.
            progressBar.setVisibility(View.VISIBLE);

            checkPurchaseLimit(new CheckLimitCallback() {
                @Override
                public void finishedSuccessful() {
                    progressBar.setVisibility(View.GONE);

                    if (_skud instanceof SkuDetails) {
                        showPurchaseList();

                        try {
                            // If another async billing operation is running, the helper throws and
                            // this click starts nothing; only the stack trace is printed.
                            iabHelper.launchPurchaseFlow(BuyCreditActivity.this, ((SkuDetails) _skud).getSku(), tempid, mPurchaseListener, userNumberBase64);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    } else if (_skud instanceof String) {
                        BuyCreditActivity.this.startActivity(new Intent(BuyCreditActivity.this, StripeCreditActivity.class).putExtra("credit", (String) _skud));
                        // The limit check hid the card list, so it is shown again behind the newly
                        // started activity.
                        showStripePurchaseList();
                    }
                }
            });
        }
    }

    /*billing init and method implementation starts here*/
    IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Created by initIabListeners; passed to consumeAsync after the server accepts a purchase.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener;
    /**
     * Created by initIabListeners; used by queryIab for every inventory query.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener;

    /**
     * Reasons showIabInfo can give when it replaces the purchase list with the info panel.
     */
    public enum PurchRequestCase {
        NO_CONNECTION,
        NO_SERVER,
        NO_PLAY_MARKET,
        LIMIT_REACHED,
    }

    /**
     * Builds the billing callbacks. initIab must call this before startSetup, because a successful
     * setup leads to queryIab, which passes queryInventoryFinishedListener.
     */
    private void initIabListeners() {
        mPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // A failed or cancelled purchase is only logged; nothing is validated or consumed.
                if (result.isFailure()) {
                    Log.e(TAG, "Purchase error: " + result);
                    return;
                }
                if (info != null) {
                    try {
                        // finishAct is true here, so after validation the balance is refreshed
                        // instead of showing the earlier-purchase toast.
                        validatePurchase(info, true);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "trying to validate purchased prod");
                }
            }
        };

        consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isFailure()) {
                    Log.e(TAG, "Consume error: " + result);
                    return;
                }
                Log.i(TAG, "consume succesful");
            }
        };

        queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    Log.e(TAG, "Query inventory error: " + result);
                    // An inventory failure gets the same panel as a billing setup failure.
                    showIabInfo(PurchRequestCase.NO_PLAY_MARKET);
                } else {
                    showPurchaseList();

                    // Cleared before refilling, because queryIab runs both after setup and again
                    // on REGISTRATION_OK; without this the rows would repeat.
                    skudLst.clear();

                    for (int i = 0; i < skus.size(); ++i) {
                        SkuDetails skud;

                        // Ids the inventory has no details for are left out of the list, but the
                        // owned-purchase check below still runs for them.
                        skud = inv.getSkuDetails(skus.get(i));
                        if (skud != null) {
                            skudLst.add(skud);
                        }

                        // An owned item means an earlier purchase was never consumed. It is
                        // validated with finishAct false, which sends it to the server, consumes
                        // it if accepted and then shows the earlier-purchase toast. Its details
                        // were added to skudLst a few lines above, so its price goes with it.
                        if (inv.hasPurchase(skus.get(i))) {
                            Purchase pur = inv.getPurchase(skus.get(i));
                            try {
                                validatePurchase(pur, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            Log.i(TAG, "has not consumed prods");
                        }
                    }

                    // A new adapter is built on each query from the filtered list.
                    BuyCreditAdapter adapter = new BuyCreditAdapter(BuyCreditActivity.this, (List<SkuDetails>) skudLst);
                    buyCreditListView.setLayoutManager(layoutManager);
                    buyCreditListView.setAdapter(adapter);
                }
            }
        };
    }

    /**
     * Sends one purchase to the server and consumes it only when the server answers ok. A rejected
     * or unanswered validation leaves the item owned, so the next inventory query finds it and
     * tries again. The request runs on the thread that called this method. Afterwards the limit
     * check runs again, and the list comes back only if buying is still allowed.
     */
    private void validatePurchase(final Purchase _pur, final boolean finishAct) throws IabHelper.IabAsyncInProgressException {
        if (_pur == null) {
            return;
        }

        SkuDetails skud = null;

        // Linear search by sku. skud stays null when the sku is not in skudLst, and the price and
        // currency then go to the server as null.
        for (int i = 0; i < skudLst.size(); ++i) {
            if (_pur.getSku().equals(skudLst.get(i).getSku())) {
                skud = skudLst.get(i);
                break;
            }
        }

        String id = null;
        String cur = null;
        if (skud != null) {
            // Price in micros as text; for example, a price of 4.99 gives "4990000".
            id = String.valueOf(skud.getPriceAmountMicros());
            cur = skud.getPriceCurrencyCode();
        }
        String pn = getPackageName();
        String sku = _pur.getSku();
        String token = _pur.getToken();

        ServiceResult<Boolean> result = null;
        // Hides the lists during validation; the limit check below is what brings back either a
        // list or an info panel.
        showProgressBar();
        try {
            result = ZangiHTTPServices.getInstance().validatePurchase(pn, sku, token, id, cur);
        } catch (Exception ex) {
            Log.e(TAG, "Error" + ex.getMessage());
        }

        if (result != null) {
            if (result.isOk()) {
                // Consuming lets the same product be bought again. It is done only after the
                // server accepts, so a rejected purchase stays in the inventory.
                iabHelper.consumeAsync(_pur, consumeFinishedListener);
                Log.i(TAG, "purchase validated successfully");
            } else {
                BaseScreen.showCustomToast(this, R.string.iab_purchase_something_wrong);
                Log.i(TAG, "!!!! purchase NOT validated successfully");
            }
        } else {
            BaseScreen.showCustomToast(this, R.string.not_connected);
            Log.i(TAG, "no connection");
        }

        // Runs whatever the outcome above, so the screen always leaves the progress state for
        // either the list or an info panel.
        checkPurchaseLimit(new CheckLimitCallback() {
            @Override
            public void finishedSuccessful() {
                showPurchaseList();
            }
        });

        // A fresh purchase with any server answer refreshes the balance. An earlier purchase that
        // was accepted gets a toast. A null result shows only the not_connected toast above.
        if (finishAct && result != null) {
            balanceShow(balanceCount, balanceProgress);
        } else if (result != null && result.isOk()) {
            BaseScreen.showCustomToast(this, R.string.iab_purchase_earlier_purchase);
        }
    }

    /**
     * The true argument asks for product details of skus together with owned purchases.
     */
    private void queryIab() {
        if (!iabStarted) return;

        Log.i(TAG, "Iab querying");
        try {
            iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early while billing is live, so a second helper is never built on top of a started
     * one.
     */
    private void initIab() {
        if(iabStarted) return;

        skus.clear();
        // Debug builds add two more products ahead of the two that are always offered.
        if (Constants.IS_DEBUG) {
            skus.add("zangi.inapp.consumable_0");
            skus.add("zangi.inapp.consumable_1");
        }
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");

        // Without a registered user id there is nothing to attach to the purchase, so the screen
        // closes and billing is not set up.
        userNumber = ZangiEngineUtils.getCurrentRegisteredUserId(null);
        if (userNumber == null) {
            finish();
            return;
        }

        String base64key = Constants.G_A_K;

        initIabListeners();
        // getBytes uses the platform default charset.
        userNumberBase64 = Base64.encode(userNumber.getBytes());
        iabHelper = new IabHelper(this, base64key);

        // The setup result arrives through a callback. Only on success is iabStarted set and,
        // after the limit check passes, the inventory queried.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                    showIabInfo(PurchRequestCase.NO_PLAY_MARKET);
                } else {
                    iabStarted = true;
                    checkPurchaseLimit(new CheckLimitCallback() {
                        @Override
                        public void finishedSuccessful() {
                            queryIab();
                        }
                    });

                    Log.i(TAG, "Iab setup successful");
                }
            }
        });
    }

    /**
     * Disposes only a helper whose setup succeeded, but always drops the reference, so
     * onActivityResult stops forwarding until the next onStart builds a new one.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper != null && iabStarted) {
            iabStarted = false;
            iabHelper.dispose();
        }

        iabHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 20000 belongs to the BalanceTransferActivity launch, so it is kept from the helper;
        // every other result goes to the helper.
        if (iabHelper != null && requestCode != 20000) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }

        // -1 is Activity.RESULT_OK, so a finished balance transfer also closes this screen.
        if (requestCode == 20000 && resultCode == -1) {
            finish();
        }
    }

    /**
     * The null check covers calls before onCreate has found the views. Both lists and the info
     * panel are hidden while the spinner shows.
     */
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
            stripeCreditListView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the billing list only; the card list keeps whatever visibility it had.
     */
    private void showPurchaseList() {
        if (iabInfoText != null && buyCreditListView != null) {
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showStripePurchaseList() {
        if (iabInfoText != null && stripeCreditListView != null) {
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
            stripeCreditListView.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * NO_PLAY_MARKET and LIMIT_REACHED hide the title. The two connection cases set title text but
     * never change its visibility, so the title keeps whatever state an earlier call left. The
     * card list is not hidden here.
     */
    private void showIabInfo(PurchRequestCase pCase) {
        if (iabInfoLayout != null && buyCreditListView != null) {
            switch (pCase) {
                case NO_CONNECTION:
                    iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                    iabInfoText.setText(getResources().getText(R.string.not_connected));
                    break;
                case NO_SERVER:
                    iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                    iabInfoText.setText(getResources().getText(R.string.not_connected_server_error));
                    break;
                case NO_PLAY_MARKET:
                    iabInfoTitle.setVisibility(View.GONE);
                    iabInfoText.setText(getResources().getText(R.string.iab_play_market));
                    break;
                case LIMIT_REACHED:
                    iabInfoTitle.setVisibility(View.GONE);
                    iabInfoText.setText(getResources().getText(R.string.credit_limit_text));
                    break;
                default:
                    break;
            }
            iabInfoLayout.setVisibility(View.VISIBLE);
            buyCreditListView.setVisibility(View.GONE);
            purchaseCreditText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread, and only when the server reports that another purchase is allowed.
     */
    public interface CheckLimitCallback {
        void finishedSuccessful();
    }

    /**
     * Shows the spinner, then asks the server on a new thread. A null result (IOException) gives
     * NO_CONNECTION, a result that is not ok gives NO_SERVER, and a false body gives
     * LIMIT_REACHED. Only a true body runs the callback. All view work goes through runOnUiThread.
     * Each call starts its own thread, so overlapping calls can finish in any order.
     */
    private void checkPurchaseLimit(final CheckLimitCallback resultCallback) {
        showProgressBar();

        final BuyCreditActivity currAct = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> result = null;
                try {
                    result = ZangiHTTPServices.getInstance().checkPurchasesLimit();
                } catch (IOException e) {
                    Log.e(TAG, "unable to make checkPurchases limit request" + e.toString());
                }

                if (((Activity) currAct) == null)
                    return;

                if (result == null) {
                    ((Activity) currAct).runOnUiThread(new Runnable() {
                        public void run() {
                            showIabInfo(PurchRequestCase.NO_CONNECTION);
                        }
                    });
                    return;
                } else if (!result.isOk()) {
                    ((Activity) currAct).runOnUiThread(new Runnable() {
                        public void run() {
                            showIabInfo(PurchRequestCase.NO_SERVER);
                        }
                    });
                    return;
                }

                // The Boolean body is unboxed here on the worker thread, before the UI runnable
                // reads it.
                final boolean bResult = result.getBody();

                if (((Activity) currAct) == null)
                    return;

                ((Activity) currAct).runOnUiThread(new Runnable() {
                    public void run() {
                        if (bResult) {
                            resultCallback.finishedSuccessful();
                        } else {
                            showIabInfo(PurchRequestCase.LIMIT_REACHED);
                        }
                    }
                });
            }
        })).start();
    }

	/**
	 * A transfer needs the network online, signaling registered and the balance spinner hidden,
	 * meaning the balance has loaded. After that the balance must be positive: a balancePrice of
	 * -1 before any fetch, or 0, shows the no-credit alert instead.
	 */
	private View.OnClickListener balanceTransferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Engine.getInstance().getNetworkService().isOnline() || !BaseScreen.getSignalingService().isRegistered() || balanceProgress.isShown()) {
                showInfoMessage(R.string.iab_no_connection);
                return;
            }
            // Written as !(x > 0) rather than x <= 0, so NaN is also refused.
            if (!(balancePrice > 0)) {
                AlertDialogUtils.showAlertWithMessage(BuyCreditActivity.this, R.string.no_credit_title, R.string.no_credit_text, true);
                return;
            }

            Intent intent = new Intent(BuyCreditActivity.this, BalanceTransferActivity.class);
            // Started for a result so that onActivityResult can close this screen when the
            // transfer succeeds.
            startActivityForResult(intent, 20000);
        }
    };

    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreen.getScreenService().showFragment(AboutCreditFragment.class);
        }
    };

    private View.OnClickListener pairCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Engine.getInstance().getNetworkService().isOnline()) {
                BaseScreen.showCustomToast(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
                return;
            }
            showPairAndCredit();
        }
    };

    /**
     * Replaces the content of fr_layout and adds the change to the back stack, so Back returns
     * here. commitAllowingStateLoss lets the commit go through even after the state was saved. The
     * balance is passed as String.valueOf of the double, for example 12.5 becomes "12.5".
     */
    private void showPairAndCredit() {
        Fragment fragment = new PaidAndCreditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("balance", String.valueOf(balancePrice));
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().addToBackStack(PaidAndCreditFragment.Companion.getTAG()).replace(R.id.fr_layout, fragment).commitAllowingStateLoss();
    }

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Engine.getInstance().getNetworkService().isOnline()) {
                BaseScreen.showCustomToast(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
                return;
            }
            showZangiRates(Locale.getDefault().getLanguage());
        }
    };

    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreen.getScreenService().showFragment(ScreenMyFreeMinutes.class);
        }
    };

    /**
     * Opens RatesFragmentActivity with FLAG_ACTIVITY_NEW_TASK added to the intent.
     */
    private void showZangiRates(String language) {
        Intent intent = new Intent(this, RatesFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Inflates the shared toast layout from the application context and cancels the previous
     * shared toast first, so messages replace each other instead of queuing.
     */
    private void showInfoMessage(int textID) {
        Context context = MainApplication.Companion.getMainContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView txtView = (TextView) layout.findViewById(R.id.toast_layout_text);
        txtView.setText(textID);
        if (BaseScreen.toast != null) {
            BaseScreen.toast.cancel();
        }
        BaseScreen.toast = new Toast(context);
        BaseScreen.toast.setView(layout);
        BaseScreen.toast.setDuration(Toast.LENGTH_LONG);
        BaseScreen.toast.show();
    }

    public static synchronized void setInstance(BuyCreditActivity ins) {
        thisWeak = new WeakReference<>(ins);
    }

    /**
     * Does nothing unless both stored credentials are non-empty. It joins them as "user:pass",
     * Base64-encodes the UTF-8 bytes with flag 2 (NO_WRAP, no line breaks), and passes the result
     * in a headers bundle on a VIEW intent for the web top-up URL. Any failure is only printed.
     */
    private void redirectToZangiWab() {
        String username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String password = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        if (ZangiStringUtils.isNullOrEmpty(username) || ZangiStringUtils.isNullOrEmpty(password)) {
            return;
        }
        try {
            String authorization = android.util.Base64.encodeToString(String.format("%s:%s", username, password).getBytes("UTF-8"), 2);
            Uri url = Uri.parse(ProjectWrapper.getUrlByType(UrlConfigType.WEB_TOPUP.ordinal()));
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            Bundle headers = new Bundle();
            headers.putString("credentials", authorization);
            intent.putExtra("com.android.browser.headers", headers);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the views, then picks the purchase route in order of priority: billing flag, card
     * flag, web flag, otherwise the unavailable notice. The instance and the observers are
     * registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credit_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.learn_how);

        isPromoCode = Constants.IS_PROMO_CODE;

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Create and setup RecyclerView
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        buyCreditListView = (RecyclerView) findViewById(R.id.buy_credit_list);
        stripeCreditListView = (RecyclerView) findViewById(R.id.stripe_credit_list);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        balanceProgress = (ProgressBar) findViewById(R.id.balance_loader);
        balanceCount = (TextView) findViewById(R.id.balance);
        iabInfoText = (TextView) findViewById(R.id.iab_info_text);
        iabInfoTitle = (TextView) findViewById(R.id.iab_info_title);
        iabInfoLayout = (LinearLayout) findViewById(R.id.iab_info_layout);
        purchaseCreditText = (TextView) findViewById(R.id.purchase_credit_text);

        pairCreditLayout = findViewById(R.id.paid_credit_layout);
        pairCreditLayout.setOnClickListener(pairCreditClickListener);
        String callName = VirtualNetworkManager.INSTANCE.getNetworkCallName().getValue();
        String purchaseInfoFormat = getResources().getString(R.string.tab_purchase_info_text);
        String out = getResources().getString(R.string.out_call);
        // An empty network call name falls back to the out_call string inside the format.
        purchaseCreditText.setText(String.format(purchaseInfoFormat, TextUtils.isEmpty(callName) ? out : callName));
        // Tied to this lifecycle, so the text follows later changes of the call name while the
        // screen is active.
        VirtualNetworkManager.INSTANCE.getNetworkCallName().observe(this, name -> purchaseCreditText.setText(String.format(purchaseInfoFormat, !TextUtils.isEmpty(name) ? name : out)));

        googlePurchesLayout = findViewById(R.id.google_purchess_layout);
        linkPurchesLayout = findViewById(R.id.link_purches_layout);
        buyCreditButton = findViewById(R.id.buy_credit_layout);
        purchaseUnavailableLayout = findViewById(R.id.payments_unavailable_layout);

        // The billing list itself is filled later, from initIab in onStart.
        if (Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);
        } else if (Constants.IS_STRIPE_PURCHASE_ENABLED) {
            // The card route reuses the same container as billing, but fills the card list
            // instead.
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);

            // These labels are what onButtonClick receives as a String and passes on as the
            // "credit" extra.
            List<String> skuList = new ArrayList<>();
            if (Constants.IS_DEBUG) {
                skuList.add("$1.00");
            }
            skuList.add("$4.99");
            skuList.add("$9.99");

            StripeCreditAdapter adapter = new StripeCreditAdapter(this, skuList);
            stripeCreditListView.setLayoutManager(layoutManager);
            stripeCreditListView.setAdapter(adapter);

            checkPurchaseLimit(new CheckLimitCallback() {
                @Override
                public void finishedSuccessful() {
                    showStripePurchaseList();
                }
            });
        } else if (Constants.IS_WEB_PURCHASE_ENABLED) {
            googlePurchesLayout.setVisibility(View.GONE);
            linkPurchesLayout.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            purchaseUnavailableLayout.setVisibility(View.GONE);
        } else {
            googlePurchesLayout.setVisibility(View.GONE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseCreditText.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.VISIBLE);
        }

        // Virtual networks take precedence: if any exist, the alert shows even when online.
        // Otherwise an offline device gets a toast and an online one gets the web fragment.
        buyCreditButton.setOnClickListener(v -> {
            List<VirtualNetwork> networkList = this.networkList;
            if (networkList != null && !networkList.isEmpty()) {
                AlertDialogUtils.showAlertWithMessage(BuyCreditActivity.this, R.string.by_credit_alert_title, R.string.by_credit_alert_text, false);
            } else if (!Engine.getInstance().getNetworkService().isOnline()) {
                BaseScreen.showCustomToast(BuyCreditActivity.this, R.string.not_connected);
            } else {
                BaseScreen.getScreenService().showFragment(WebViewFragment.class);
            }
        });

        RelativeLayout promoCode = findViewById(R.id.promo_code);
        View seeOurRates = findViewById(R.id.see_our_rates);
        View myFreeMinutes = findViewById(R.id.my_free_minutes);
        View aboutCredit = findViewById(R.id.about_credit);
        View balanceTransfer = findViewById(R.id.balance_transfer);

        balanceTransfer.setOnClickListener(balanceTransferClickListener);

        if (isPromoCode) {
            promoCode.setVisibility(View.VISIBLE);
            promoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Engine.getInstance().getNetworkService().isOnline()) {
                        BaseScreen.showCustomToast(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
                        return;
                    }
                    BaseScreen.getScreenService().showFragment(PromoCodeFragment.class);
                }
            });
        } else {
            promoCode.setVisibility(View.GONE);
        }

        if (Constants.IS_RATES_INFO) {
            seeOurRates.setVisibility(View.VISIBLE);
            seeOurRates.setOnClickListener(seeOurRatesOnClickListener);
        } else {
            seeOurRates.setVisibility(View.GONE);
        }

        if (Constants.IS_MY_FREE_MINUTES_ENABLED) {
            myFreeMinutes.setVisibility(View.VISIBLE);
            myFreeMinutes.setOnClickListener(freeMinutesClickListener);
        } else {
            myFreeMinutes.setVisibility(View.GONE);
        }

        if (Constants.IS_ABOUT_CREDIT) {
            aboutCredit.setVisibility(View.VISIBLE);
            aboutCredit.setOnClickListener(aboutCreditClickListener);
        } else {
            aboutCredit.setVisibility(View.GONE);
        }

        // The click handler above reads this field when clicked, so loading it after wiring still
        // works.
        networkList = ZangiEngine.getInstance().getStorageService().getVirtualNetworkList();

        setInstance(this);

        addObservers();
    }

    /**
     * Connection-losing registration states blank the balance and show its spinner.
     * REGISTRATION_OK refreshes the balance, reruns the limit check and then reloads the list of
     * the active route. The Unit return satisfies the Kotlin function type.
     */
    private void addObservers() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.REGISTRATION_EVENT, eventArgs -> {
            RegistrationEventArgs registrationEventArgs = (RegistrationEventArgs) eventArgs;

            switch (registrationEventArgs.getEventType()) {
                case UNREGISTRATION_OK:
                case REGISTRATION_INPROGRESS:
                case UNREGISTRATION_INPROGRESS:
                case UNREGISTRATION_NOK:
                case CONNECTION_NOK:
                case REGISTRATION_NOK:
                    balanceCount.setText("");
                    if (balanceProgress.getVisibility() != View.VISIBLE) {
                        balanceProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case REGISTRATION_OK:
                    balanceShow(balanceCount, balanceProgress);

                    checkPurchaseLimit(new CheckLimitCallback() {
                        @Override
                        public void finishedSuccessful() {
                            if (Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
                                queryIab();
                            } else if (Constants.IS_STRIPE_PURCHASE_ENABLED) {
                                showStripePurchaseList();
                            }
                        }
                    });
                    break;
            }

            return Unit.INSTANCE;
        });
    }

    private void removerObservers() {
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * The instance is cleared before super.onDestroy and the observers are removed after it.
     */
    @Override
    protected void onDestroy() {
        setInstance(null);

        super.onDestroy();

        removerObservers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        unregisterReceiver(getBalanceReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes on every resume as well as on each broadcast received below.
        balanceShow(balanceCount, balanceProgress);

        getBalanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                balanceShow(balanceCount, balanceProgress);
            }
        };

        // Each broadcast with this action triggers another balance fetch.
        registerReceiver(getBalanceReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.GET_BALANCE_REQUEST"));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Billing is set up only on the billing route; setup exceptions are printed so the screen
        // still opens.
        if (Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
            try {
                initIab();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Runs on every stop, so the next onStart builds a fresh helper and queries the
            // inventory again.
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound in onCreate; balanceShow and the registration observer write to it.
     */
    private TextView balanceCount;

    /**
     * Offline, the text is cleared, the spinner is left as it was and no request is made. Online,
     * a worker thread posts the spinner, requests the balance and stores it in balancePrice. It
     * saves the currency code only if none is stored yet and formats two decimals; for example,
     * 12.5 and "USD" give "12.50 USD", with the decimal separator of the default locale. On
     * failure the text stays blank and the spinner keeps showing.
     */
    private void balanceShow(final TextView balanceText, final View progress) {
        if (!Engine.getInstance().getNetworkService().isOnline()) {
            balanceText.setText("");
            return;
        }

        new Thread("get balance thread") {
            public void run() {
                super.run();

                Log.i(TAG, "Balance request!!!!!!!!!!");

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            balanceText.setText("");
                            if (progress.getVisibility() != View.VISIBLE) {
                                progress.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                ServiceResult<ZangiUserBalance> sr = null;
                try {
                    sr = ZangiHTTPServices.getInstance().getBalance(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error" + e.getMessage());
                }

                String bal = null;
                if (sr != null && sr.isOk() && sr.getBody() != null && sr.getBody().getBalance() != null) {
                    balancePrice = sr.getBody().getBalance().doubleValue();

                    String defaulCur = (String) getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "");
                    // An empty stored code means none was saved yet, so the first successful fetch
                    // records the server's currency.
                    if (defaulCur.length() < 1) {
                        getStorageService().setSettings(Constants.CURRENCY_CODE_VALUE, sr.getBody().getCurrencyCode());
                    }

                    bal = String.format(Locale.getDefault(), "%.2f %s", balancePrice, sr.getBody().getCurrencyCode());
                }

                if (handler != null) {
                    // This local holds the formatted text and hides the balanceCount field inside
                    // the runnable; null leaves the view untouched.
                    final String balanceCount = bal;
                    handler.post(new Runnable() {
                        @Override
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
    }

}
