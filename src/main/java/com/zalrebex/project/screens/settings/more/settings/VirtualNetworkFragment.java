/*
 * Settings screen that lets the user join a virtual network, either by typing a network id or by
 * confirming an id passed in the host activity's intent extras, and lets a joined user leave it.
 * Membership is held in a shared MutableLiveData taken from VirtualNetworkManager. The view
 * observes it and switches between a joined layout (title, leave button, separators) and an
 * unjoined layout (description, learn-more link, id field). Join and leave requests go either
 * through the registration service's callback interface or through HTTPServices with Retrofit
 * callbacks. Each path writes the outcome to that LiveData and to the engine's storage service,
 * then updates the done menu item and the visible views. The done menu item acts as the submit
 * button: it is disabled while a join runs and re-enabled on most failure paths so the user can
 * retry.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;
import com.zalrebex.project.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.VirtualNetwork;
import com.zalrebex.project.core.services.impl.ERROR_TYPE;
import com.zalrebex.project.core.services.impl.HTTPServices;
import com.zalrebex.project.core.services.impl.RequestResponse;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirtualNetworkFragment extends BaseScreen {
    private final String TAG = VirtualNetworkFragment.class.getCanonicalName();
    /**
     * Overlay shown while a request runs; the request callbacks hide it again.
     */
    private View progressBar;
    private TextView leaveVirtualNetworkBtn;
    /**
     * Done button from the options menu. It is null until onCreateOptionsMenu runs. Its enabled
     * state follows the length of the typed id, and its visibility follows membership.
     */
    private MenuItem mMenuItem;
    private LinearLayout joinedVirtualNetworkLayout;
    /**
     * Shared membership state: a non-null value means the user is in a network, null means not.
     * The fragment both observes it and writes it after join and leave results.
     */
    private MutableLiveData<VirtualNetwork> virtualNetworkData = VirtualNetworkManager.INSTANCE.getVirtualNetworkData();
    private TextView virtualNetworkDescription;
    private TextView networkPublicId;
    private TextView networkIdDescription;
    private TextView learnMorView;
    private EditText networkIdEditText;
    private View underLine;
    private View underLine1;
    private TextView virtualNetworkTitle;
    /**
     * Id read from the intent extras under the key "id". It is kept in a field because the
     * confirmation dialog's positive listener reads it later to join.
     */
    private String virtualNetworkToken;

    /**
     * Cancel action of the join confirmation dialog: closes it and leaves membership unchanged.
     */
    private DialogInterface.OnClickListener negativeBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Confirm action of the join confirmation dialog. It joins with the id stored in
     * virtualNetworkToken by the intent-driven lookup, so that lookup must have run first.
     */
    private DialogInterface.OnClickListener positiveBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            joinVirtualNetwork(virtualNetworkToken);
        }
    };

    /**
     * Handles taps on the leave button by asking for confirmation, naming the current network's
     * label, or an empty string when no value is stored. Only the confirm action goes on; it
     * passes the tapped view along so leaveVirtualNetwork can hide it once the leave is accepted.
     */
    private View.OnClickListener leaveVirtualNetworkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            // The fragment may already be detached when the tap is handled, and without a context
            // no dialog can be built.
            if (context == null) {return;}

            VirtualNetwork mData = virtualNetworkData.getValue();
            String mName = mData != null ? mData.getLabel() : "";

            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.leave_network, String.format(getContext().getString(R.string.leave_network_description), mName), R.string.confirm, R.string.cancel,
                    (dialog, which) -> leaveVirtualNetwork(v), (dialog, which) -> {}, false);
        }
    };

    /**
     * Observer target for the shared LiveData, also called once directly from onCreateView. A
     * network switches to the joined layout and writes its label as the title. Null shows the
     * unjoined layout and resets the description to the default join text, which overwrites any
     * error text set earlier.
     */
    private void configureVirtualNetworkLayout(VirtualNetwork virtualNetwork) {
        if (virtualNetwork != null) {
            showVirtualNetworkJoinedLayout();
            virtualNetworkTitle.setText(virtualNetwork.getLabel());
        } else {
            hideVirtualNetworkJoinedLayout();
            virtualNetworkDescription.setText(R.string.virtual_network_text);
        }
    }

    /**
     * Retrofit variant of the intent id lookup. It fetches the network through HTTPServices and,
     * when the wrapper has no error flag and carries a result, asks the user to confirm joining by
     * label.
     */
    private void getNameAndShowConfirmDialogh(Bundle b) {
        virtualNetworkToken = b.getString("id");
        // No id in the extras means no pending join: nothing is shown and the progress view is
        // left as it was.
        if (TextUtils.isEmpty(virtualNetworkToken)) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        HTTPServices.INSTANCE.requestGetVirtualNetwork(virtualNetworkToken, new Callback<RequestResponse<VirtualNetwork>>() {
            // A transport failure is reported to the user as no connection.
            @Override
            public void onFailure(@NonNull Call<RequestResponse<VirtualNetwork>> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                AlertDialogUtils.showAlertWithMessage(getContext(), R.string.not_connected, true);
            }

            @Override
            public void onResponse(@NonNull Call<RequestResponse<VirtualNetwork>> call, @NonNull Response<RequestResponse<VirtualNetwork>> response) {
                progressBar.setVisibility(View.GONE);
                // An unsuccessful HTTP status or an empty body ends the lookup silently, with only
                // the progress view hidden.
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }

                RequestResponse<VirtualNetwork> requestResponse = response.body();
                if (!(requestResponse).getError()) {
                    VirtualNetwork virtualNetwork = requestResponse.getResult();

                    // The response may arrive after the fragment is detached; without a context no
                    // dialog can be shown.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    if (virtualNetwork != null) {
                        String confirmationMessage = String.format(context.getResources().getString(R.string.settings_virtual_network_confirmation_text), virtualNetwork.getLabel());
                        AlertDialogUtils.showAlertWithMessage(context, R.string.join_networ, confirmationMessage, R.string.confirm, R.string.cancel,
                                positiveBtnClickListener, negativeBtnClickListener, true);
                    } else {
                        AlertDialogUtils.showAlertWithMessage(context, R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                } else {
                    AlertDialogUtils.showAlertWithMessage(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                }
            }
        });
    }

    /**
     * Runs when the host activity carries extras. It reads the id, asks the registration service
     * for that network and, if one comes back, shows a confirmation naming its label. Confirming
     * calls joinVirtualNetwork with the stored id. A missing network or a not-ok result shows the
     * generic error alert instead.
     */
    private void getNameAndShowConfirmDialog(Bundle b) {
        virtualNetworkToken = b.getString("id");
        if (TextUtils.isEmpty(virtualNetworkToken)) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        getRegistrationService().requestGetVirtualNetwork(virtualNetworkToken, new IRegistrationRequestsCallBack() {

            @Override
            public Object onPostExecute(ServiceResult<?> tServiceResult) {
                progressBar.setVisibility(View.GONE);
                // A null result is treated as no connection.
                if (tServiceResult != null) {
                    if (tServiceResult.isOk()) {
                        // The body is cast without a type check, so this request must deliver a
                        // VirtualNetwork body; any other type would throw ClassCastException.
                        VirtualNetwork virtualNetwork = (VirtualNetwork) tServiceResult.getBody();
                        Context context = getContext();
                        // Guards against a detached fragment, since the dialog needs a live
                        // context.
                        if (context == null) {return null;}
                        if (virtualNetwork != null) {
                            String confirmationMessage = String.format(context.getResources().getString(R.string.settings_virtual_network_confirmation_text), virtualNetwork.getLabel());
                            AlertDialogUtils.showAlertWithMessage(context, R.string.join_networ, confirmationMessage, R.string.confirm, R.string.cancel,
                                    positiveBtnClickListener, negativeBtnClickListener, true);
                        } else {
                            AlertDialogUtils.showAlertWithMessage(context, R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }

                } else {
                    AlertDialogUtils.showAlertWithMessage(getContext(), R.string.not_connected, true);
                }

                return null;
            }

            @Override
            public Object onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                return null;
            }
        });
    }

    /**
     * Inflates the menu that holds the done button, which starts disabled until the id field holds
     * a valid length. The button is shown only when no network is joined, because a joined user
     * has nothing to submit; join and leave results toggle it later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.network_fragment_menu, menu);
        mMenuItem = menu.findItem(R.id.done_button);
        mMenuItem.setEnabled(false);
        if (virtualNetworkData.getValue() == null ) {
            mMenuItem.setVisible(true);
        } else {
            mMenuItem.setVisible(false);
        }
    }

    /**
     * The done button submits the typed id. It is disabled first so a second tap cannot start
     * another join while one is pending, and joinVirtualNetwork re-enables it on failure paths.
     * The call to super still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done_button) {
            mMenuItem.setEnabled(false);
            hideKeyPad(networkIdEditText);
            joinVirtualNetwork(networkIdEditText.getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the view and binds both layouts before observing, so configureVirtualNetworkLayout
     * finds every field already set. setHasOptionsMenu makes the host call onCreateOptionsMenu,
     * which is where mMenuItem gets set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtual_network_fragment, container, false);
        setHasOptionsMenu(true);
        progressBar = view.findViewById(R.id.progress_layout);
        joinedVirtualNetwork_layout(view);
        unjoinedVirtualNetwork_layout(view);

        // The same layout callback also runs once directly on virtualNetworkData.getValue(). That way the
        // screen matches the stored state before any later callback arrives.
        virtualNetworkData.observe(getViewLifecycleOwner(), network -> configureVirtualNetworkLayout(network));
        configureVirtualNetworkLayout(virtualNetworkData.getValue());
        leaveVirtualNetworkBtn.setOnClickListener(leaveVirtualNetworkButtonListener);

        return view;
    }

    /**
     * Looks up the views of the joined state: the container, the leave button, both separators and
     * the title.
     */
    private void joinedVirtualNetwork_layout(View view) {
        joinedVirtualNetworkLayout = (LinearLayout) view.findViewById(R.id.virtual_network_joined_layout);
        leaveVirtualNetworkBtn = view.findViewById(R.id.leave_virtual_network_layout);

        underLine = view.findViewById(R.id.under_line);
        underLine1 = view.findViewById(R.id.under_line1);

        virtualNetworkTitle = view.findViewById(R.id.virtual_network_title);
    }

    /**
     * Looks up the unjoined-state views and turns the learn-more text into HTML.
     * LinkMovementMethod is needed so the links in the parsed text react to taps.
     */
    private void unjoinedVirtualNetwork_layout(View view) {
        virtualNetworkDescription = view.findViewById(R.id.virtual_network_description);
        networkPublicId = view.findViewById(R.id.public_network_id);
        networkIdDescription = view.findViewById(R.id.network_id_description);
        networkIdEditText = view.findViewById(R.id.network_edit_text);

        learnMorView = view.findViewById(R.id.virtual_network_link);
        learnMorView.setMovementMethod(LinkMovementMethod.getInstance());
        learnMorView.setText(Html.fromHtml(getString(R.string.virtual_network_learn_more_link)));
    }

    /**
     * Wires the id field once the view exists. If the host activity's intent carries extras, the
     * intent-driven confirmation starts here, so it runs each time the view is created while those
     * extras stay on the intent.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a host activity there is no intent to read, and the field listeners are skipped
        // as well.
        if (getActivity() == null) {return;}
        Bundle b = getActivity().getIntent().getExtras();
        if (b != null) {
            getNameAndShowConfirmDialog(b);
        }
        networkIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The menu can still be missing when the text changes, since a separate callback
                // builds it; without it there is nothing to enable.
                if (mMenuItem ==  null) {return;}
                // a network id is accepted only with 6 to 10 characters
                if (networkIdEditText.getText().toString().length() > 5
                    && networkIdEditText.getText().toString().length() < 11) {
                    // The length is measured on the whole field text, not on the change in s. For
                    // example "ab12cd" (6 characters) enables the button, while "ab12c" (5
                    // characters) or any 11-character id disables it.
                    mMenuItem.setEnabled(true);
                } else {
                    mMenuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Handles the keyboard's submit. The condition reads as (an Enter key event) or (the Done
        // action), because && binds tighter than ||. A valid length joins directly; otherwise an
        // alert explains the expected id. Returning false leaves the action unconsumed, so the
        // default editor handling still runs.
        networkIdEditText.setOnEditorActionListener((TextView.OnEditorActionListener) (v, actionId, event) -> {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                if (networkIdEditText.getText().toString().length() > 5 && networkIdEditText.getText().toString().length() < 11) {
                    hideKeyPad(networkIdEditText);
                    joinVirtualNetwork(networkIdEditText.getText().toString());
                } else {
                    AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_error_alert_title, R.string.description_public_network_id, true);
                }

            }
            return false;
        });

    }

    /**
     * Sends a join request through the registration service for an id that comes from the field or
     * from the confirmed intent id. The online check happens before any request; when offline, the
     * progress view is hidden, the done button re-enabled and a not-connected alert shown.
     */
    private void joinVirtualNetwork(String token) {
        progressBar.setVisibility(View.VISIBLE);
        if (Engine.getInstance().getNetworkService().isOnline()) {
            getRegistrationService().requestJoinVirtualNetwork(token, new IRegistrationRequestsCallBack() {
                @Override
                public Object onPreExecute() {
                    return null;
                }

                @Override
                public Object onPostExecute(ServiceResult<?> tServiceResult) {
                    progressBar.setVisibility(View.GONE);
                    if (tServiceResult != null) {
                        if (tServiceResult.isOk()) {
                            // The cast assumes the body is a VirtualNetwork, and a null body
                            // stores null. When the observer is active, writing to the LiveData
                            // notifies it synchronously, which switches to the joined layout for a
                            // non-null value.
                            virtualNetworkData.setValue((VirtualNetwork)tServiceResult.getBody());
                            if (virtualNetworkData.getValue() != null ) {
                                // Persists the joined network through the engine's storage service
                                // and updates recent call names for its id before telling the
                                // user.
                                ZangiEngine.getInstance().getStorageService().insertVirtualNetwork(virtualNetworkData.getValue());
                                ZangiEngine.getInstance().getStorageService().updateRecentCallNameByNetworkId(virtualNetworkData.getValue().getNetworkId(),virtualNetworkData.getValue().getCallName());
                                final String message = String.format(MainApplication.Companion.getMainContext().getResources().getString(R.string.settings_referral_success_alert_text), virtualNetworkData.getValue().getLabel());
                                showInfoMessage(message);
                                // The layout is also shown explicitly, because the observer only
                                // fires while the view lifecycle is at least started. The done
                                // button is hidden because a joined user has nothing to submit.
                                showVirtualNetworkJoinedLayout();
                                mMenuItem.setVisible(false);
                            } else if (!TextUtils.isEmpty(tServiceResult.getMessage()))  {
                                Log.i("joinVirtualNetwork", " " + tServiceResult.getMessage());
                                ERROR_TYPE type;
                                try {
                                    // The message is matched exactly against ERROR_TYPE constant
                                    // names. Any other text throws IllegalArgumentException and
                                    // falls back to UNKNOWN; for example, a lower-case code lands
                                    // in the generic branch.
                                    type = ERROR_TYPE.valueOf(tServiceResult.getMessage());
                                } catch (IllegalArgumentException ex) {
                                    type = ERROR_TYPE.valueOf("UNKNOWN");
                                }

                                // INVALID_USER and the NOT_JOINED group both show the
                                // unable-to-join alert. INVALID_NETWORK and NETWORK_BLOCKED show
                                // the network error alert. Any other constant shows nothing.
                                switch (type) {
                                    case INVALID_USER:
                                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                                        break;
                                    case NOT_JOINED:
                                    case VALIDATION_ERROR:
                                    case SERVER_ERROR:
                                    case UNKNOWN:
                                    case BILLING_SERVICE_ERROR:
                                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                                        break;
                                    case INVALID_NETWORK:
                                    case NETWORK_BLOCKED:
                                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_error_alert_title, R.string.network_error_alert_text, true);
                                        break;
                                }
                            }
                            // Cleared on every ok result, whether it joined or carried an error
                            // code, so the next attempt starts from an empty field. Through the
                            // text watcher this also disables the done button, since length 0 is
                            // below the minimum.
                            networkIdEditText.setText("", TextView.BufferType.EDITABLE);
                        } else {
                            // A not-ok result re-enables the done button so the user can retry
                            // with the same text still in the field.
                            mMenuItem.setEnabled(true);
                            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        // A null result counts as no connection: the done button comes back and a
                        // not-connected alert is shown.
                        mMenuItem.setEnabled(true);
                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.not_connected, true);
                    }

                    return null;
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            mMenuItem.setEnabled(true);
            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.not_connected, true);
        }
    }

    /**
     * Retrofit variant of joinVirtualNetwork, with the same online check and error mapping, but
     * reading the result and error text from the RequestResponse wrapper. Both callbacks return at
     * once when the fragment has no context, leaving every view untouched.
     */
    private void joinVirtualNetworks(String token) {
        progressBar.setVisibility(View.VISIBLE);
        if (Engine.getInstance().getNetworkService().isOnline()) {
            HTTPServices.INSTANCE.requestJoinVirtualNetwork(token, new Callback<RequestResponse<VirtualNetwork>>() {
                @Override
                public void onFailure(@NonNull Call<RequestResponse<VirtualNetwork>> call, @NonNull Throwable t) {
                    if (getContext() == null) { return; }

                    mMenuItem.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    AlertDialogUtils.showAlertWithMessage(getContext(), R.string.not_connected, true);
                }

                @Override
                public void onResponse(@NonNull Call<RequestResponse<VirtualNetwork>> call, @NonNull Response<RequestResponse<VirtualNetwork>> response) {
                    if (getContext() == null) { return; }

                    progressBar.setVisibility(View.GONE);
                    // A failed HTTP status or a missing body shows the generic error and keeps the
                    // typed text, since this return skips the clearing below.
                    if (!response.isSuccessful() || response.body() == null) {
                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        return;
                    }

                    if (!response.body().getError()) {
                        // getResult can be null even without an error flag; then null is stored
                        // and the layout stays unjoined.
                        virtualNetworkData.setValue(response.body().getResult());

                        if (virtualNetworkData.getValue() != null ) {
                            ZangiEngine.getInstance().getStorageService().insertVirtualNetwork(virtualNetworkData.getValue());
                            ZangiEngine.getInstance().getStorageService().updateRecentCallNameByNetworkId(virtualNetworkData.getValue().getNetworkId(),virtualNetworkData.getValue().getCallName());
                            final String message = String.format(getContext().getResources().getString(R.string.settings_referral_success_alert_text), virtualNetworkData.getValue().getLabel());
                            showInfoMessage(message);
                            showVirtualNetworkJoinedLayout();
                            mMenuItem.setVisible(false);

                        }
                    } else if (!TextUtils.isEmpty(response.body().getErrorMessage())) {
                        Log.i("joinVirtualNetwork", " " + response.body().getErrorMessage());
                        ERROR_TYPE type;
                        try {
                            type = ERROR_TYPE.valueOf(response.body().getErrorMessage());
                        } catch (IllegalArgumentException ex) {
                            // Unmatched error names fall back to UNKNOWN, which shows the
                            // unable-to-join alert.
                            type= ERROR_TYPE.UNKNOWN;
                        }

                        switch (type) {
                            case INVALID_USER:
                                AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                                break;
                            case NOT_JOINED:
                            case VALIDATION_ERROR:
                            case SERVER_ERROR:
                            case UNKNOWN:
                            case BILLING_SERVICE_ERROR:
                                AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                                break;
                            case INVALID_NETWORK:
                            case NETWORK_BLOCKED:
                                AlertDialogUtils.showAlertWithMessage(getContext(), R.string.network_error_alert_title, R.string.network_error_alert_text, true);
                                break;
                        }
                    }

                    // Reached after any parsed body, joined or not. Clearing the field also
                    // disables the done button through the text watcher.
                    networkIdEditText.setText("", TextView.BufferType.EDITABLE);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            mMenuItem.setEnabled(true);
            AlertDialogUtils.showAlertWithMessage(getContext(), R.string.not_connected, true);
        }
    }

    /**
     * Leaves the joined network through the registration service. When offline it only shows a
     * no-internet message. Without a stored network or network id it returns before any request,
     * so the progress view never appears.
     */
    private void leaveVirtualNetwork(View v) {
        if (!Engine.getInstance().getNetworkService().isOnline()) {
            progressBar.setVisibility(View.GONE);
            showInfoMessage(R.string.settings_referral_nointernet_alert_text);
            return;
        }

        if (virtualNetworkData.getValue() == null || virtualNetworkData.getValue().getNetworkId() == null) { return; }

        progressBar.setVisibility(View.VISIBLE);
        getRegistrationService().leaveVirtualNetwork(virtualNetworkData.getValue().getNetworkId(), new IRegistrationRequestsCallBack() {
            @Override
            public Object onPreExecute() {
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> tServiceResult) {
                progressBar.setVisibility(View.GONE);
                // Description shown after a leave error. It stays the default join text when the
                // message matches none of the cases below.
                int text = R.string.virtual_network_text;
                // A not-ok result with a message is treated as no longer being a member: local
                // state is cleared just as on success, and only the description text tells the
                // cases apart. For example "NOT_JOINED" shows the error title as the description,
                // while an unlisted message keeps the default text. A null result, or a not-ok one
                // without a message, shows the generic error and keeps membership.
                if (tServiceResult == null || !tServiceResult.isOk() ) {
                    if (tServiceResult != null && !tServiceResult.isOk() && tServiceResult.getMessage() != null) {
                        String type = tServiceResult.getMessage();
                        switch (type) {
                            case "INVALID_USER":
                            case "BILLING_SERVICE_ERROR":
                            case "VALIDATION_ERROR":
                            case "SERVER_ERROR":
                                text = R.string.network_unable_join_alert_title;
                                break;
                            case "NOT_JOINED":
                            case "INVALID_NETWORK":
                                text = R.string.virtual_network_error_title;
                                break;
                        }
                        ZangiEngine.getInstance().getStorageService().deleteAllVirtualNetwork();
                        // The shared value is cleared through the manager's getter. When the
                        // observer is active, this hides the joined layout and resets the
                        // description; the explicit hide below covers the case where it is not
                        // active.
                        VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(null);
                        mMenuItem.setVisible(true);
                        hideVirtualNetworkJoinedLayout();

                        v.setVisibility(View.GONE);
                        // Set after the LiveData is cleared because the active observer writes the
                        // default text synchronously, and an earlier write would be overwritten. v
                        // is the leave button handed over by its click listener.
                        virtualNetworkDescription.setText(text);
                    } else {
                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                    return null;
                }

                // An ok result can confirm the leave in two ways. One is a LeaveVirtualNetwork
                // body. The other is no body with the message "LEAVED", which is turned into an
                // equivalent object with leave set to true.
                LeaveVirtualNetwork leaveVirtualNetwork = null;
                if (tServiceResult.getBody() == null ) {
                    if ("LEAVED".equals(tServiceResult.getMessage())) {
                        leaveVirtualNetwork = new LeaveVirtualNetwork();
                        leaveVirtualNetwork.setLeave(true);
                    }
                } else {
                    // The cast requires the body of a leave request to be a LeaveVirtualNetwork.
                    leaveVirtualNetwork = (LeaveVirtualNetwork) tServiceResult.getBody();
                }

                // getLeave returns a boxed Boolean, so null is checked before unboxing. A false or
                // missing flag leaves membership and views unchanged, apart from the hidden
                // progress view.
                if ( leaveVirtualNetwork!= null && leaveVirtualNetwork.getLeave() != null && leaveVirtualNetwork.getLeave()) {
                    ZangiEngine.getInstance().getStorageService().deleteAllVirtualNetwork();
                    VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(null);
                    mMenuItem.setVisible(true);
                    hideVirtualNetworkJoinedLayout();

                    v.setVisibility(View.GONE);
                    virtualNetworkDescription.setText(R.string.virtual_network_text);
                    showInfoMessage(R.string.settings_referral_success_alert_title);

                }

                return null;
            }
        });
    }

    /**
     * Retrofit variant of leaveVirtualNetwork, with the same guards and outcome handling, reading
     * the error flag, message and result from the RequestResponse wrapper.
     */
    private void leaveVirtualNetwork1(View v) {
        if (!Engine.getInstance().getNetworkService().isOnline()) {
            progressBar.setVisibility(View.GONE);
            showInfoMessage(R.string.settings_referral_nointernet_alert_text);
            return;
        }

        if (virtualNetworkData.getValue() == null || virtualNetworkData.getValue().getNetworkId() == null) { return; }

        progressBar.setVisibility(View.VISIBLE);
        HTTPServices.INSTANCE.requestLeaveVirtualNetwork(virtualNetworkData.getValue().getNetworkId(), new Callback<RequestResponse<LeaveVirtualNetwork>>() {
            @Override
            public void onFailure(@NonNull Call<RequestResponse<LeaveVirtualNetwork>> call, @NonNull Throwable t) {
                // A transport failure only hides the progress view; no message is shown and
                // membership stays.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(@NonNull Call<RequestResponse<LeaveVirtualNetwork>> call, @NonNull Response<RequestResponse<LeaveVirtualNetwork>> response) {
                progressBar.setVisibility(View.GONE);

                int text = R.string.virtual_network_text;
                // Any HTTP failure, missing body or error flag ends up here. Only an error flag
                // together with a message clears local membership, as in the service-result path.
                if (!response.isSuccessful() || response.body() == null || response.body().getError()) {
                    if (response.body() != null && response.body().getError() && response.body().getErrorMessage() != null) {
                        String type = response.body().getErrorMessage();
                        switch (type) {
                            case "INVALID_USER":
                            case "BILLING_SERVICE_ERROR":
                            case "VALIDATION_ERROR":
                            case "SERVER_ERROR":
                                text = R.string.network_unable_join_alert_title;
                                break;
                            case "NOT_JOINED":
                            case "INVALID_NETWORK":
                                text = R.string.virtual_network_error_title;
                                break;
                        }
                        ZangiEngine.getInstance().getStorageService().deleteAllVirtualNetwork();
                        VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(null);
                        mMenuItem.setVisible(true);
                        hideVirtualNetworkJoinedLayout();

                        v.setVisibility(View.GONE);
                        virtualNetworkDescription.setText(text);
                    } else {
                        AlertDialogUtils.showAlertWithMessage(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                    return;
                }

                // Unlike the service-result path, no "LEAVED" message is accepted here; a null
                // result leaves membership unchanged.
                LeaveVirtualNetwork leaveVirtualNetwork = response.body().getResult();
                if ( leaveVirtualNetwork!= null && leaveVirtualNetwork.getLeave() != null && leaveVirtualNetwork.getLeave()) {
                    ZangiEngine.getInstance().getStorageService().deleteAllVirtualNetwork();
                    VirtualNetworkManager.INSTANCE.getVirtualNetworkData().setValue(null);
                    mMenuItem.setVisible(true);
                    hideVirtualNetworkJoinedLayout();

                    v.setVisibility(View.GONE);
                    virtualNetworkDescription.setText(R.string.virtual_network_text);
                    showInfoMessage(R.string.settings_referral_success_alert_title);

                }
            }
        });
    }

    /**
     * Switches to the joined state: shows the joined views and hides every view of the unjoined
     * state. The title is read from the LiveData again, empty when it holds null, so it matches
     * the stored value even when called outside the observer.
     */
    private void showVirtualNetworkJoinedLayout() {
        joinedVirtualNetworkLayout.setVisibility(View.VISIBLE);
        leaveVirtualNetworkBtn.setVisibility(View.VISIBLE);
        underLine.setVisibility(View.VISIBLE);
        underLine1.setVisibility(View.VISIBLE);
        String title = virtualNetworkData.getValue() != null ? virtualNetworkData.getValue().getLabel() : "";
        virtualNetworkTitle.setText(title);
        //unjoined layout
        virtualNetworkDescription.setVisibility(View.GONE);
        learnMorView.setVisibility(View.GONE);
        networkPublicId.setVisibility(View.GONE);
        networkIdDescription.setVisibility(View.GONE);
        networkIdEditText.setVisibility(View.GONE);
    }

    /**
     * Exact inverse of showVirtualNetworkJoinedLayout. It touches neither the title nor the
     * description text, so callers set the description themselves.
     */
    private void hideVirtualNetworkJoinedLayout() {
        joinedVirtualNetworkLayout.setVisibility(View.GONE);
        leaveVirtualNetworkBtn.setVisibility(View.GONE);
        underLine.setVisibility(View.GONE);
        underLine1.setVisibility(View.GONE);
        //unjoined layout
        virtualNetworkDescription.setVisibility(View.VISIBLE);
        learnMorView.setVisibility(View.VISIBLE);
        networkPublicId.setVisibility(View.VISIBLE);
        networkIdDescription.setVisibility(View.VISIBLE);
        networkIdEditText.setVisibility(View.VISIBLE);
    }
}
