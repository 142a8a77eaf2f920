/*
 * Shows one conversation's media messages in a swipeable full-screen pager. The toolbar shows each
 * message's sender and date, and a bottom bar offers delete, save and forward for the current
 * page. onCreate loads the conversation's file messages, optionally reverses them, and appends the
 * messages listed in each file's id list. It then opens the pager at the requested message and
 * wires the adapter, bottom bar, image loader, broadcast receivers and NotificationCenter
 * observers. Scrolling, download notifications and save or delete actions all call chechFileState
 * to redraw the bottom bar for the current message. Deleted message ids collect in deletedMsgIds
 * and go back to the caller as the activity result in onBackPressed.
 */
package com.zalrebex.project.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.Giphy;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.mediabrowser.adapter.ApplicationGalleryBrowserAdapter;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ForwardMessageFragment;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.AlertObject;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.FastDataTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

/**
 * Acts as the bottom bar's delegate, the toolbar share icon's click listener, and the adapter's
 * callback for showing or hiding the share and forward icons.
 */
public class ApplicationGalleryBrowser extends AppModeNotifierActivity implements BottomBar.BottomBarDelegate, View.OnClickListener, ApplicationGalleryBrowserAdapter.ShareForwardIconsDelegate {
    private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
    public static final String BUNDLE_MSG_JID = "message_jid";
    public static final String BUNDLE_MSG_ID = "message_id";
    /**
     * Intent extra key; when true, the loaded file list is reversed before the thread messages are
     * appended.
     */
    public static final String isReverse_Order_Sort_Flag = "reverse_order";
    /**
     * Points to the live screen from onCreate until onDestroy clears it.
     */
    public static ApplicationGalleryBrowser sInstance;
    public static boolean isReverseOrderSort;
    private String jid;
    private List<ZangiMessage> zangiFiles;
    private ApplicationGalleryBrowserAdapter adapter;
    private BottomBar bottomBar;
    /**
     * The message whose deletion is pending; updateAfterMessageDelete reads this field rather than
     * a parameter, so it must be set before any delete path runs.
     */
    private ZangiMessage messageForDelete = null;
    /**
     * Ids removed while browsing, each added at most once on the non-gif path; onBackPressed
     * returns them to the caller under the "result" extra.
     */
    private List<String> deletedMsgIds = new ArrayList<>();
    private ViewPager viewPager;
    private boolean isDownloaded = true;
    private Menu menu;
    private ImageView imgShare;
    /**
     * Replaces a shown message with its updated copy from storage when a replace broadcast names
     * it.
     */
    private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Picks the extra key: "msgId" when present, otherwise "msgId2", whose value is read
            // on the next line.
            String msgId = intent.getStringExtra("msgId") == null ? "msgId2" : "msgId";
            msgId = intent.getStringExtra(msgId);
            Log.i(TAG, "update received");
            if (msgId != null) {
                ZangiMessage m = getStorageService().getMessageById(msgId);
                String rel = m.getRel();
                for (ZangiMessage mm : zangiFiles) {
                    // Matches an entry that is either the updated message itself or the one it
                    // relates to through getRel. set() keeps the list size, so the for-each loop
                    // is not disturbed.
                    if (mm.getMsgId().equals(rel) || mm.getMsgId().equals(m.getMsgId())) {
                        int ix = zangiFiles.indexOf(mm);
                        zangiFiles.set(ix, m);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    /**
     * Transfer-id broadcasts take the same path as the CREATE_TRANSFER_ID notification.
     */
    private BroadcastReceiver trasferIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            createTransferId(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_application_gallery_browser);

        sInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadowView = findViewById(R.id.toolbar_shadow);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }

        // Observers are added before the adapter exists; their callbacks read adapter and
        // viewPager, so they only work once onCreate has finished.
        registerNotificationCenter();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
        String msgId = getIntent().getStringExtra(BUNDLE_MSG_ID);
        // Only the conversation's file messages for this jid; the adapter and the delete logic all
        // work on this one list.
        zangiFiles = Engine.getInstance().getStorageService().getConversationFiles(jid, false);

        isReverseOrderSort = getIntent().getBooleanExtra(isReverse_Order_Sort_Flag, false);

        if (isReverseOrderSort) {
            Collections.reverse(zangiFiles);
        }

        // For each file message with a non-empty id list, loads every listed message by database
        // id and skips ids with no stored row. Example: three files where the second lists two ids
        // and only one exists give a final list of four. They are appended after any reversal, so
        // they always sit at the end.
        List<ZangiMessage> threadMessages = new ArrayList<>();
        if (zangiFiles != null) {
            for (int i = 0; i < zangiFiles.size(); i++) {
                if (zangiFiles.get(i).getMessagesIdsList() != null && !zangiFiles.get(i).getMessagesIdsList().isEmpty()) {
                    for (int j = 0; j < zangiFiles.get(i).getMessagesIdsList().size(); j++) {
                        ZangiMessage message = Engine.getInstance().getStorageService().getMessageByDbID(zangiFiles.get(i).getMessagesIdsList().get(j));
                        if (message != null) {
                            threadMessages.add(message);
                        }
                    }
                }
            }
        }
        if (!threadMessages.isEmpty()) {
            zangiFiles.addAll(threadMessages);
        }

        // Falls back to the first page when no message has the requested id, including when no id
        // was passed.
        int pos = 0;
        for (int i = 0; i < zangiFiles.size(); i++) {
            ZangiMessage zangiMessage = zangiFiles.get(i);
            if (zangiMessage.getMsgId().equals(msgId)) {
                pos = i;
                break;
            }
        }

        viewPager = (ViewPager)findViewById(R.id.pager);

        // The bottom bar must exist before the adapter, which receives it in its constructor.
        createBottomToolBar();
        adapter = new ApplicationGalleryBrowserAdapter(this, zangiFiles, viewPager, getSupportActionBar(), bottomBar);
        viewPager.setAdapter(adapter);
        adapter.delegate = this;
        // The pager has not been moved to pos yet, so this reads the item at the pager's initial
        // index; the scroll listener redraws the toolbar once the pager moves.
        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        setContactInfoInToolbar(currentMessage);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setDrawingCacheEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
                setContactInfoInToolbar(currentMessage);
                chechFileState(currentMessage);
                adapter.onPageSelected(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Jumps to the requested message only after the adapter and listeners are in place.
        viewPager.setCurrentItem(pos);
        ImageLoader imageLoader = new ImageLoader(this.getBaseContext(), false, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap bmp = null;
                try {
                    ZangiMessage message = (ZangiMessage) data;
                    String path = "";
                    switch (message.getMessageType()) {
                        case thumb_video:
                        case thumb_image: {
                            Log.i(TAG, "is thumb");
                            path = message.getThumbPath();
                        }
                        break;
                        case image:
                        case video: {
                            Log.i(TAG, "is file");
                            if (!message.isInSendingProcess()) {
                                path = message.getFilePath();
                                File f = new File(path);
                                if (!f.exists())
                                    path = message.getThumbPath();
                            } else {
                                path = message.getThumbPath();
                            }
                        }
                        break;
                    }

                    Log.i("====p ", "path: " + path);
                    bmp = ZangiFileUtils.scaleImage(path, 0);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return bmp;
            }
        };
        // imgShare was looked up by setContactInfoInToolbar during the call above.
        imgShare.setOnClickListener(this);
        adapter.setImageLoader(imageLoader);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.messenger.XMPP_MESSAGES_REPLACE");
        // Both receivers are unregistered in onDestroy, which pairs with this registration.
        registerReceiver(updateImageReceiver, filter);
        registerReceiver(trasferIdReceiver, new IntentFilter("com.example.messenger.TRANSFER_ID_CREATED_RECEIVER"));
        chechFileState(currentMessage);
    }

    /**
     * Redraws the bottom bar for one message in one of three states. In the first, a download
     * failed for low data usage or is in progress: only the delete icon shows. In the second, a
     * stored gif record exists or the message is neither a gif nor an unsaved file: delete plus a
     * dimmed "saved" title. Otherwise a white "save" title shows, and the delete icon is hidden
     * for a valid gif. Example: a valid image in the hidden incoming folder with no gif record
     * takes the third branch.
     */
    private void chechFileState(final ZangiMessage message) {
        if (message == null) return;
        // The gif record is looked up by the message's remote path; a non-null result counts as
        // already saved.
        Giphy g = Engine.getInstance().getStorageService().getGifById(message.getFileRemotePath());
        // isDownloaded is one flag for the whole screen. The in-progress observer clears it only
        // for the message on the current page; any finished download sets it again.
        if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage || !isDownloaded) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
        } else if (g != null || !(message.isGif() || isFileNotSaved(message))) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.setTitle(getResources().getString(R.string.saved));
            bottomBar.showLeftItem();
            bottomBar.showTitle();
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));

        } else {
            bottomBar.setTitle(getResources().getString(R.string.save));
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
            bottomBar.showTitle();
            if (message.isValidGif()) {
                bottomBar.hideLeftItem();
            } else {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.showLeftItem();
            }
        }
    }

    /**
     * Builds the bottom bar in code, 48dp high and pinned to the bottom of the main layout. The
     * forward icon sits on the right, and clicks route back to this activity.
     */
    private void createBottomToolBar() {
        bottomBar = new BottomBar(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(48));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(params);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gallery_main_layout);
        layout.addView(bottomBar);
    }

    /**
     * True only when the message has failed or holds a valid file, and its local path lies inside
     * the hidden incoming folder; a null path counts as saved.
     */
    private boolean isFileNotSaved(ZangiMessage message) {
        return (message.isMessageTransferStatusFaild() || message.isValidFile()) && (message.getFilePath() != null && message.getFilePath().contains(PathManager.INSTANCE.getINCOMING_DIR_HIDDEN()));
    }

    @Override
    protected void onDestroy() {
        // Cleared first so nothing reaches this instance through the static field while it is
        // being torn down.
        sInstance = null;
        super.onDestroy();
        NotificationCenter.INSTANCE.removeObserver(this);
        unregisterReceiver(updateImageReceiver);
        unregisterReceiver(trasferIdReceiver);
    }

    /**
     * Registers four observers keyed to this activity, all removed together in onDestroy.
     */
    private void registerNotificationCenter() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, obj -> {
            boolean flag = ((Intent)obj).getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false);
            // Acts only when the broadcast reports a deletion and a delete was started here, since
            // updateAfterMessageDelete needs messageForDelete.
            if (flag && messageForDelete != null) {
                updateAfterMessageDelete();
            }
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CREATE_TRANSFER_ID, obj -> {
            createTransferId((Intent) obj);
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOADED_INPROGRESS, obj -> {
            if (obj != null) {
                ZangiMessage message = (ZangiMessage) obj;
                // Progress for messages on other pages is ignored, so isDownloaded is cleared only
                // for the visible one.
                if (message.getMsgId().equals(adapter.getCurrentItem(viewPager.getCurrentItem()).getMsgId())) {
                    isDownloaded = false;
                    chechFileState(message);
                }
            }
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOAD_COMPLETE, obj -> {
            if (obj != null) {
                ZangiMessage message = (ZangiMessage) obj;
                // Any finished download resets the flag, but the bar is redrawn only when it
                // finished for the visible message.
                isDownloaded = true;
                if (message.getMsgId().equals(adapter.getCurrentItem(viewPager.getCurrentItem()).getMsgId())) {
                    chechFileState(message);
                }
            }
            return Unit.INSTANCE;
        });
    }

    @SuppressLint("ResourceAsColor")
    private void setContactInfoInToolbar(ZangiMessage zangiMessage) {
        if (zangiMessage == null) {
            return;
        }
        TextView contactNameMsg = (TextView) findViewById(R.id.tv_name_toolbar);
        TextView dateMsg = (TextView) findViewById(R.id.tv_date_toolbar);
        // Also caches the share icon, which onCreate and setIconsVisibility use later.
        imgShare = (ImageView) findViewById(R.id.img_share);
        String jid = zangiMessage.getFrom();
        ContactNumber number = ZangiEngine.getInstance().getStorageService().getContactNumber(jid, null);
        Contact contact = null;
        String displayName = null;
        if (number != null) {
            contact = number.getFirstContact();
        }
        if (contact == null) {
            Profile user = ZangiProfileServiceImpl.getInstance().getUserProfile(jid);
            if (user == null) {
                displayName = "+" + jid;
            } else {
                displayName = user.getDisplayName();
                if (displayName.isEmpty()) {
                    displayName = "+" + jid;
                }
                displayName = displayName.trim();
            }
        } else {
            displayName = contact.getName();
        }
        Long timestamp = zangiMessage.getTime();
        // Date pattern chosen by the current language, applied to the message's millisecond
        // timestamp.
        String dateformat = FastDataTimeUtils.INSTANCE.getFormatByLang();
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
        Date resultdate = new Date(timestamp);
        dateMsg.setText(sdf.format(resultdate));
        contactNameMsg.setText(displayName);
    }

    /**
     * Passes a new transfer id to the adapter for the given message; a missing or zero id (the
     * default) is dropped.
     */
    private void createTransferId(Intent intent) {
        String mid = intent.getStringExtra("msgId");
        int trId = intent.getIntExtra("trId", 0);
        if (trId > 0) {
            adapter.transferIdCreated(mid, trId);
        }
    }

    /**
     * Offers the "delete everywhere" choice only when the message was sent by the registered user,
     * canDeleteEverywhere is true and the current conversation is not personal. Otherwise it
     * deletes locally at once, updating the pager before the conversation screen removes the
     * message.
     */
    public void deleteSelectedMessage(ZangiMessage message) {
        String userId = ZangiEngineUtils.getCurrentRegisteredUserId();
        if (message.getFrom() != null
                && message.getFrom().equals(userId)
                && canDeleteEverywhere(message)
                && !(ConversationManager.INSTANCE.getCurrentConversation().isPersonal())) {

            showSuggestionDeleteMessage(message);

        } else {
            updateAfterMessageDelete();
            deleteMessage(message);
        }
    }

    private void showSuggestionDeleteMessage(final ZangiMessage message) {
        AlertDialogUtils.showDialogList(this, new Object(), AlertObject.FOR_WHICH_DIALOG_ENUM.DELETE_MESSAGE, new AlertObject.DialogListItemClickDelegate() {
            @Override
            public void dialogItemClick(String _itemStr) {

                // Items are matched by their displayed text, so the labels must match these string
                // resources.
                if (getApplicationContext().getString(R.string.delete_for_me).equals(_itemStr)) {
                    updateAfterMessageDelete();
                    deleteMessage(message);
                    AlertDialogUtils.dismissCurrentDialog();
                } else if (getApplicationContext().getString(R.string.delete_message_everywhere).equals(_itemStr)) {
                    AlertDialogUtils.dismissCurrentDialog();
                    deleteEverywhere(message);
                }

            }

            @Override
            public void dialogItemClick(int _itemIdentifier) {

            }

            @Override
            public void choosedSelections(List<String> _strList) {

            }
        });
    }

    private boolean canDeleteEverywhere(ZangiMessage message) {
        // Decided entirely by DateTimeUtils.isPast2Days on the message time.
        return DateTimeUtils.isPast2Days(message.getTime());
    }

    /**
     * Records the pending message's id once, drops its page holder and image path from the
     * adapter, then either redraws the pager or leaves the screen when no holder is left.
     * onBackPressed then flags it as the last message.
     */
    private void updateAfterMessageDelete() {
        if (!deletedMsgIds.contains(messageForDelete.getMsgId())) {
            deletedMsgIds.add(messageForDelete.getMsgId());
        }
        adapter.getHolderMap().remove(messageForDelete.getMsgId());
        adapter.getImagePaths().remove(messageForDelete);
        if (adapter.getHolderMap().size() == 0) {
            onBackPressed();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation. Cancel does nothing; Delete updates the pager and sends a one-message
     * deletion through the messaging service.
     */
    private void deleteEverywhere(final ZangiMessage message) {
        AlertDialog.Builder dialog = AlertDialogUtils.getAlertDialog(this);
        dialog.setTitle(getApplicationContext().getResources().getString(R.string.delete_message_everywhere));
        dialog.setMessage(getApplicationContext().getResources().getString(R.string.delete_every_where_message));
        dialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        dialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateAfterMessageDelete();
                ArrayList<ZangiMessage> zangiMessages = new ArrayList<>();
                zangiMessages.add(message);
                Engine.getInstance().getMessagingService().sendDeletedMessages(zangiMessages);
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        // The width comes from AlertDialogUtils and the height is WRAP_CONTENT (-2); registering
        // the dialog lets AlertDialogUtils dismiss it later.
        alertDialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), -2);
        AlertDialogUtils.setCurrentDialog(alertDialog);
    }

    /**
     * Local deletion is handed to the conversation screen held by a weak reference; if that screen
     * is gone, nothing is removed from here.
     */
    private void deleteMessage(ZangiMessage message) {
        if (ConversationManager.INSTANCE.getConversationScreenRef() != null && ConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
            ConversationView screen = ConversationManager.INSTANCE.getConversationScreenRef().get();
            screen.deleteMessage(message);
        }
    }

    /**
     * Opens the forward picker with the message and the title resource id as intent extras.
     */
    public void forwardMessageFromPhotoBrowser(ZangiMessage zangiMessage) {
        Intent intent = new Intent();
        intent.putExtra(Constants.FORWARD_MESSAGE_OBJECT, zangiMessage);
        intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        getScreenService().showFragment(ForwardMessageFragment.class, intent, null, false);
    }

    public void shareFromPhotoBrowser(ZangiMessage zangiMessage) {
        File f = new File(zangiMessage.getFilePath());
        if (f.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (zangiMessage.getMessageType() == MessageType.video) {
                shareIntent.setType("video/*");
            } else if (zangiMessage.getMessageType() == MessageType.image) {
                if (zangiMessage.isGif()) {
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra("id", zangiMessage.getExtra());
                } else {
                    shareIntent.setType("image/*");
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri uri = FileProvider.getUriForFile(this.getBaseContext(), "com.example.messenger.provider", f);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } catch (Exception ignored) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                }
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            }
            startActivity(Intent.createChooser(shareIntent, "Share images to.."));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.forward_button) {
            forwardMessageFromPhotoBrowser(adapter.getCurrentItem(viewPager.getCurrentItem()));
        } else if (id == R.id.share_dutton) {
            shareFromPhotoBrowser(adapter.getCurrentItem(viewPager.getCurrentItem()));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // deletedMsgIds is always created as an ArrayList, so the cast holds.
        result.putExtra("result", (ArrayList<String>) deletedMsgIds);
        // An empty holder map means every shown message was deleted, which the caller reads as
        // IS_LAST_MESSAGE.
        if (adapter.getHolderMap().size() == 0) {
            result.putExtra("IS_LAST_MESSAGE", true);
        }
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    /**
     * Delete action. Without a current Giphy result it does nothing, even for non-gif messages.
     * Gifs are deleted through the messaging service and the bar is redrawn. Other messages are
     * deleted only while the conversation activity exists.
     */
    @Override
    public void onLeftItemClick() {
        GiphyResult giphyResult = adapter.getCurrentGiphyResult();
        if (giphyResult == null) return;
        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        // A gif's id is recorded here; other messages record theirs once actually deleted.
        if (currentMessage.isGif()) {
            deletedMsgIds.add(currentMessage.getMsgId());
            Log.w("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            Engine.getInstance().getMessagingService().deleteGif(giphyResult);
            chechFileState(currentMessage);
        } else if (ConversationManager.INSTANCE.getActivity() != null) {
            // Set before deleteSelectedMessage, because every delete path reads messageForDelete
            // through updateAfterMessageDelete.
            messageForDelete = currentMessage;
            deleteSelectedMessage(currentMessage);
            // Tells the conversation screen to refresh after this screen deletes from it.
            ConversationManager.INSTANCE.setNeedUpdate(true);
        }
    }

    @Override
    public void onRightItemClick() {
        Log.w("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        forwardMessageFromPhotoBrowser(adapter.getCurrentItem(viewPager.getCurrentItem()));
    }

    /**
     * Save action: gifs go through the messaging service when a Giphy result exists, other files
     * are saved by ZangiFileUtils. The bar is then redrawn so the title can switch to "saved".
     */
    @Override
    public void onTitleClick() {
        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        if (currentMessage.isGif()) {
            GiphyResult giphyResult = adapter.getCurrentGiphyResult();
            if (giphyResult == null) return;
            Engine.getInstance().getMessagingService().saveGif(giphyResult);
        } else {
            ZangiFileUtils.saveFile(currentMessage);
        }
        chechFileState(currentMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        this.menu = menu;
        if (imgShare != null && imgShare.getVisibility() == View.GONE) {
            menu.setGroupVisible(R.id.main_menu_group, false);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        shareFromPhotoBrowser(adapter.getCurrentItem(viewPager.getCurrentItem()));
    }

    @Override
    public void setIconsVisibility(boolean isVisible) {
        if (bottomBar != null) {
            if (!isVisible) {
                bottomBar.setRightImageResource(0);
            } else {
                bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
            }
        }
        if (imgShare != null) {
            if (!isVisible) {
                imgShare.setVisibility(View.GONE);
            } else {
                imgShare.setVisibility(View.VISIBLE);
            }
        }
        if (menu != null) {
            menu.setGroupVisible(R.id.main_menu_group, isVisible);
        }
    }
}
