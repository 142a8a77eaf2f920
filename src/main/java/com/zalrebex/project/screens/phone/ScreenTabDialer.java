/*
 * A dialer screen: keypad buttons edit a number field, and each change both filters a contact
 * suggestion list and starts a background thread that looks up a display name for the typed
 * number. Tapping the dial button calls directly for numbers that pass isShortNumber and are
 * longer than five characters; any other number opens a bottom sheet whose positions map to audio,
 * video, chat, out-call and callback actions. Opening the sheet starts an asynchronous number
 * check whose result is kept in mCheckNumberResult and read by each action through showInfoResult.
 * The last called number is saved in the configuration service and put back into the field when
 * the field is empty or the user returns from a call screen.
 */
package com.zalrebex.project.screens.phone;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.Engine;
import com.zalrebex.project.ExtensionsKt;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.adapter.BottomSheetAdapter;
import com.zalrebex.project.adapter.KeyPadContactsAdapter;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.project.screens.settings.more.settings.HowToUseAppFragment;
import com.zalrebex.project.screens.utils.KeyPadContactModel;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.DialerUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Implements the KeyPadContactsAdapter delegate, so taps on suggestion rows arrive in contactList,
 * which fills the field or dials.
 */
public class ScreenTabDialer extends BaseScreen implements KeyPadContactsAdapter.KeyPadContactsAdapterDelegate {
    private final String TAG = ScreenTabDialer.class.getCanonicalName();

    /**
     * Positions in the bottom sheet, matching the order items are added in onCreateView: call,
     * video and chat, then the optional out-call item, then the optional callback item. When the
     * out-call item is left out, callback lands on position 3, which onBottomSheetClick remaps.
     */
    private static final int AUDIO_CALL = 0;
    private static final int VIDEO_CALL = 1;
    private static final int CHAT = 2;
    private static final int ZANGI_OUT = 3;
    private static final int CALLBACK = 4;
    /**
     * Captured in onCreateView and used to get the fragment manager that shows the bottom sheet.
     */
    private FragmentActivity mActivity;
    private RecyclerView recyclerView;
    private BottomSheetMenu myBottomSheet;
    /**
     * Number the bottom sheet actions work on, set each time showMenuDialogAfterPushCallButton
     * opens the sheet.
     */
    private String dialNumber;
    private TextView findContactNameTextView;
    /**
     * Set on the UI thread from the newest name lookup when the matched contact reports isZangi.
     * While true, checkNumberIsZangi answers ZANGI without a remote check. Reset to false on every
     * text change.
     */
    private boolean foundContact = false;
    /**
     * Weak reference, so this static holder does not keep a destroyed fragment in memory.
     */
    public static WeakReference<ScreenTabDialer> sInstance;

    /**
     * Scratch copy of the field text, overwritten by the keypad listener and by _callBack.
     */
    private String number;
    private EditText mEtNumber;
    /**
     * Set only to Numbers in the constructor; when it is Numbers, the field's focusability follows
     * text input.
     */
    private final PhoneInputType mInputType;
    /**
     * Result of the check started by showMenuDialogAfterPushCallButton; null while that check is
     * pending.
     */
    private ZangiEngineUtils.NumberCheckResult mCheckNumberResult;

    private View mDialerButton;
    private View mProgressCheck;

    /**
     * Most recently started lookup thread; results posted by older threads are dropped by
     * comparing against this field.
     */
    private Thread searchThread;
    // Button tags: 0-9 digits, 10 '*', 11 '#', 12 clear, 15 delete
    private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the integer DialerUtils attached in onCreateView; a tag that is not a
            // number would throw here.
            int buttonId = Integer.parseInt(v.getTag().toString());
            number = mEtNumber.getText().toString();

            // Clears only while signaling is registered and the field has text; otherwise the tap
            // does nothing.
            if(buttonId == 12) {
                if (getSignalingService().isRegistered() && !ZangiStringUtils.isNullOrEmpty(number)) {
                    setDisplayNumber(ZangiStringUtils.emptyValue());
                }
                return;
            } else if (buttonId == 15) {
                // With the cursor at 0 the end of the text is used, so a tap with no cursor placed
                // removes the last character. If the field is empty, the index stays 0 and nothing
                // is removed.
                int selectionIndex = mEtNumber.getSelectionStart();
                if (selectionIndex == 0) {
                    selectionIndex = mEtNumber.length();
                }

                getEngine().getSoundService().deleteSound();

                // Example: for "555-12" with the cursor at 4, the character before it is '-', so
                // only the cursor moves to 3 and the text is unchanged; with the cursor at 6, the
                // '2' is removed, giving "555-1".
                if (selectionIndex > 0) {
                    StringBuffer sb = new StringBuffer(number);
                    if (selectionIndex > 0) {
                        char ch = sb.charAt(selectionIndex - 1);
                        if (ch == ' ' || sb.charAt(selectionIndex - 1) == '-') {
                            mEtNumber.setSelection(selectionIndex - 1);
                        } else {
                            sb.delete(selectionIndex - 1, selectionIndex);
                        }
                    } else {
                        sb.delete(selectionIndex - 1, selectionIndex);
                    }

                    setDisplayNumber(sb.toString());
                }

                return;
            }

            // The tone is started with the raw button id, before ids 10 and 11 are mapped to '*'
            // and '#'.
            getEngine().getSoundService().startDTMF(buttonId);

            String numberStr = Integer.toString(buttonId);
            if(buttonId == 10) {
                numberStr = "*";
            }
            if(buttonId == 11) {
                numberStr = "#";
            }

            // Each keypad character goes through localeFormatNumber and is then inserted at the
            // cursor, subject to the length limit in appendText.
            String ucvDigit = ProjectUtils.localeFormatNumber(numberStr);
            appendText(ucvDigit);
        }
    };
    /**
     * Every suggestion candidate, one per contact number, ending with the "create new contact"
     * entry that has no contact. contactList is the filtered subset handed to the adapter; the
     * same instance is cleared and refilled on each filter.
     */
    List<KeyPadContactModel> keyPadContactModelList;
    ArrayList<KeyPadContactModel> contactList = new ArrayList<>();
    private KeyPadContactsAdapter adapter;
    private List<Contact> zContactList;
    private ProgressBar progressBar;
    private RelativeLayout progressLalout;
    private View mainLayout;
    private LinearLayout placeZangiNumber;
    private View contactList_divider;
    private FrameLayout addToContactButton;
    private FrameLayout deleteNumber;
    private ImageView infoImageView;
    private View placeZangiNumberDeliver;

    /**
     * Text size when the view was created, the ceiling that setFontSizeByWidth never grows past.
     */
    private float textSize = 0f;

    enum PhoneInputType {
        Numbers,
        Text,
    }

    /**
     * Fixes the screen id, screen type and input mode before any view exists.
     */
    public ScreenTabDialer() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.DIALER_T);
        mInputType = PhoneInputType.Numbers;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Refreshed on every view creation, so the reference points at the fragment that owns the
        // current view.
        sInstance = new WeakReference<>(this);

        View rootView = inflater.inflate(R.layout.screen_tab_dialer,
                container, false);

        contactList_divider = rootView.findViewById(R.id.contact_list_divider);
        placeZangiNumberDeliver = rootView.findViewById(R.id.number_zangi_divider_id);
        infoImageView = (ImageView) rootView.findViewById(R.id.info_image_view_id);
        infoImageView.setOnClickListener((v) -> {
            getScreenService().showFragment(HowToUseAppFragment.class);
        });
        mEtNumber = (EditText) rootView
                .findViewById(R.id.screen_tab_dialer_editText_number);

        // When this flag is set, the field shows no hint.
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            mEtNumber.setHint("");
        }

        findContactNameTextView = (TextView) rootView.findViewById(R.id.find_contact_name);

        // The light typeface is applied only above API 15; older devices keep the default.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Typeface t = Typeface.create("sans-serif-light", Typeface.NORMAL);
            mEtNumber.setTypeface(t);
        }

        // Each keypad button gets its main label, its letter sub-label and the numeric tag that
        // mOnDialerClick parses; '*' uses tag 10 and '#' uses tag 11.
        DialerUtils.setDialerTextButton(rootView,
                R.id.button0, "0", "+", 0, mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button1, "1", "", 1,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button2, "2", "ABC", 2,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button3, "3", "DEF", 3,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button4, "4", "GHI", 4,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button5, "5", "JKL", 5,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button6, "6", "MNO", 6,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button7, "7", "PQRS", 7,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button8, "8", "TUV", 8,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button9, "9", "WXYZ", 9,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button_shape, "#", "", 11,
                mOnDialerClick);
        DialerUtils.setDialerTextButton(rootView, R.id.button_star, "*", "", 10,
                mOnDialerClick);

        DialerUtils.setDialerImageButton(rootView, R.id.screen_tab_dialer_button_del_layout,
                15, mOnDialerClick);

        // The dial button is routed to mOnItemListViewClickListener, not to the keypad handler, so
        // its tag 13 is never parsed there.
        DialerUtils.setDialerImageButton(rootView, R.id.dialler_button, 13,
                mOnItemListViewClickListener);

        addToContactButton = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_add);
        deleteNumber = (FrameLayout) rootView.findViewById(R.id.screen_tab_dialer_button_del_layout);
        mainLayout = rootView.findViewById(R.id.main_dialer_layout);
        mDialerButton = rootView.findViewById(R.id.dialler_button);
        mProgressCheck = rootView.findViewById(R.id.progress_bar_check_number);
        progressLalout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_contacts);
        // Contacts are read synchronously and expanded into one entry per number; the "create new
        // contact" entry is appended last, and filterContact always keeps entries without a
        // contact at the end.
        zContactList = ZangiEngine.getInstance().getStorageService().getContactsList();
        keyPadContactModelList = getKeyPadContactModelList(zContactList);
        keyPadContactModelList.add(new KeyPadContactModel(null, getString(R.string.create_new_contact)));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        boolean isRtl = OrientationManager.INSTANCE.isRtl();
        // Falls back to the application context when the fragment is not attached yet.
        Context context = getContext();
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        adapter = new KeyPadContactsAdapter(context, isRtl);
        // The adapter starts with the empty filtered list, so no suggestions appear until
        // something is typed.
        adapter.setData(contactList);
        adapter.setDelegate(this);
        recyclerView.setAdapter(adapter);

        // The field is not focusable at first, so tapping it brings up no soft keyboard; from API
        // 26 on, setShowSoftInputOnFocus also blocks the keyboard once the field becomes
        // focusable.
        mEtNumber.setFocusable(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mEtNumber.setShowSoftInputOnFocus(false);
        }

        mEtNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // count is the number of characters this edit inserted, not the new length, so an
                // edit that only removes text takes the else branch and hides the divider and the
                // add and delete buttons.
                if(count > 0) {
                    contactList_divider.setVisibility(View.VISIBLE);
                    addToContactButton.setVisibility(View.VISIBLE);
                    deleteNumber.setVisibility(View.VISIBLE);
                    if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                        placeZangiNumberDeliver.setVisibility(View.GONE);
                    } else {
                        placeZangiNumberDeliver.setVisibility(View.VISIBLE);
                    }
                } else {
                    placeZangiNumberDeliver.setVisibility(View.GONE);
                    contactList_divider.setVisibility(View.INVISIBLE);
                    addToContactButton.setVisibility(View.INVISIBLE);
                    deleteNumber.setVisibility(View.INVISIBLE);
                }

                // The field becomes focusable only after an insertion, which lets the user place
                // the cursor inside typed text.
                if (mInputType == PhoneInputType.Numbers ) {
                    mEtNumber.setFocusableInTouchMode(count > 0);
                    mEtNumber.setFocusable(count > 0);
                }
                // The watcher is detached while the text is resized and then reattached, so
                // changes made during resizing do not re-enter this callback. The flag is true
                // when the edit made the text longer: typing one digit gives count 1 and before 0,
                // so a shrink check runs.
                mEtNumber.removeTextChangedListener(this);
                setFontSizeByWidth(s.toString(), count - before > 0);
                mEtNumber.addTextChangedListener(this);

                // The name lookup gets the raw text, and the suggestion filter gets the text with
                // dividers removed.
                onTextChangedAsync(s.toString());
                filterContact(ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        View actionPlusBtn = rootView.findViewById(R.id.button0);
        // Returning true consumes the long press, so the normal click handler does not also append
        // '0'.
        actionPlusBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                appendText("+");
                return true;
            }
        });

        // A long press on delete clears the whole number in one step.
        deleteNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setDisplayNumber("");
                return true;
            }
        });

        addToContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEtNumber.length() > 0) {
                    // Nothing opens for an empty field; otherwise the add-contact screen gets the
                    // number without dividers.
                    AbstractZangiActivity.startAddContactActivity(getActivity(), ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString(), "", "", 1);
                }
            }
        });

        // Coming back from a call, the saved number is shown at once; onResume clears this flag
        // and sets the number again after a short delay.
        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setDisplayNumber(getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }

        // Saves the baseline size before any text change can shrink it.
        textSize = mEtNumber.getTextSize();
        mActivity = getActivity();
        // The order of the adds sets the positions that onBottomSheetClick compares with the
        // position constants.
        List<BottomSheetAdapter.BottomSheetAdapterItem> items = new ArrayList<>();
        isOutCallItemAdded = false;
        items.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_call, R.string.call_from_message));
        items.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, R.string.video_call));
        items.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_chat, R.string.message_from_message));
        // The out-call item is built only for users without an email, and it is added to the menu
        // only when IS_CALL_OUT_ENABLED is set. Its label is the network call name when that name
        // is non-empty, and the call_out string otherwise.
        if (!AppUserManager.INSTANCE.isHaveEmail()) {
            VirtualNetworkManager virtualNetworkManager = VirtualNetworkManager.INSTANCE;
            String callName = virtualNetworkManager.getNetworkCallName().getValue();
          if (!TextUtils.isEmpty(callName)) {
              zangiOutItem = new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_out_call, callName);
          } else {
              zangiOutItem = new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_out_call, R.string.call_out);
          }

            if (Constants.IS_CALL_OUT_ENABLED) {
                items.add(zangiOutItem);
                isOutCallItemAdded = true;
            }

            // Observed with the fragment as lifecycle owner; later name changes relabel the same
            // item, switching between literal text and the string resource by clearing the other
            // one.
            virtualNetworkManager.getNetworkCallName().observe(this, s -> {
                if (!TextUtils.isEmpty(s)) {
                    zangiOutItem.setText(s);
                    zangiOutItem.setTextResID(0);
                } else {
                    zangiOutItem.setTextResID(R.string.call_out);
                    zangiOutItem.setText("");
                }
            });
        }

        if (Constants.IS_CALL_BACK_ENABLED) {
            items.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_callback, R.string.call_back_from_message));
        }

        // This local adapter feeds the bottom sheet and hides the suggestion-list adapter field of
        // the same name within this method.
        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), items);

        myBottomSheet = new BottomSheetMenu();
        // The clicked row position is passed straight to onBottomSheetClick.
        myBottomSheet.setOnItemClickListener((position) -> onBottomSheetClick(position));
        myBottomSheet.setAdapter(adapter);

        placeZangiNumber = (LinearLayout) rootView.findViewById(R.id.place_zangi_number_id);
        LinearLayout numberInputLayoutContainer = (LinearLayout) rootView.findViewById(R.id.number_input_layout_container_id);
        // The container is 400dp tall, or 424dp when the extra number row is visible.
        if (numberInputLayoutContainer != null) {
            int height;
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                placeZangiNumber.setVisibility(View.GONE);
                height = ProjectUtils.dpToPx(400);
            } else {
                placeZangiNumber.setVisibility(View.VISIBLE);
                height = ProjectUtils.dpToPx(424);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            numberInputLayoutContainer.setLayoutParams(layoutParams);
        }

        return rootView;
    }

    /**
     * Removes every '+' and then one leading '0' when more than one character is left, then looks
     * for the key as a substring of each entry's full, local or E.164 number. Example: "+0371"
     * becomes "0371" and then "371". Matches are inserted at the front, so they appear in reverse
     * list order, and the entry with no contact is always appended at the end. A number that
     * carries a non-empty email ends the scan of that contact without a match.
     */
    private void filterContact(String key) {
        if(!key.isEmpty()) {
            if(key.contains("+")) {
                key = key.replace("+", "");
            }
            if(key.length() > 1 && key.startsWith("0")) {
                key = key.substring(1);
            }
            contactList.clear();
            for(KeyPadContactModel keyPadContactModel: keyPadContactModelList) {
                if(keyPadContactModel.getZangiContact() != null) {
                    Contact contact = keyPadContactModel.getZangiContact();
                    if(contact.getContactNumbers() != null) {
                        for (ContactNumber contactNumber : contact.getContactNumbers()) {
                            if(contactNumber.getEmail() != null && !contactNumber.getEmail().isEmpty()) {
                                break;
                            }
                            if(contactNumber.getFullNumber() != null && contactNumber.getFullNumber().contains(key)) {
                                contactList.add(0, keyPadContactModel);
                                break;
                            } else if(contactNumber.getNumber() != null && contactNumber.getNumber().contains(key)) {
                                contactList.add(0, keyPadContactModel);
                                break;
                            } else if (contactNumber.getE164Number() != null && contactNumber.getE164Number().contains(key)) {
                                contactList.add(0, keyPadContactModel);
                                break;
                            }
                        }
                    }
                } else {
                    contactList.add(keyPadContactModel);
                }
            }

            adapter.setSearchKey(key);
            adapter.setData(contactList);
        } else {
            contactList.clear();
            adapter.setData(contactList);
        }
    }

    /**
     * Skips null contacts and returns an empty list for a null input. A contact with zero or one
     * number is wrapped as is.
     */
    private List<KeyPadContactModel> getKeyPadContactModelList(List<Contact> contacts) {
        List<KeyPadContactModel> models = new ArrayList<>();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) != null) {
                    Contact contact = contacts.get(i);
                    if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 1) {
                        // a contact with several numbers becomes one entry per number
                        for (int j = 0; j < contact.getContactNumbers().size(); j++) {
                            // The split entry copies only the first name, the last name and the
                            // single number; no other field of the source contact is carried over.
                            Contact singleNumberContact = new Contact();
                            List<ContactNumber> numbers = new ArrayList<>();
                            numbers.add(contact.getContactNumbers().get(j));
                            singleNumberContact.addContactNumbers(numbers);
                            singleNumberContact.setFirstName(contact.getFirstName());
                            singleNumberContact.setLastName(contact.getLastName());
                            models.add(new KeyPadContactModel(singleNumberContact, ""));
                        }
                    } else {
                        models.add(new KeyPadContactModel(contacts.get(i), ""));
                    }
                }
            }
        }
        return models;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // When the contact list changes, the candidates are rebuilt with the trailing "create new
        // contact" entry, and the current text is filtered again if it is non-empty. The
        // Kotlin-typed callback must return Unit. The observer is removed in onDestroy.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, (Object obj) -> {
            zContactList = ZangiEngine.getInstance().getStorageService().getContactsList();
            keyPadContactModelList = getKeyPadContactModelList(zContactList);
            keyPadContactModelList.add(new KeyPadContactModel(null, getString(R.string.create_new_contact)));
            adapter.setData(contactList);
            if(mEtNumber != null && !ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString().isEmpty()) {
                filterContact(ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString());
            }

            return Unit.INSTANCE;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden each time the screen resumes.
        hideKeyPad(mEtNumber);
        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            // The flag is cleared so the restore runs only once per return from a call; text
            // longer than one character is cleared first.
            getConfigurationService().putBoolean("FROM_CALL_ACTIVITY", false);
            if (ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).length() > 1) {
                ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).clear();
            }
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setDisplayNumber(getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            };
            // The saved number is set 10ms later, through a Handler made on the main thread where
            // onResume runs.
            handler.postDelayed(runnable, 10);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "!!! onPause");
        super.onPause();
    }

    private void setDisplayNumber(String phone) {
        // tempNumber is only logged; the field receives phone unchanged. Setting the text fires
        // the TextWatcher, which filters the suggestions and starts a name lookup.
        String tempNumber = ProjectUtils.localeFormatNumber(phone);
        Log.d(TAG, "LOCALE_ number = " + phone + " temp_number = " + tempNumber);

        ExtensionsKt.setTextWithDividerIfNeeded(mEtNumber, phone);

    }

    private void appendText(String text) {
        int index = mEtNumber.getSelectionStart();
        StringBuilder sb = new StringBuilder(mEtNumber.getText());
        // Inserts at the cursor only while the field holds fewer than 23 characters: at 22 a digit
        // is still added, at 23 it is ignored.
        if (mEtNumber.length() < 23) {
            sb.insert(index, text);
            setDisplayNumber(sb.toString());
        }
    }

    private void _outCall(String number) {
        // With no number passed in, the field text without dividers is used.
        if(TextUtils.isEmpty(number)) {
            number = ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString();
        }
        if(number.length() > 0) {
                // A null E.164 conversion marks the number invalid. Otherwise the raw number is
                // saved as the last called number, and then either the call starts or, for a
                // blocked number, an alert is shown.
                if(ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true) != null) {
                    getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                    String e164Number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
                    if(ZangiEngine.getInstance().getZangiBlockContactService().getZangiBlockNumber(e164Number) == null) {
                        CallHelper.makeCall(getActivity(), number, e164Number, number, true);
                    } else {
                        CallHelper.blockedContactCallOrSendMessageAlert(getActivity(), e164Number, null);
                    }
                } else {
                    showInfoMessage( R.string.invalid_number);
                }
        } else {
            // With nothing to call, the saved number is shown again, or the user is asked to enter
            // one.
            if (getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setDisplayNumber(getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showInfoMessage(R.string.please_enter_calling_number);
            }
        }
    }

    private void _audioCall(String number) {
        // The return value of callVideo is ignored here, unlike in _videoCall, and the number is
        // saved after the call is started.
        CallHelper.callVideo(false);
        CallHelper._makeCall(getActivity(), number, "");
        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    private void _videoCall(String number) {
        boolean video = CallHelper.callVideo(true);
        // A false result from callVideo(true) cancels the video call before anything is saved.
        if (!video) {
            return;
        }
        CallHelper._makeCall(getActivity(), number, "");
        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    private void _callBack() {
        // Reads the field without dividers. The block check uses the raw number, not an E.164
        // form. Progress is shown before makeCallBack and hidden again when it returns false.
        number = ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString();
        if(number.length() > 0) {
            if(Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(number) == null) {
                showCallBackProgress(progressLalout, mainLayout, progressBar);
                if(!makeCallBack(number, progressLalout, mainLayout)) {
                    hideCallBackProgress(progressLalout, mainLayout);
                }
            } else {
                CallHelper.blockedContactCallOrSendMessageAlert(getActivity(), number, null);
            }
        } else if(mEtNumber.length() > 0) {
            if(ZangiEngineUtils.getE164WithoutPlus(ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString(), ZangiEngineUtils.getZipCode(), false) != null) {
                getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString(), true);
                if (!getSignalingService().isRegistered()) {
                    showInfoMessage(R.string.not_connected_system_error);
                }
            } else {
                showInfoMessage(R.string.invalid_number);
            }
        } else {
            if (getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setDisplayNumber(getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showInfoMessage(R.string.please_enter_calling_number);
            }
        }
    }

    private void videoCall() {
        // hasPermission returns true when access is already granted; otherwise the callback runs
        // the same step once the user answers. Because showInfoResult returns false while the
        // check is pending, the call proceeds before a result exists.
        boolean result = ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA_RECORD_AUDIO, true, (permissions, success) -> {
            if (success) {
                if(!showInfoResult()) {
                    _videoCall(dialNumber);
                }
            }
        });

        if(!result) {
            return;
        }

        if(!showInfoResult()) {
            _videoCall(dialNumber);
        }
    }

    private void audioCall() {
        // Same pattern as videoCall, with the audio permission and an audio call.
        boolean result = ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, (permissions, success) -> {
            if (success) {
               if (!showInfoResult()) {
                   _audioCall(dialNumber);
               }
            }
        });
        if (!result) {
            return;
        }
        if(!showInfoResult()) {
            _audioCall(dialNumber);
        }
    }

    private void openChat() {
        // Marked first, so that a check still pending when the chat is chosen opens the
        // conversation from its completion callback; meanwhile the dial button is replaced by
        // progress.
        isSelectedChat = true;
        if(mCheckNumberResult == null) {
            switchToProgress();
            return;
        }

        // For a number reported NOT_ZANGI, a user without an email gets an SMS warning and
        // confirming opens the conversation with the flag set to true; any other result goes
        // through showInfoResult.
        if(mCheckNumberResult == ZangiEngineUtils.NumberCheckResult.NOT_ZANGI && !AppUserManager.INSTANCE.isHaveEmail()) {
            AlertDialogUtils.showWarningDialogFromSms(getContext(), R.string.sms_warning ,R.string.sms_warning_message, R.string.ok, R.string.cancel, (dialog, which) -> {
                dialog.cancel();
                startConversation(dialNumber, true);
            }, true);
        } else if (!showInfoResult()) {
            if(findContactNameTextView.getText() == null || findContactNameTextView.getText().equals("")) {
                startConversation(dialNumber, false);
            } else  {
                startConversation(dialNumber, false);
            }
        }
    }
    private void outCall() {
        // When permission is already granted, the out-call runs at once; otherwise it runs from
        // the callback after a grant.
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true,  (permissions, success) -> {
          if (success) {
             _outCall(dialNumber);
          }
        })) {
            _outCall(dialNumber);
        }


    }

    private void callBack() {
        // Same permission pattern for callback; unlike the other actions, callback is not wrapped
        // in the whitelist pop-up in onBottomSheetClick.
        if (ZangiPermissionUtils.hasPermission(getActivity(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true, (permissions, success) -> {
            if (success) {
                _callBack();
            }
        })) {
            _callBack();
        }
    }

    private void cancelSearchTask() {
        // Only sets the interrupt flag; the lookup body never checks it, so stale results are
        // dropped by the thread identity check in onTextChangedAsync.
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    /**
     * Kept so the network-name observer can relabel the item after the menu is built.
     */
    private BottomSheetAdapter.BottomSheetAdapterItem zangiOutItem;
    private boolean isSelectedChat;
    /**
     * True only when the out-call item is in the menu; onBottomSheetClick uses it to correct
     * shifted positions.
     */
    private boolean isOutCallItemAdded;

    private final View.OnClickListener mOnItemListViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dial button acts on the field text without dividers.
            String number = (ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString());
            dialerAndContactClick(number);
        }
    };

    private void dialerAndContactClick(String number) {
        if(number.length() > 0) {
            // Example: when isShortNumber holds for "123456", its six characters call directly;
            // "1234" opens the bottom sheet. From API 23 on, the direct call waits for the
            // whitelist pop-up, and a blocked number only gets an alert.
            boolean result = ZangiEngineUtils.isShortNumber(number) && number.length() > 5;
                if(result) {
                    String e164Number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
                    if(ZangiEngine.getInstance().getZangiBlockContactService().getZangiBlockNumber(e164Number) == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String finalNumber = number;
                            showWhiteListPopUpIfNeeded(() -> {
                                CallHelper.makeCall(getActivity(), finalNumber, e164Number, finalNumber, true);
                            });
                        } else {
                            CallHelper.makeCall(getActivity(), number, e164Number, number, true);
                        }
                    } else {
                        CallHelper.blockedContactCallOrSendMessageAlert(getActivity(), e164Number, null);
                    }
                } else {
                    showMenuDialogAfterPushCallButton(number, getActivity());
                }
        } else {
            // An empty field is filled with the saved number, and the cursor is moved to its end.
            setDisplayNumber(getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            mEtNumber.setSelection(mEtNumber.length());
        }
    }

    void checkNumberIsZangi(final String number, final ZangiEngineUtils.NumberCheckCallback ncc) {
        // A contact match from the latest name lookup answers ZANGI at once, without the remote
        // check.
        if(foundContact) {
            ncc.onComplete(ZangiEngineUtils.NumberCheckResult.ZANGI);
        } else {
            ZangiEngineUtils.checkNumbersIsZangi(number, ncc, getActivity());
        }
    }

    private void switchToProgress() {
        mDialerButton.setVisibility(View.GONE);
        mProgressCheck.setVisibility(View.VISIBLE);
    }

    private void switchToDialer() {
        mDialerButton.setVisibility(View.VISIBLE);
        mProgressCheck.setVisibility(View.GONE);
    }

    /**
     * Makes a blocking HTTP request, so it is called only from the worker thread in
     * showInfoResult. A null result or body counts as false.
     */
    private boolean isZangi(String number) {
        ServiceResult<Boolean> result = ZangiHTTPServices.getInstance().isZangiNumber(number, false);
        return result != null && result.getBody() != null && result.getBody().booleanValue();
    }

    /**
     * Returns true when it shows a message and the caller must stop. Null (check pending) and any
     * result without a case here return false, so the action goes ahead.
     */
    private boolean showInfoResult() {
        if(mCheckNumberResult == null) {
            return false;
        }
        switch (mCheckNumberResult) {
            case INVALID:
                if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    showInfoMessage( R.string.invalid_number);
                } else {
                    showInfoMessage( R.string.please_enter_a_valid_number_text);
                }
                return true;
            case NOT_CONNECTED:
                if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    showInfoMessage(R.string.not_connected_system_error);
                } else {
                    showInfoMessage(R.string.please_enter_a_valid_number_text);
                }
                return true;
            case NOT_ZANGI:
                // Returns true at once while the message is chosen later: the number is captured
                // because dialNumber may change, converted to E.164 and checked over HTTP on a new
                // thread. The message is dropped if the fragment has lost its activity.
                final String checkNumber = dialNumber;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String e164Number = ZangiEngineUtils.getE164(checkNumber, ZangiEngineUtils.getZipCode(), false);
                        final boolean zangi = isZangi(e164Number);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                                    if (zangi) {
                                        showInfoMessage(R.string.contact_offline);
                                    } else {
                                        showInfoMessage(R.string.not_zangi_user);
                                    }
                                } else {
                                    showInfoMessage(R.string.please_enter_a_valid_number_text);
                                }
                            });
                        }
                    }
                }).start();
                return true;
        }
        return false;
    }

    public void showMenuDialogAfterPushCallButton(final String number,final Context mContext) {
        // Resets the chat choice and the previous result before the new check, so a late result
        // from an earlier number cannot be used.
        isSelectedChat = false;
        mCheckNumberResult = null;
        dialNumber = number;
        // When the check completes, its result is stored; if chat was picked while it ran, the
        // conversation starts unless a message is shown; the dial button then comes back.
        checkNumberIsZangi(number, (res) -> {
            mCheckNumberResult = res;
            if(isSelectedChat) {
                if(!showInfoResult()) {
                    startConversation(dialNumber, false);
                }
            }
            switchToDialer();
        });

        // When the sheet is already showing, the fresh check still runs but the sheet is not shown
        // again.
        if (myBottomSheet.isAdded()) {
            return;
        }

        // The title is the localized number; failures while showing the sheet are caught and
        // printed.
        try {
            myBottomSheet.setTitle(ProjectUtils.localeFormatNumber(dialNumber));
            if (mActivity != null && !mActivity.isFinishing()) {
                myBottomSheet.show(mActivity.getSupportFragmentManager(), "asd");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void onBottomSheetClick(int id) {
        // Example: with out-call off and callback on, the items are call, video, chat and
        // callback, so a tap on callback arrives as position 3 and is turned into CALLBACK here.
        if (id == ZANGI_OUT && !isOutCallItemAdded) {
            id = CALLBACK;
        }
        switch (id) {
            case AUDIO_CALL:
                // From API 23 on, each call or chat action first passes through the whitelist
                // pop-up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showWhiteListPopUpIfNeeded(() -> {
                        audioCall();
                    });
                } else {
                    audioCall();
                }

                break;

            case VIDEO_CALL:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showWhiteListPopUpIfNeeded(() -> {
                        videoCall();
                    });
                } else {
                    videoCall();
                }

                break;

            case CHAT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showWhiteListPopUpIfNeeded(() -> {
                        openChat();
                    });
                } else {
                    openChat();
                }

                break;
            case ZANGI_OUT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showWhiteListPopUpIfNeeded(() -> {
                        outCall();
                    });
                } else {
                    outCall();
                }

                break;
            case CALLBACK:
                callBack();
                break;
            default: break;
        }
    }

    @Override
    public void contactClick(int position) {
        // Positions beyond the filtered list are ignored.
        if(position >= contactList.size()) {
            return;
        }
        Contact contact = contactList.get(position).getZangiContact();
        if(contact != null) {
            String number = "";
            // Takes the first number, preferring the full number, then the local number, then
            // E.164. The first tap puts it into the field; a tap when the field already equals it
            // dials through dialerAndContactClick.
            if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
               ContactNumber contactNumber = contact.getContactNumbers().get(0);
                if (contactNumber.getFullNumber() != null) {
                    number = contactNumber.getFullNumber();
                } else if (contactNumber.getNumber() != null) {
                    number = contactNumber.getNumber();
                } else if(contactNumber.getE164Number() != null) {
                    number = contactNumber.getE164Number();
                }
            }
            if(!ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString().equals(number)) {
                ExtensionsKt.setTextWithDividerIfNeeded(mEtNumber, number);
            } else {
                dialerAndContactClick(number);
            }
        } else if(contactList.get(position).getDescription().equals(getString(R.string.create_new_contact))){
            AbstractZangiActivity.startAddContactActivity(getActivity(), ExtensionsKt.getTextWithoutDividerIfNeeded(mEtNumber).toString(), "", "");
        }

    }

    /**
     * Uses the first profile that matches the number; returns the empty string when there is none.
     */
    private String getProfileDysplayName(String searchkey) {
        String displayName = "";
        List<Profile> profiles = getStorageService().searchProfileByNumber(searchkey);
        if (profiles != null && !profiles.isEmpty()) {
            displayName = ZangiProfileServiceImpl.setNameByProfile(profiles.get(0), displayName);
        }
        return displayName;
    }

    public void onTextChangedAsync(final String searchkey) {
        // The previous lookup is cancelled and foundContact is reset on the calling thread before
        // the new thread starts.
        cancelSearchTask();
        foundContact = false;
        searchThread = new Thread(() -> {
            final Thread current = Thread.currentThread();
            String name = "";
            boolean zangiMatch = false;
            if (!TextUtils.isEmpty(searchkey)) {
                // Short numbers try the profile name first and then the contacts. Other numbers
                // try the contacts first, which is also where a match can be flagged by isZangi,
                // and fall back to the profile name.
                if (ZangiEngineUtils.isShortNumber(searchkey)) {
                    String tempProfileDysplayName = getProfileDysplayName(searchkey);
                    if (TextUtils.isEmpty(tempProfileDysplayName)) {
                        Contact contact = ContactsManager.INSTANCE.getContactByNumber(searchkey);
                        if (contact == null) {
                            contact = ContactsManager.INSTANCE.getContactByNumber(searchkey);
                        }
                        if (contact != null) {
                            name = contact.getName();
                        }
                    } else {
                        name = tempProfileDysplayName;
                    }
                } else {
                    Contact contact = ContactsManager.INSTANCE.getContactByNumber(searchkey);
                    if (contact == null) {
                        contact = ContactsManager.INSTANCE.getContactByNumber(searchkey);
                    }
                    if (contact != null) {
                        name = contact.getName();
                        if (contact.isZangi()) {
                            zangiMatch = true;
                        }
                    } else {
                        name = getProfileDysplayName(searchkey);
                    }
                }
            }
            final String finalName = name;
            final boolean finalZangiMatch = zangiMatch;
            // The result is applied on the UI thread only if this thread is still the newest one,
            // so fast typing cannot show an older name or set foundContact from one.
            findContactNameTextView.post(() -> {
                if (searchThread != current) {
                    return;
                }
                findContactNameTextView.setText(finalName);
                foundContact = finalZangiMatch;
            });
        });

        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();

    }

    /**
     * Measures the text with a Paint at the field's current size and compares it with the measured
     * width minus one eighth; for example, a width of 800px leaves 700px. Sizes below 2px or above
     * the baseline stop the process.
     */
    private void setFontSizeByWidth(String number, boolean isIncrease) {
        Paint textViewPaint = new Paint();
        Rect rect = new Rect();
        textViewPaint.setTextAlign(Paint.Align.CENTER);
        textViewPaint.setTextSize(mEtNumber.getTextSize());
        textViewPaint.getTextBounds(number, 0, number.length(), rect);
        int bbWidth = Math.abs(rect.left + rect.right);

        int textViewWidth = mEtNumber.getMeasuredWidth() -  mEtNumber.getMeasuredWidth() / 8;

        if(textViewWidth < 0) {
            return;
        }
        float textSize = mEtNumber.getTextSize();
        if (textSize < 2 || textSize > this.textSize) {
            return;
        }
        // When the text grew, the size drops 2px per recursive call until the text fits or the
        // size reaches 2px.
        if (isIncrease) {
            if (bbWidth > textViewWidth && textSize > 2) {
                mEtNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);
                setFontSizeByWidth(number, true);
            }
        } else {
            // When the text shrank, the size rises 2px per call while it is below the baseline and
            // the text still fits.
            if (mEtNumber.getTextSize() < this.textSize && bbWidth < textViewWidth) {
                mEtNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 2);
                setFontSizeByWidth(number, false);
            }
        }
    }
}
