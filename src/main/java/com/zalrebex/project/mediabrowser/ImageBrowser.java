/*
 * Shows a conversation's media messages full-screen in a swipeable pager and lets the user save,
 * delete, forward or share the visible item. onCreateView loads the conversation's file messages
 * from storage, appends the messages listed in their grouped id lists, opens on the page whose id
 * matches msgId, and wires together the pager adapter, an image loader and a code-built bottom
 * bar. Every pager scroll refreshes the toolbar's sender and date and the bottom bar's state
 * through chechFileState. onResume registers a broadcast receiver and NotificationCenter observers
 * that patch the list or the adapter as transfers progress, complete, fail or delete items, and
 * onPause removes them again. The open and close animations work through the ViewAnimationCallback
 * methods, which expose the root view, the alpha values and the pager's visibility.
 */
package com.zalrebex.project.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import at.wirecube.additiveanimation.additive_animator.AdditiveAnimator;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.FileWorker.FileTransferGalleryHelper;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.Giphy;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.mediabrowser.adapter.ApplicationGalleryBrowserAdapter;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ForwardMessageFragment;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.FastDataTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

/**
 * Acts as the delegate for the bottom bar (left = delete, right = forward, title = save), for the
 * animation helpers, and for the adapter's show or hide of the share and forward icons.
 */
public class ImageBrowser extends Fragment implements BottomBar.BottomBarDelegate, ViewAnimationCallback, View.OnClickListener, View.OnKeyListener, ApplicationGalleryBrowserAdapter.ShareForwardIconsDelegate {
    public static final String BUNDLE_MSG_ID = "message_id";
    public static final String BUNDLE_MSG_JID = "message_jid";

    public static final String TAG = ImageBrowser.class.getCanonicalName();
    public static final String isReverse_Order_Sort_Flag = "reverse_order";

    /**
     * Backing list for the pager: the conversation's file messages followed by their grouped
     * messages. The update receiver replaces entries in place by index.
     */
    private List<ZangiMessage> zangiFiles;
    /**
     * Id of the message to open on. With no match in the list, the pager stays on page 0.
     */
    private String msgId = "";
    private String jid;
    private ApplicationGalleryBrowserAdapter adapter;
    private BrowserCloseListener delegate;
    /**
     * Remembered only when a delete is routed through the conversation view, so the
     * INVITE_IMAGE_BROWSER_TO_DELETE_ITEM observer knows which item to drop.
     */
    private ZangiMessage messageForDelete = null;
    /**
     * Collects the ids of items the user asked to delete with the left button.
     */
    private List<String> deletedMsgIds = new ArrayList<>();
    /**
     * Holds what stopMediaPlayer returned in onPause, so onResume restarts playback only if it was
     * running.
     */
    private boolean isPlaying = false;
    /**
     * Goes false while the visible item is downloading, which forces the bottom bar into its
     * delete-only state in chechFileState.
     */
    private boolean isDownloaded = true;

    private RelativeLayout mainLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private BottomBar bottomBar;
    public ViewPager viewPager;
    /**
     * Set in onCreateView and cleared in onPause, so it is non-null only between those two calls.
     */
    public static ImageBrowser sInstance;
    public static boolean isReverseOrderSort = false;

    private ActionBar actionBar;
    private ImageView imgShare;
    private View rootView;
    private RoundImageView animateImage;

    /**
     * delegate, msgId and jid go into plain fields, so they must be set before onCreateView reads
     * jid and msgId.
     */
    public static ImageBrowser getImageBrowser(BrowserCloseListener delegate, String msgId, String jid) {
        ImageBrowser imageBrowser = new ImageBrowser();
        imageBrowser.delegate = delegate;
        imageBrowser.setMsgId(msgId);
        imageBrowser.setJid(jid);
        return imageBrowser;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Reacts to message-replace broadcasts. It takes the id from "msgId", or from "msgId2" when
     * the first is absent, and reloads that message. Any list entry whose id matches the reloaded
     * message's own id or its rel id is swapped for it. For example, a replacement carrying rel
     * "A" takes the place of entry "A". set does not change the list's size, so the for-each loop
     * keeps iterating.
     */
    private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageId = null;
            if (intent.getStringExtra("msgId") == null) {
                messageId = intent.getStringExtra("msgId2");
            } else {
                messageId = intent.getStringExtra("msgId");
            }
            Log.i(TAG, "update received");
            if (messageId != null) {
                ZangiMessage message = Engine.getInstance().getStorageService().getMessageById(messageId);
                String relatedMessageId = message.getRel();
                for (ZangiMessage messageTmp : zangiFiles) {
                    if (messageTmp.getMsgId().equals(relatedMessageId) || messageTmp.getMsgId().equals(message.getMsgId())) {
                        zangiFiles.set(zangiFiles.indexOf(messageTmp), message);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_application_gallery_browser, container, false);
        setHasOptionsMenu(true);
        sInstance = ImageBrowser.this;
        View view = null;
        // The shadow view is looked up only on API 21 and above; below that, view stays null and
        // nothing is hidden.
        if (Build.VERSION.SDK_INT >= 21) {
            view = rootView.findViewById(R.id.toolbar_shadow);
        }
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.layout_top);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The fragment's toolbar becomes the activity's action bar, with an up arrow and no
            // title, because the name and date live in custom toolbar views.
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");
            }
        }
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.gallery_main_layout);

        // The second argument is passed as false.
        zangiFiles = Engine.getInstance().getStorageService().getConversationFiles(jid,false);
        // Messages grouped under a file message are appended to the browsable list
        List<ZangiMessage> messages = new ArrayList<>();
        // Each entry in getMessagesIdsList is a database id resolved through getMessageByDbID, and
        // ids that resolve to null are skipped. The grouped messages are collected first and
        // appended after all original entries, so they come last in the list.
        if (zangiFiles != null) {
            for (int i = 0; i < zangiFiles.size(); i++) {
                if (zangiFiles.get(i).getMessagesIdsList() != null && !zangiFiles.get(i).getMessagesIdsList().isEmpty()) {
                    for (int j = 0; j < zangiFiles.get(i).getMessagesIdsList().size(); j++) {
                        ZangiMessage message = Engine.getInstance().getStorageService().getMessageByDbID(zangiFiles.get(i).getMessagesIdsList().get(j));
                        if (message != null) {
                            messages.add(message);
                        }
                    }
                }
            }
        }
        if (!messages.isEmpty()) {
            zangiFiles.addAll(messages);
        }

        // Takes the first index whose msgId equals the requested one. For example, with ids [a, b,
        // c] and msgId "b", the pager opens at 1.
        int currentItem = 0;
        if (zangiFiles != null) {
            for (int i = 0; i < zangiFiles.size(); i++) {
                if (zangiFiles.get(i).getMsgId().equals(msgId)) {
                    currentItem = i;
                    break;
                }
            }
        }
        animateImage = (RoundImageView) rootView.findViewById(R.id.animate_image);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Must run after mainLayout is found, because the bar is added to it, and before the
        // adapter is built, because the adapter receives bottomBar.
        createBottomToolBar(rootView);
        adapter = new ApplicationGalleryBrowserAdapter((AppCompatActivity) getActivity(), zangiFiles, viewPager, ((AppCompatActivity) getActivity()).getSupportActionBar(), bottomBar);
        adapter.delegate = ImageBrowser.this;
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Read before setCurrentItem below, so it is the item at the pager's initial position. The
        // scroll listener updates the toolbar once the pager moves.
        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        setContactInfoInToolbar(rootView, currentMessage);

        // A plain ViewPager raises limits below 1 to its default of 1, so neighbouring pages are
        // still kept.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setDrawingCacheEnabled(false);

        // onPageScrolled fires on every scroll frame, so the toolbar and bottom bar follow the
        // page settling under the finger. The adapter gets the scroll position, while the toolbar
        // uses getCurrentItem.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ZangiMessage message = adapter.getCurrentItem(viewPager.getCurrentItem());
                setContactInfoInToolbar(rootView, message);
                chechFileState(message);
                adapter.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        viewPager.setCurrentItem(currentItem);
        // Picks the bitmap source per type. Thumb types always use the thumb path. Image and video
        // use the full file unless the message is still sending or the file no longer exists on
        // disk, in which case they use the thumb. Other types keep the initial path. Any exception
        // is logged and null is returned.
        ImageLoader imageLoader = new ImageLoader(getActivity(), false, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap scaleImage = null;
                try {
                    String path = "";
                    ZangiMessage message = (ZangiMessage) data;
                    switch (message.getMessageType()) {
                        case thumb_image:
                        case thumb_video:
                            Log.i(TAG, "is thumb");
                            path = message.getThumbPath();
                            break;
                        case image:
                        case video:
                            Log.i(TAG, "is file");
                            if (!message.isInSendingProcess()) {
                                path = message.getFilePath();
                                if (!new File(path).exists()) {
                                    path = message.getThumbPath();
                                }
                            } else {
                                path = message.getThumbPath();
                            }
                            break;
                    }
                    Log.i("====p ", "path: " + path);
                    scaleImage = ZangiFileUtils.scaleImage(path, 0);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return scaleImage;
            }
        };
        // imgShare is assigned inside setContactInfoInToolbar, which already ran above, so the
        // click listener can be attached here.
        if (imgShare != null) {
            imgShare.setOnClickListener(this);
        }
        adapter.setImageLoader(imageLoader);
        // Sets the bottom bar for the first item; after this, scrolls and notifications keep it
        // current.
        chechFileState(currentMessage);

        return rootView;
    }

    private void createBottomToolBar(View rootView) {
        // Built in code: full width, 48dp tall, and pinned to the bottom of mainLayout above the
        // pager.
        bottomBar = new BottomBar(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = ProjectUtils.dpToPx(48);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(layoutParams);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(ImageBrowser.this);
        mainLayout.addView(bottomBar);
    }

    @Override
    public void onLeftItemClick() {
        // Goes on only when the adapter reports a current GiphyResult.
        final GiphyResult giphyResult = adapter.getCurrentGiphyResult();
        if (giphyResult == null) return;

        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        deletedMsgIds.add(currentMessage.getMsgId());
        // GIFs are deleted directly and the bar refreshed. Other media are deleted through the
        // open conversation screen, whose confirmation comes back through the
        // INVITE_IMAGE_BROWSER_TO_DELETE_ITEM observer that uses messageForDelete. Without a
        // conversation activity, nothing is deleted.
        if (currentMessage.isGif()) {
            Log.w("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            Engine.getInstance().getMessagingService().deleteGif(giphyResult);
            chechFileState(currentMessage);
        } else {
            if (ConversationManager.INSTANCE.getActivity() != null) {
                messageForDelete = currentMessage;
                ConversationView convView = ConversationManager.INSTANCE.getConversationScreenRef().get();
                convView.deleteSelectedMessage(currentMessage, true);
                ConversationManager.INSTANCE.setNeedUpdate(true);
            }
        }
    }

    @Override
    public void onRightItemClick() {
        Log.w("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        forwardMessageFromPhotoBrowser(adapter.getCurrentItem(viewPager.getCurrentItem()));
    }

    @Override
    public void onTitleClick() {
        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        if (currentMessage.isGif()) {
            final GiphyResult giphyResult = adapter.getCurrentGiphyResult();
            if (giphyResult == null) {
                return;
            }
            Engine.getInstance().getMessagingService().saveGif(giphyResult);
        } else {
            ZangiFileUtils.saveFile(currentMessage);
            String filePath = currentMessage.getFilePath();
            if (filePath != null && new File(filePath).exists()) {
                if (currentMessage.isVideoMessage()) {
                    FileTransferGalleryHelper.INSTANCE.saveVideoToGalleryIfNeeded(true, currentMessage, filePath);
                } else {
                    FileTransferGalleryHelper.INSTANCE.saveImageToGalleryIfNeeded(true, currentMessage, filePath);
                }
            }
        }
        chechFileState(currentMessage);
    }

    /**
     * Chooses one of three bottom-bar states. First, a transfer that failed for low data usage, or
     * a running download, shows delete only, with no title. Second, an unsaved GIF, or a file
     * still in the hidden incoming folder, shows a white "Save" title, with delete hidden for
     * valid GIFs. Any other case shows a dimmed "Saved" title plus delete. For example, a fully
     * received image still in the hidden folder gets "Save" and delete.
     */
    private void chechFileState(ZangiMessage message) {
        if (message == null) return;
        if (!isAdded()) {
            return;
        }
        // Falls back to the application context when the fragment has none.
        Context context = getContext() != null ? getContext() : MainApplication.Companion.getMainContext();

        // A stored GIF record for the remote path means it is already saved, which drops through
        // to the "Saved" state.
        Giphy gif = Engine.getInstance().getStorageService().getGifById(message.getFileRemotePath());
        if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage || !isDownloaded) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
            return;
        } else if (gif == null && (message.isGif() || isFileNotSaved(message))) {
            bottomBar.setTitle(context.getResources().getString(R.string.save));
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
            bottomBar.showTitle();
            if (message.isValidGif()) {
                bottomBar.hideLeftItem();
            } else {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.showLeftItem();
            }
        } else {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.setTitle(context.getResources().getString(R.string.saved));
            bottomBar.showLeftItem();
            bottomBar.showTitle();
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
        }
    }

    public void shareFromPhotoBrowser(ZangiMessage message) {
        File file = new File(message.getFilePath());
        if (file.exists()) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            if (message.getMessageType() == MessageType.video) {
                intent.setType("video/*");
            } else if (message.getMessageType() == MessageType.image) {
                if (message.isGif()) {
                    intent.setType("image/gif");
                    intent.putExtra("id", message.getExtra());
                } else {
                    intent.setType("image/*");
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.example.messenger.provider", file));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e){
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
            } else{
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            startActivity(Intent.createChooser(intent, "Share images to.."));
        }
    }

    /**
     * The right item is made unclickable so repeated taps cannot stack forward screens; onResume
     * makes it clickable again on return.
     */
    public void forwardMessageFromPhotoBrowser(ZangiMessage message) {
        bottomBar.getRightItem().setClickable(false);
        Intent intent = new Intent();
        intent.putExtra(Constants.FORWARD_MESSAGE_OBJECT, message);
        intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        Engine.getInstance().getScreenService().showFragment(ForwardMessageFragment.class, intent, null, false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        getActivity().getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        menu.findItem(R.id.share_dutton).setVisible(false);
        menu.findItem(R.id.forward_button).setVisible(false);
    }

    @SuppressLint("ResourceAsColor")
    private void setContactInfoInToolbar(View view, ZangiMessage message) {
        if (message == null) {
            return;
        }
        TextView tvName = (TextView) view.findViewById(R.id.tv_name_toolbar);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_date_toolbar);
        imgShare = (ImageView) view.findViewById(R.id.img_share);

        String number = message.getFrom();
        String time = "";
        Contact contact = ContactsManagerHelper.INSTANCE.getContactByKey(number);
        Long date = message.getTime();
        if (contact == null) {
            Profile profile = ZangiProfileServiceImpl.getInstance().getProfileFromMap(number);
            if (profile == null) {
                profile = ZangiProfileServiceImpl.getInstance().getUserProfile(number);
            }
            if (profile == null) {
                time = "+" + number;
            } else {
                time = profile.getDisplayName();
                if (time.isEmpty()) {
                    time = "+" + number;
                }
                time = time.trim();
            }
        } else {
            time = contact.getName();
        }
        // The date pattern depends on the app language.
        SimpleDateFormat sdf = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang());
        tvDate.setText(sdf.format(new Date(date)));
        tvName.setText(time);
    }

    @Override
    public void closeImageBrowserListener() {
        delegate.closeImageBrowser();
    }

    /*==========================handle back press====================================================*/
    @Override
    public void onBackPressed() {
        if (getActivity() != null) {
            if (delegate != null) {
                delegate.setInvisiblyConversationViewMenu(true);
            }
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        actionBar.hide();
        bottomBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.INVISIBLE);
        view.post(() -> new ImageAnimation(ImageBrowser.this, false, false, false).start());
        adapter.setAnimationTouchListener(new AnimationTouchListener(ImageBrowser.this));
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also removes observers here, for the case where the view is destroyed on a path that
        // skips onPause.
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public void setBottomAndAppBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
        if (actionBar != null) {
            if (visibility == View.GONE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    public void setViewAlpha(float alpha) {
        mainLayout.setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
        appBarLayout.setAlpha(alpha);
        bottomBar.setAlpha(alpha);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public Bitmap getCurrentBitmap() {
        ZangiMessage currentMessage = adapter.getCurrentItem(viewPager.getCurrentItem());
        if (currentMessage != null) {
            return currentMessage.getThumbnail(getContext());
        }
        return null;
    }

    @Override
    public float getViewAlpha() {
        return bottomBar.getAlpha();
    }

    @Override
    public void startViewAlphaAnimator(float startAlpha, float endAlpha, long duration) {
        int colorStart = Color.argb((int) (startAlpha * 255), 0, 0, 0);
        int colorEnd = Color.argb((int) (endAlpha * 255), 0, 0, 0);
        mainLayout.setBackgroundColor(colorStart);
        AdditiveAnimator.animate(mainLayout)
                .backgroundColor(colorEnd)
                .setDuration(duration)
                .start();
        appBarLayout.setAlpha(startAlpha);
        bottomBar.setAlpha(startAlpha);
        AdditiveAnimator.animate(appBarLayout, bottomBar)
                .alpha(endAlpha)
                .start();
    }

    @Override
    public AnimatorView getCurrentThumbView() {
        ZangiMessage message = adapter.getCurrentItem(viewPager.getCurrentItem());
        if (delegate != null && message != null) {
            if (message.getParentId() > 0) {
                return delegate.getCurrentThumbView(message.getParentId(), message.getId());
            } else {
                return delegate.getCurrentThumbView(message.getId(), message.getId());
            }
        }
        return null;
    }

    private void registerNotificationCenter() {
        // Called from each onResume. onPause removes every observer of this fragment, so
        // registrations do not pile up across resumes.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, o -> {
            Intent intent = (Intent) o;
            boolean isNeedUpdate = intent.getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false);
            // Acts only on deletions this browser started through the conversation view.
            if (isNeedUpdate && messageForDelete != null) {
                adapter.getHolderMap().remove(messageForDelete.getMsgId());
                adapter.getImagePaths().remove(messageForDelete);

                // Once the adapter has no holders left, the browser closes itself through back.
                if (adapter.getHolderMap().size() == 0) {
                    getActivity().onBackPressed();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            return Unit.INSTANCE;
        });

        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CREATE_TRANSFER_ID, o -> {
            Intent intent = (Intent) o;
            createTransferId(intent);
            return Unit.INSTANCE;
        });
        // Refreshes the bar only when the saved message is the very object currently shown
        // (reference comparison).
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.SAVE_FILE, o -> {
            if (o != null) {
                ZangiMessage message = (ZangiMessage) o;
                if (message == adapter.getCurrentItem(viewPager.getCurrentItem())) {
                    chechFileState(message);
                }
            }
            return Unit.INSTANCE;
        });
        // Removes the item from the adapter's holder map and path list, and closes the browser
        // when none remain.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DELETED, o -> {
                if (o != null) {
                    ZangiMessage message = (ZangiMessage) o;

                    adapter.getHolderMap().remove(message.getMsgId());
                    adapter.getImagePaths().remove(message);

                    if (adapter.getHolderMap().size() == 0) {
                        getActivity().onBackPressed();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            return Unit.INSTANCE;
        });
        // Upload progress for a message id, defaulting to 0 when absent.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_PROGRESS, o -> {
            Intent intent = (Intent) o;
            String msgId = intent.getStringExtra("msgId");
            long progress = intent.getLongExtra("progress", 0l);
            adapter.onProgressMedia(msgId, progress);
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_COMPLETED, o -> {
            String msgId = ((Intent) o).getStringExtra("msgId");
            adapter.onCompleteMedia(msgId);
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOADED_INPROGRESS, o -> {
            if (o != null) {
                ZangiMessage message = (ZangiMessage) o;
                if (message.getMsgId().equals(adapter.getCurrentItem(viewPager.getCurrentItem()).getMsgId())) {
                    // Only the visible item switches the bar into the downloading state. The flag
                    // stays false until a FILE_DOWNLOAD_COMPLETE arrives.
                    isDownloaded = false;
                    chechFileState(message);
                }
            }
            return Unit.INSTANCE;
        });
        // The flag resets on any completed download, but the bar is redrawn only for the visible
        // item.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOAD_COMPLETE, o -> {
            if (o != null) {
                ZangiMessage message = (ZangiMessage) o;
                isDownloaded = true;
                if (message.getMsgId().equals(adapter.getCurrentItem(viewPager.getCurrentItem()).getMsgId())) {
                    chechFileState(message);
                }
            }
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_FAILD, o -> {
            String msgID = ((Intent) o).getStringExtra("msgId");
            adapter.onFaildMedia(msgID);
            return Unit.INSTANCE;
        });
        // Compression progress goes through the same adapter callback as upload progress.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.MEDIA_FILE_COMPRESS, o -> {
            Intent intent = (Intent) o;
            String msgId = intent.getStringExtra("msgId");
            long progress = intent.getLongExtra("progress", 0l);
            adapter.onProgressMedia(msgId, progress);

            return Unit.INSTANCE;
        });
    }

    /**
     * A missing trId reads as 0, and any value that is not positive is ignored.
     */
    private void createTransferId(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        int trId = intent.getIntExtra("trId", 0);
        if (trId > 0) {
            adapter.transferIdCreated(msgId, trId);
        }
    }

    /**
     * True for a failed or valid file whose path lies in the hidden incoming folder, meaning it
     * has not yet been saved elsewhere.
     */
    private boolean isFileNotSaved(ZangiMessage message) {
        return (message.isMessageTransferStatusFaild() || message.isValidFile()) && message.getFilePath() != null && message.getFilePath().contains(PathManager.INSTANCE.getINCOMING_DIR_HIDDEN());
    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.messenger.XMPP_MESSAGES_REPLACE");
            getActivity().registerReceiver(updateImageReceiver, intentFilter);
            registerNotificationCenter();
        }
        if (delegate != null) {
            delegate.setInvisiblyConversationViewMenu(false);
        }
        if (isPlaying) {
            isPlaying = false;
            adapter.restartMediaPlayer();
        }
        // Clears focus in the conversation screen when a reference to it exists.
        if (ConversationManager.INSTANCE.getConversationScreenRef() != null) {
            ConversationView convView = ConversationManager.INSTANCE.getConversationScreenRef().get();
            convView.cleareFocuse();
        }
        bottomBar.getRightItem().setClickable(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        sInstance = null;
        getActivity().unregisterReceiver(updateImageReceiver);
        isPlaying = adapter.stopMediaPlayer();
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onPause();
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public void onClick(View view) { shareFromPhotoBrowser(adapter.getCurrentItem(viewPager.getCurrentItem()));}

    @Override
    public int getViewPagerVisibility() {
        return viewPager != null ? viewPager.getVisibility() : View.GONE;
    }

    @Override
    public void setViewPagerVisibility(int visibility) {
        if (viewPager != null) {
            viewPager.setVisibility(visibility);
        }
    }

    @Override
    public RoundImageView getAnimateImage() {
        return animateImage;
    }

    // Set while an open, close or return animation runs; the touch listener then consumes touches.
    private boolean animationStarted;

    @Override
    public boolean isAnimationStarted() {
        return animationStarted;
    }

    @Override
    public void setAnimationStarted(boolean animationStarted) {
        this.animationStarted = animationStarted;
    }

    /**
     * Implemented by the host screen to close the browser, locate a message's thumbnail view for
     * the animations, and toggle its conversation menu.
     */
    public interface BrowserCloseListener {

        void closeImageBrowser();

        AnimatorView getCurrentThumbView(Long parentId, Long messageId);

        void setInvisiblyConversationViewMenu(boolean visibility);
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
    }
}
