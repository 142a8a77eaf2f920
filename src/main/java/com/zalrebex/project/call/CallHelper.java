/*
 * Places outgoing calls from an Activity and offers a few contact actions such as copying text and
 * opening a chat. The call entry point either sends video calls through callVideo and _makeCall,
 * or handles callback/call-out events by dialling through zangiOut or by sending a broadcast.
 * Every dialling path converts the number to E.164 without a plus sign, checks the block list and
 * the signalling service state, and makes sure no AVSession exists yet. It then creates the
 * session while holding AVSession.signallingMonitor and shows the call screen. Components share
 * state through the CAll_VIDEO flag in the CAll_VIDEO_ACTION preferences: callVideo writes it, and
 * the dialling code reads it later to pick a short-number rule and the media flags.
 */
package com.zalrebex.project.call;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.ToastSingleTop;

import java.util.ArrayList;
import java.util.List;

public class CallHelper {

    private static String TAG = CallHelper.class.getCanonicalName();

    /**
     * Same as the full overload, with showPermissionDialog set to true.
     */
    public static void call(Activity _activity, String phoneNumber, String email, String makeCallReciver, String callType,  boolean value) {
        call(_activity, phoneNumber, email, makeCallReciver, callType, value, true);
    }

    /**
     * Returns right away with an "in another call" toast while
     * CallingFragmentActivity.chatScreenButtonsState is set. Only two call types do anything; any
     * other type is ignored. The meaning of value depends on the type: for the video type it is
     * the wanted video flag, and for the callback/call-out event true means broadcast and false
     * means direct dialling.
     */
    public static void call(Activity _activity, String phoneNumber, String email, String makeCallReciver, String _callType,  boolean value, boolean showPermissionDialog) {
        if (CallingFragmentActivity.chatScreenButtonsState) {
            BaseScreen.showCustomToast(_activity, R.string.in_another_cll);
            return;
        }
        if ("com.voltamovement.org.voltasecurecommunications.VIDEO_CALL".equals(_callType)) {
            // Stores the video preference before dialling; a false result means camera/audio
            // permission is missing, so nothing is dialled.
            boolean callVideo = callVideo(value, showPermissionDialog);
            if (!callVideo) {
                return;
            }
            _makeCall(_activity, phoneNumber, email);
        } else if (Constants.CALL_BACK_CALL_OUT_EVENT.equals(_callType)) {
            if (!value) {
                zangiOut(_activity, phoneNumber, email);
                return;
            }
            // makeCallReciver must be non-null on this branch because equals is called on it.
            if (makeCallReciver.equals(Constants.CALL_BACK_CALL_OUT_RECIVER)) {
                ConversationManager.INSTANCE.onCallBackEvent(phoneNumber);
            }
            // The broadcast goes to the action named by makeCallReciver and carries the number
            // plus a boolean extra whose key is the call type itself.
            Intent intent = new Intent(makeCallReciver);
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.CALL_PHONE_NUMBER", phoneNumber);
            intent.putExtra(_callType, true);
            _activity.sendBroadcast(intent);
        }
    }

    /**
     * Passes false, so call() dials directly through zangiOut.
     */
    public static void CallOut(Activity _activity, String phoneNumber, String email) {
        call(_activity, phoneNumber, email, Constants.CALL_BACK_CALL_OUT_RECIVER, Constants.CALL_BACK_CALL_OUT_EVENT, false);
    }

    /**
     * Passes true, so call() notifies ConversationManager and broadcasts to
     * CALL_BACK_CALL_OUT_RECIVER.
     */
    public static void CallBack(Activity _activity, String phoneNumber, String email) {
        call(_activity, phoneNumber, email, Constants.CALL_BACK_CALL_OUT_RECIVER, Constants.CALL_BACK_CALL_OUT_EVENT, true);
    }
    public static void zangiOut(Activity _activity, String _number, String email) {
        zangiOut(_activity, _number, email, null);
    }
    /**
     * Silently ignores a null activity. A null normalised number is reported as invalid, and an
     * unregistered signalling service blocks the call. A number that is not blocked is dialled as
     * VoIP through the public five-argument makeCall. A blocked number opens the unblock alert,
     * which hands the callback through.
     */
    public static void zangiOut(final Activity _activity, String _number, String email, final ConversationView.blockNumberCallback _blockNumberCallback) {
        if (_activity == null) {
            return;
        }
        final String e164NoPlusNumber = ZangiEngineUtils.getE164WithoutPlus(_number, ZangiEngineUtils.getZipCode(), true);
        if (e164NoPlusNumber != null) {
            if (!ZangiEngine.getInstance().getSignallingService().isRegistered()) {
                BaseScreen.showCustomToast(_activity, R.string.not_connected_system_error);
                return;
            }

            if (ZangiEngine.getInstance().getZangiBlockContactService().getZangiBlockNumber(e164NoPlusNumber) == null) {
                final AVSession session = makeCall(_activity, _number, e164NoPlusNumber, email, true);

                if (session != null) {
                    // Saved only when a session was actually created, and it stores the number as
                    // the caller typed it, not the normalised form.
                    ZangiEngine.getInstance().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", _number, true);
                }
            } else {
                blockedContactCallOrSendMessageAlert(_activity, e164NoPlusNumber, _blockNumberCallback);
            }
        } else {
            BaseScreen.showCustomToast(_activity, R.string.invalid_number);
        }
    }

    /**
     * Returns true only after a session is created. The checks run in this order: empty number,
     * block list, online state, valid format, own number, short-number rule, existing session.
     * Each failure shows its own toast and returns false.
     */
    public static boolean makeCall(final Activity _activity, final String number, String email) {
        Log.i(TAG, "MakeCall start " + number);
        if (ZangiStringUtils.isNullOrEmpty(number)) {
            Log.i(TAG, "MakeCall number is null ");
            return false;
        }

        final String e164NoPlusNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
        if (getEngine().getZangiBlockContactService().getZangiBlockNumber(e164NoPlusNumber) == null) {
            if (!ZangiEngine.getInstance().getSignallingService().isOnline()) {
                Log.i(TAG, "MakeCall don't have internet " + number);
                BaseScreen.showCustomToast(_activity, R.string.not_connected_system_error);
                return false;
            }
            if (e164NoPlusNumber == null) {
                Log.i(TAG, "MakeCall invalid number " + number);
                BaseScreen.showCustomToast(_activity, R.string.invalid_number);
                return false;
            }
            if (e164NoPlusNumber.equals(ZangiEngineUtils.getCurrentRegisteredUserId())) {
                Log.i(TAG, "MakeCall invalid call your self " + number);
                BaseScreen.showCustomToast(_activity, R.string.same_number_as_registred);
                return false;
            }

            // Short numbers can only be dialled as audio calls
            boolean isVoip = false;
            // The preference read here is the flag callVideo last wrote; it defaults to false, so
            // a short number with no stored choice is dialled as VoIP.
            if (ZangiEngineUtils.isShortNumber(e164NoPlusNumber)) {
                SharedPreferences mSettings = _activity.getSharedPreferences(Constants.CAll_VIDEO_ACTION, Activity.MODE_PRIVATE);
                boolean callVideo = mSettings.getBoolean(Constants.CAll_VIDEO, false);

                if (!callVideo) {
                    isVoip = true;
                } else {
                    Log.i(TAG, "MakeCall invalid short number " + number);
                    BaseScreen.showCustomToast(_activity, R.string.invalid_number);
                    return false;
                }
            }
            // Checked early so the user gets the toast before any permission prompt;
            // _makeCallAndGetSession repeats the check under the monitor.
            if (AVSession.getSize() > 0) {
                BaseScreen.showCustomToast(_activity, R.string.is_on_anoter_call);
                return false;
            }

            AVSession avSession = makeCallAndGetSession(_activity, number, e164NoPlusNumber, email, isVoip);
            // Null here covers both a refused audio permission and a session that appeared in the
            // meantime; both are reported with the same toast.
            if (avSession == null) {
                Log.i(TAG, "AVSession has another call " + number);
                BaseScreen.showCustomToast(_activity, R.string.calling);
                return false;
            }
        } else {
            Log.i(TAG, "MakeCall block number " + number);
            blockedContactCallOrSendMessageAlert(_activity, e164NoPlusNumber, null);
            return false;
        }
        return true;
    }

    /**
     * Same as the two-argument form, with the permission dialog allowed.
     */
    public static boolean callVideo(boolean result) {
        return callVideo(result, true);
    }

    /**
     * Camera and audio permission is only required when result is true, so storing false always
     * succeeds. For example, callVideo(true, false) without permission returns false and leaves
     * the stored flag unchanged. apply() updates the in-memory preferences at once, so later reads
     * in the dialling path see the new value.
     */
    public static boolean callVideo(boolean result, boolean showPermissionDialog) {
        if (result && !ZangiPermissionUtils.hasPermission(getEngine().getCurrentActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, showPermissionDialog, null))  {
            return false;
        }
        SharedPreferences mSettings = MainApplication.Companion.getMainContext().getSharedPreferences(Constants.CAll_VIDEO_ACTION, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(Constants.CAll_VIDEO, result);
        editor.apply();
        return true;
    }

    public static void blockedContactCallOrSendMessageAlert(Activity activity,  final String number, final ConversationView.blockNumberCallback callback) {
        // The positive button unblocks and the negative button does nothing, so the callback fires
        // only after an unblock.
        AlertDialogUtils.showAlertWithMessage(activity, R.string.titel_zangi, R.string.block_contact_call_or_send_message_text, R.string.unbloc_button, R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Contact contactByNumber = ContactsManager.INSTANCE.getContactByNumber(number);
                List<ContactNumber> contactNumbers = null;
                if (contactByNumber != null) {
                    contactNumbers = contactByNumber.getContactNumbers();
                }

                List<String> arrayList = new ArrayList<String>();
                // A number with no matching contact, or a contact with no numbers, unblocks just
                // that number. A contact with two numbers unblocks both full numbers, so a call to
                // any of them is no longer stopped by the block check.
                if (contactNumbers == null || contactNumbers.size() == 0) {
                    arrayList.add(number);
                } else {
                    for (int i = 0; i < contactNumbers.size(); i++) {
                        arrayList.add(contactNumbers.get(i).getFullNumber());
                    }
                }

                getEngine().getZangiBlockContactService().unBlockContactNumber(arrayList, ZangiEngineUtils.getZipCode());
                if (callback != null) {
                    callback.callback(true);
                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        }, false);
    }

    private static Engine getEngine() {
        return Engine.getInstance();
    }

    /**
     * Expects validatedNumber to be normalised already; displayName is only shown on the call
     * screen. Toasts are posted with runOnUiThread, so this can be called from a non-UI thread.
     * Returns null if the activity is null, the number is blocked, the device is offline, or it is
     * unregistered outside the first check phase.
     */
    public static AVSession makeCall(final Activity _activity, String displayName, final String validatedNumber, final String email, final boolean isVoip) {
        if (_activity == null) {
            return null;
        }

        if (getEngine().getZangiBlockContactService().getZangiBlockNumber(validatedNumber) == null) {
            if (!ZangiEngine.getInstance().getSignallingService().isOnline()) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        BaseScreen.showCustomToast(_activity, R.string.not_connected_system_error);
                    }
                });
                return null;
            }
            // An unregistered service is still allowed to dial while isFirstCheckPhaseActual is
            // true.
            if (!ZangiEngine.getInstance().getSignallingService().isRegistered() && !ZangiEngine.getInstance().getSignallingService().isFirstCheckPhaseActual()) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ToastSingleTop.showCustomDurationToast(true);
                    }
                });
                return null;
            }

            return makeCallAndGetSession(_activity, displayName, validatedNumber, email, isVoip);
        } else {
            blockedContactCallOrSendMessageAlert(_activity, validatedNumber, null);
            return null;
        }
    }

    /**
     * Asks for microphone permission with a dialog and returns null if it is not granted at this
     * moment; the call is not retried after the user answers.
     */
    private static AVSession makeCallAndGetSession(Activity _activity, String displayName, final String validatedNumber, String email, final boolean isVoip) {
        if (ZangiPermissionUtils.hasPermission(_activity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, null)) {
            return _makeCallAndGetSession(_activity, displayName, validatedNumber, email, isVoip);
        } else {
            Log.i(TAG, "makeCallAndGetSession don't have permission " + validatedNumber);
            return null;
        }
    }

    private static AVSession _makeCallAndGetSession(Activity _activity, String displayName, final String validatedNumber, String email, final boolean isVoip) {
        Log.i(TAG, "_makeCallAndGetSession Start " + validatedNumber);
        // The VoIP flag is saved in configuration before the session exists.
        ZangiEngine.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", isVoip);

        AVSession avSession = null;
        boolean shortNumber = ZangiEngineUtils.isShortNumber(validatedNumber);
        // Holding signallingMonitor makes the size check and the session creation a single step
        // for code that also locks it, so two quick requests cannot both create a session.
        synchronized (AVSession.signallingMonitor) {
            if (AVSession.getSize() > 0) {
                BaseScreen.showCustomToast(_activity, R.string.is_on_anoter_call);
                return null;
            } else {
                long secondCheckPhaseActualDuration = ZangiEngine.getInstance().getSignallingService().getSecondCheckPhaseActualDuration();
                // VoIP short numbers get a "#" prefix and other VoIP numbers go through
                // makeGSMNumber. Non-VoIP calls use the AudioVideo media type and the stored video
                // flag.
                if (isVoip) {
                    if (shortNumber) {
                        avSession = AVSession.createOutgoingVoipSession("#" + validatedNumber, secondCheckPhaseActualDuration);
                    } else {
                        avSession = AVSession.createOutgoingVoipSession(ProjectUtils.makeGSMNumber(validatedNumber), secondCheckPhaseActualDuration);
                    }
                } else {
                    SharedPreferences mSettings = _activity.getSharedPreferences(Constants.CAll_VIDEO_ACTION, Activity.MODE_PRIVATE);
                    boolean callVideo = mSettings.getBoolean(Constants.CAll_VIDEO, false);
                    avSession = AVSession.createOutgoingSession(ZangiMediaType.AudioVideo, validatedNumber, secondCheckPhaseActualDuration, email, callVideo);
                }
            }
        }
        if (avSession == null) {
            Log.i(TAG, "_makeCallAndGetSession avSession is null " + validatedNumber);
            return null;
        }

        // The dial number gets "+" except for short numbers, so "123456789" becomes "+123456789".
        // Both contact name and contact number take displayName.
        avSession.setDialNumber(!shortNumber ? "+" + validatedNumber : validatedNumber);
        avSession.setContactName(displayName);
        avSession.setContactNumber(displayName);
        makeCall(avSession);
        return avSession;
    }

    /**
     * Applies the same online and registration gate as the five-argument makeCall, then delegates
     * to the three-argument makeCall, which runs its own full checks again.
     */
    public static boolean _makeCall(Activity _activity, String number, String email) {
        Log.i(TAG, "_makeCall Start " + number);
        if (_activity == null) {
            Log.i(TAG, "_makeCall activity is null " + number);
            return false;
        }
        if (!ZangiEngine.getInstance().getSignallingService().isOnline()) {
            Log.i(TAG, "_makeCall don't have internet " + number);
            BaseScreen.showCustomToast(_activity, R.string.not_connected_system_error);
            return false;
        }
        if (!ZangiEngine.getInstance().getSignallingService().isRegistered() && !ZangiEngine.getInstance().getSignallingService().isFirstCheckPhaseActual()) {
            Log.i(TAG, "_makeCall don't registered " + number);
            ToastSingleTop.showCustomDurationToast(true);
            return false;
        }

        return makeCall(_activity, number, email);
    }

    /**
     * Records the session id in the static AVSession.callId before opening the screen. Call screen
     * state 1 is written to the screen arguments under the monitor so it is in place when
     * showCallScreen reads them. Always returns true.
     */
    private static boolean makeCall(AVSession avSession) {
        AVSession.callId = avSession.getId();
        synchronized (AVSession.signallingMonitor) {
            getEngine().getScreenService().getArguments().putInt(Constants.CALL_SCREEN_STATE, 1);
            getEngine().getScreenService().showCallScreen();
        }
        return true;
    }

    private static void AddContact(Activity _activity, String phoneNumber) {
        AbstractZangiActivity.startAddContactActivity(_activity, phoneNumber, "", "");
    }

    /**
     * The confirmation toast is shown before the clip is set.
     */
    public static void CopyToClipboard(Activity _activity, String _label, String _text) {
        BaseScreen.showCustomToast(_activity, R.string.copied_text);
        ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(_label, _text);
        clipboard.setPrimaryClip(clip);
    }

    public static void StartChat(Activity _activity, String phoneNumber, String email) {
        // _activity must be a FragmentActivity, otherwise the cast throws ClassCastException.
        ConversationManager.INSTANCE.openConversationWithJid(phoneNumber, email, (FragmentActivity) _activity, false, null, null, null, false);
    }
}
