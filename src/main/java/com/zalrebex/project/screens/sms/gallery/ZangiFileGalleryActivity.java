/*
 * Hosts a media and file picker that swaps fragments inside one container and keeps a shared
 * selection of photos and videos for the current chat. onCreate reads a DestinationType extra,
 * maps it to a WorkType and passes it to show(), which either returns to a fragment already on
 * screen or builds and shows a new one. The fragments call back through the GalleryScreenManager
 * methods to add or remove items, and each change goes to the registered SelectionChangeListeners,
 * which refresh the counter and the Done button. The selection itself lives in the
 * GallerySelectedManager singleton, keyed by ConversationManager's current jid, so it can outlast
 * this activity. Sending, profile results and cancelling all end by finishing the activity.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.project.core.FileWorker.VideoTransferModel;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.screens.sms.gallery.enums.WorkType;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.screens.utils.ImageCache;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.ChatUtils;
import com.zalrebex.project.utils.ProgressDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ZangiFileGalleryActivity extends AppModeNotifierActivity implements GalleryScreenManager {

    public static final String TAG = "ZangiFileGalleryActivity";
    /**
     * Extra key whose value must be a serializable DestinationType; onCreate finishes at once when
     * it is missing.
     */
    public static final String DESTINATION_ENUM_KEY = "DESTINATION_ENUM_KEY";
    public static final String DESTINATION_NUMBER_KEY = "DESTINATION_NUMBER_KEY";
    public static final String IS_FOR_GROUP = "IS_FOR_GROUP";
    /**
     * Extra key holding the path of an already captured photo or video, read only for the two
     * ADD_DESCRIPTION_TO_* destinations.
     */
    public static final String TAKEN_MEDIA_PATH = "TAKEN_MEDIA_PATH";
    public static final String HAVE_SELECTED_LIST = "HAVE_SELECTED_LIST";

    private View mBottomSelectionView;
    private TextView mDoneTv, mCountTv;
    private TextView cancel_tv;
    private DestinationType mDestinationType;
    private String mDestinationNumber;
    /**
     * Receives every add and remove made through this activity; onCreate registers one entry that
     * refreshes the counter.
     */
    private List<SelectionChangeListener> selectionChangeListeners = new ArrayList<>();
    private boolean isFroGroup = false;
    /**
     * Stays false until the first fragment is shown, so that first fragment is never put on the
     * back stack and acts as the root screen.
     */
    private boolean mAddToStack = false;

    public static boolean imgAndVideoSelectedFlag = false;

    /**
     * Weak so the static reference does not keep a finished activity alive; each newly constructed
     * instance overwrites it.
     */
    private static WeakReference<AppCompatActivity> sInstance;

    public ZangiFileGalleryActivity() {
        sInstance = new WeakReference<>(this);
    }

    // List that matches entries by gallery id instead of equals()
    public static class PhotoEntryArrayList extends ArrayList<ImageVideoTransferModel> {
        @Override
        public int indexOf(Object _object) {
            ImageVideoTransferModel model = (ImageVideoTransferModel) _object;
            if (_object == null) {
                for (int i = 0; i < size(); i++)
                    if (get(i) == null)
                        return i;
            } else {
                for (int i = 0; i < size(); i++) {
                    ImageVideoTransferModel item = get(i);
                    if (model.getGalleryId() == item.getGalleryId())
                        return i;
                }
            }
            return -1;
        }

        @Override
        public boolean remove(Object object) {
            // Removes only the first element with a matching gallery id. remove(i) takes an int
            // and so calls the index-based overload, not this method again.
            ImageVideoTransferModel photoEntry = (ImageVideoTransferModel) object;
            if (object == null) {
                for (int i = 0; i < size(); i++) {
                    if (get(i) == null) {
                        remove(i);
                        return true;
                    }
                }
            } else {
                for (int i = 0; i < size(); i++) {
                    if (photoEntry.getGalleryId() == this.get(i).getGalleryId()) {
                        remove(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Lets other screens close the picker without holding a reference to it; nothing happens when
     * no instance is alive.
     */
    public static void finishInstance() {
        if (sInstance != null && sInstance.get() != null) {
            sInstance.get().finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_gllery_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View toolbarShadow = this.findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }

        mBottomSelectionView = findViewById(R.id.gallery_selection_view);
        cancel_tv = findViewById(R.id.cancel_btn);
        mDoneTv = findViewById(R.id.done_btn);
        mCountTv = findViewById(R.id.count);
        // Run before the destination check so the Done button starts disabled and the counter has
        // text, even on the path that finishes straight away.
        onSelectionChangeFunctional(0);

        Intent intent = getIntent();
        DestinationType destinationType = null;
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra(DESTINATION_ENUM_KEY);
            destinationType = (DestinationType) serializable;
        }
        if (destinationType == null) {
            finish();
            return;
        }
        setDestinationType(destinationType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // The please-wait dialog is shown and dismissed on the same UI-thread call, around
        // SEND_FILE, which opens the edit screen or returns a result and then finishes this
        // activity.
        mDoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                ProgressDialogUtils.showDialog(ZangiFileGalleryActivity.this, "", getString(R.string.please_wait), true);
                show(WorkType.SEND_FILE, null);
                ProgressDialogUtils.dismissCurrentDialog();
            }
        });

        if (cancel_tv != null) {
            cancel_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The listener ignores its arguments and recounts photos and videos from the shared
        // manager, so adds and removes both leave the counter correct.
        registerUpdateEvent(new SelectionChangeListener() {
            @Override public void onSelectionChange(Object _obj, boolean _isSelected) {
                int si = getSelectedImagesCount();
                int sv = getSelectedVideosCount();

                onSelectionChangeFunctional(si + sv);
            }
        });
        // The shared manager may already hold items from an earlier visit, so the counter starts
        // from its current size, not from zero.
        onSelectionChangeFunctional(GallerySelectedManager.INSTANCE.getGallerySelectedArray().size());
        setBottomSelectionViewVisibility(true);

        // Destinations with no case here leave workType null, and show(null) then finishes the
        // activity.
        WorkType workType = null;
        switch (getDestinationType()) {
            case SELECT_IMAGE_AND_VIDEO:
                workType = WorkType.IMAGE_AND_VIDEO_TABS;
                break;
            case SELECT_IMAGE:
                workType = WorkType.IMAGE_FOLDERS;
                break;
            case SELECT_VIDEO:
                workType = WorkType.VIDEO_FOLDERS;
                break;
            case SELECT_DOCUMENT:
                workType = WorkType.FILES_DOCUMENTS;
                break;
            case SELECT_MEDIA_FILE:
                workType = WorkType.FILES_MEDIA;
                break;
            case SELECT_IMAGE_FOR_PROFILE:
                workType = WorkType.IMAGE_FOLDERS;
                break;
            // Uses the photo just captured as the only selection and goes straight to sending.
            // workType is SEND_FILE even when addSelectedImage refuses the entry.
            case ADD_DESCRIPTION_TO_IMAGE:
                String photoPath = null;
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    photoPath = bundle.getString(TAKEN_MEDIA_PATH);
                }
                PhotoEntry photoEntry = new PhotoEntry();
                photoEntry.path = photoPath;
               addSelectedImage(photoEntry);
                workType = WorkType.SEND_FILE;
                break;
            // If the captured video cannot be added (no current jid, or the limit is reached),
            // workType stays null and the activity closes; otherwise VIDEO_PREVIEW shows this
            // first selected video.
            case ADD_DESCRIPTION_TO_VIDEO:
                String videoPath = null;
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    videoPath = extras.getString(TAKEN_MEDIA_PATH);
                }
                VideoEntry ve = new VideoEntry(videoPath);
                // Uses 0 when the intent has no "videoId" extra.
                ve.videoId = getIntent().getExtras().getInt("videoId", 0);
                ve.path = videoPath;
                if (addSelectedVideo(ve)) {
                    workType = WorkType.VIDEO_PREVIEW;
                }
                break;
        }
        show(workType, null);

        // Registers this picker with ConversationManager only while a conversation activity is
        // known to it.
        if (ConversationManager.INSTANCE.getActivity() != null) {
            ConversationManager.INSTANCE.setGalleryActivity(new WeakReference<>(this));
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points to this instance, so a newer picker
        // created in the meantime stays reachable.
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes through onBackPressed so it plays the same close sound and pops fragments as the
        // system back key does.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            // Any other menu item tells the conversation screen to force-delete its reply view
            // before default handling runs.
            if (ConversationManager.INSTANCE.getConversationScreenRef() != null)
                ConversationManager.INSTANCE.getConversationScreenRef().get().setForceDeleteReplyView(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True while the selection is below the limit, or always for premium users. With a limit of
     * 10, 9 selected items allow one more, while 10 block further adds until one is removed.
     */
    private boolean canAddFile() {
        int maxCount = getMaxSelectionCount();
        return !(getAllSelectedItemsCount() >= maxCount) || PremiumManager.INSTANCE.isPremium();
    }

    /**
     * Enables Done only when at least one item is selected. Non-premium users see count over
     * limit, such as "3/10"; premium users see only the count, such as "3".
     */
    private void onSelectionChangeFunctional(int si) {
        if (si > 0) {
            mDoneTv.setEnabled(true);
        } else {
            mDoneTv.setEnabled(false);
        }
        int maxCount = getMaxSelectionCount();
        String title;
        if (PremiumManager.INSTANCE.isPremium()) {
            title =  si + "";
        } else {
            title = String.format(Locale.getDefault(), "%d/%d", si, maxCount);
        }
        mCountTv.setText(title);
    }

    /**
     * Needs a current jid from ConversationManager, because the selection is stored under that
     * conversation. Without one it returns false and shows no toast. When the limit blocks the add
     * it shows the limit toast and notifies no listeners.
     */
    @Override public boolean addSelectedImage(PhotoEntry _photoEntry) {
        boolean canAdd = canAddFile();
        ConversationManager convManager = ConversationManager.INSTANCE;
        if (convManager.getCurrentJid() != null) {
            if (canAdd) {
                GallerySelectedManager.INSTANCE.addToList(_photoEntry, convManager.getCurrentJid());
                for (SelectionChangeListener listener : selectionChangeListeners) {
                    listener.onSelectionChange(_photoEntry, true);
                }
            } else {
                int maxCount = getMaxSelectionCount();
                String announce = String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), maxCount);
                BaseScreen.showCustomToast(this, announce);
            }

            return canAdd;
        }
        return false;
    }

    /**
     * Works the same way as addSelectedImage but for a video entry; the ADD_DESCRIPTION_TO_VIDEO
     * path in onCreate depends on its return value.
     */
    @Override public boolean addSelectedVideo(VideoEntry _videoEntry) {
        boolean canAdd = canAddFile();
        ConversationManager convManager = ConversationManager.INSTANCE;
        if (convManager.getCurrentJid() != null) {
            if (canAdd) {
                GallerySelectedManager.INSTANCE.addToList(_videoEntry, convManager.getCurrentJid());
                for (SelectionChangeListener listener : selectionChangeListeners) {
                    listener.onSelectionChange(_videoEntry, true);
                }
            } else {
                int maxCount = getMaxSelectionCount();
                String announce = String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), maxCount);
                BaseScreen.showCustomToast(this, announce);
            }
            return canAdd;
        }
        return false;
    }

    @Override public void back() {
        onBackPressed();
    }

    @Override public void clearAllSelectedItems() {
        GallerySelectedManager.INSTANCE.clearAll();
    }

    /**
     * Adds photo and video counts from the shared manager; canAddFile compares this sum with the
     * limit.
     */
    @Override public int getAllSelectedItemsCount() {
        return getSelectedImagesCount() + getSelectedVideosCount();
    }

    @Override public String getDestinationNumber() {
        return mDestinationNumber;
    }

    @Override public DestinationType getDestinationType() {
        return mDestinationType;
    }

    @Override public int getMaxSelectionCount() {
        return ProjectUtils.getMaxCountForSendMedia();
    }

    @Override public List<ImageVideoTransferModel> getSelectedImages() {
        return GallerySelectedManager.INSTANCE.getGallerySelectedPhotos();
    }

    @Override public int getSelectedImagesCount() {
        return GallerySelectedManager.INSTANCE.getGallerySelectedPhotos().size();
    }

    @Override public List<ImageVideoTransferModel> getSelectedVideos() {
        return GallerySelectedManager.INSTANCE.getGallerySelectedVideos();
    }

    @Override public int getSelectedVideosCount() {
        return GallerySelectedManager.INSTANCE.getGallerySelectedVideos().size();
    }

    /**
     * Pops every back-stack entry, including the first, leaving only the root fragment that was
     * shown without being stacked. Needs at least one entry on the back stack.
     */
    @Override public void goBackFirstScreen() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
        if (entry != null) {
            fm.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override public boolean isContainsGalleryObject(ObjectType _object) {
        return GallerySelectedManager.INSTANCE.isContains(_object);
    }

    @Override public boolean isForGroup() {
        return isFroGroup;
    }

    /**
     * Plays the panel-close sound first, then lets the default handling pop a fragment or close
     * the activity.
     */
    @Override public void onBackPressed() {
        Engine.getInstance().getSoundService().initClosePanelSound(R.raw.close_panel);
        Engine.getInstance().getSoundService().startClosePanelSound();
        super.onBackPressed();
    }

    @Override public void registerUpdateEvent(SelectionChangeListener _listener) {
        selectionChangeListeners.add(_listener);
    }

    /**
     * Takes any ObjectType so callers can pass any gallery object; listeners get false as the
     * selection flag.
     */
    @Override public void removeSelectedImage(ObjectType _photoEntry) {
        GallerySelectedManager.INSTANCE.removeFromList(_photoEntry);
        for(SelectionChangeListener listener : selectionChangeListeners) {
            listener.onSelectionChange(_photoEntry, false);
        }
    }

    @Override public void removeSelectedVideo(VideoEntry _videoEntry) {
        GallerySelectedManager.INSTANCE.removeFromList(_videoEntry);
        for(SelectionChangeListener listener : selectionChangeListeners) {
            listener.onSelectionChange(_videoEntry, false);
        }
    }

    @Override public void setActionBarTitle(int _rec_title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(_rec_title);
        }
    }

    /**
     * Document, media-file and profile-image destinations never show the selection bar, whatever
     * is asked. Needs mDestinationType set, which onCreate does before calling this.
     */
    @Override public void setBottomSelectionViewVisibility(boolean _isVisible) {
        DestinationType destinationType = getDestinationType();
        boolean isVisible = _isVisible;
        switch (destinationType) {
            case SELECT_DOCUMENT:
            case SELECT_MEDIA_FILE:
            case SELECT_IMAGE_FOR_PROFILE:
                isVisible = false;
                break;
        }
        if (isVisible) {
            mBottomSelectionView.setVisibility(View.VISIBLE);
        } else {
            mBottomSelectionView.setVisibility(View.GONE);
        }
    }

    @Override public void setDestinationNumber(String _destinationNumber) {
        mDestinationNumber = _destinationNumber;
    }

    @Override public void setDestinationType(DestinationType _destinationType) {
        mDestinationType = _destinationType;
    }

    @Override public void setForGroup(boolean _isGroup) {
        isFroGroup = _isGroup;
    }

    /**
     * The WorkType name is both the fragment tag and the back-stack entry name; show() relies on
     * this to find an existing screen and the matching stack entry.
     */
    private void showFragment(WorkType _workType, Fragment _fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_holder, _fragment, _workType.name());
        if (mAddToStack) {
            ft.addToBackStack(_workType.name());
        }
        // Set after the check so only the first fragment is left off the stack; later fragments
        // are added with back-stack entries.
        mAddToStack = true;
        ft.commit();
    }

    @Override
    public void show(WorkType _workType, HashMap<AdditionalSettingsKeys, Object> _additionalArgs) {
        if (_workType == null) {
            finish();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(_workType.name());
        // For a root of IMAGE_FOLDERS with stack [IMAGE_THUMBNAILS, VIDEO_PREVIEW],
        // show(IMAGE_THUMBNAILS) finds its entry and pops only VIDEO_PREVIEW. show(IMAGE_FOLDERS)
        // finds no entry of that name, so it pops from IMAGE_THUMBNAILS inclusive and the root
        // shows again.
        if (fragment != null) {
            // Already shown: pop back to its back stack entry, or to the first one
            String tag = null;
            int popFlags = FragmentManager.POP_BACK_STACK_INCLUSIVE;
            int count = fm.getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                if (_workType.name().equals(entry.getName())) {
                    tag = entry.getName();
                    popFlags = 0;
                    break;
                }
            }
            // With an empty back stack tag stays null, and popping with the inclusive flag then
            // has no entries to remove.
            if (tag == null && fm.getBackStackEntryCount() > 0 && fm.getBackStackEntryAt(0) != null) {
                tag = fm.getBackStackEntryAt(0).getName();
            }
            // A matched entry stays on top; the pop is inclusive only when returning to the root.
            fm.popBackStack(tag, popFlags);
            return;
        }
        switch (_workType) {
            case IMAGE_AND_VIDEO_TABS:
                ImageAndVideoGalleryFragment fragment_img_vid = new ImageAndVideoGalleryFragment();
                fragment_img_vid.setScreenManager(this);
                showFragment(_workType, fragment_img_vid);
                break;
            case IMAGE_FOLDERS:
                GalleryFoldersFragment folders = new GalleryFoldersFragment();
                folders.setScreenManager(this);
                showFragment(_workType, folders);
                setActionBarTitle(R.string.albums_title);
                break;
            case VIDEO_FOLDERS:
                VideoFilesFoldersFragment videoFolders = new VideoFilesFoldersFragment();
                videoFolders.setScreenManager(this);
                showFragment(_workType, videoFolders);
                setActionBarTitle(R.string.albums_title);
                break;
            // IMAGE_THUMBNAILS and VIDEO_THUMBNAILS need a non-null args map holding the list
            // under PHOTOS or VIDEOS respectively.
            case IMAGE_THUMBNAILS:
                GalleryAlbumsThumbnailsFragment thumbs = new GalleryAlbumsThumbnailsFragment();
                thumbs.setPhotos((ArrayList) _additionalArgs.get(AdditionalSettingsKeys.PHOTOS));
                thumbs.setScreenManager(this);
                showFragment(_workType, thumbs);
                break;
            case VIDEO_THUMBNAILS:
                VideoFilesThumbnailsFragment videoThumbs = new VideoFilesThumbnailsFragment();
                videoThumbs.setVideos((ArrayList) _additionalArgs.get(AdditionalSettingsKeys.VIDEOS));
                videoThumbs.setScreenManager(this);
                showFragment(_workType, videoThumbs);
                break;
            case FILES_DOCUMENTS:
                DocumentListFragment files = new DocumentListFragment();
                files.setScreenManager(this);
                showFragment(_workType, files);
                break;
            case FILES_MEDIA:
                AudioFileListFragment audioFiles = new AudioFileListFragment();
                audioFiles.setScreenManager(this);
                showFragment(_workType, audioFiles);
                break;
            // Hands off to the edit screen, which also finishes this activity, so no fragment is
            // shown.
            case SEND_FILE:
                startZangiImageEditActivity();
                break;
            // With args, the preview uses the given VIDEO_ITEM. Without args, it uses the first
            // already selected video, as set up by onCreate for ADD_DESCRIPTION_TO_VIDEO.
            case VIDEO_PREVIEW:
                VideoPreviewFragment videoPreview = new VideoPreviewFragment();
                if (_additionalArgs != null) {
                    VideoEntry videoEntry = (VideoEntry) _additionalArgs.get(AdditionalSettingsKeys.VIDEO_ITEM);
                    // Checks the memory cache under the entry's string form. A hit is copied under
                    // the file path; a miss starts a background task that builds the thumbnail
                    // under the path.
                    Bitmap bitmap = ImageLoader.getImageCache().getBitmapFromMemCache(String.valueOf(videoEntry));
                    if (bitmap != null) {
                        ImageLoader.getImageCache().addBitmapToCache(videoEntry.path, bitmap);
                    } else {
                        new GetThumnail(videoEntry.path, Boolean.TRUE).execute();
                    }
                    String jid = ConversationManager.INSTANCE.getCurrentJid();
                    if (jid != null) {
                        // Adds the video to the current chat's selection, then reads element 0 of
                        // the selected array as the preview model, so the preview assumes this
                        // video is first there.
                        GallerySelectedManager.INSTANCE.addToList(videoEntry, jid);
                        VideoTransferModel videoTransferModel = (VideoTransferModel)GallerySelectedManager.INSTANCE.getGallerySelectedArray().get(0);
                        videoPreview.setVideo(videoTransferModel);
                    }
                } else {
                    VideoTransferModel vmodel = (VideoTransferModel) getSelectedVideos().get(0);
                    VideoEntry videoEntry = (VideoEntry) vmodel.getGalleryObject();
                    videoPreview.setVideo(vmodel);
                    Bitmap bitmap = ImageLoader.getImageCache().getBitmapFromMemCache(String.valueOf(videoEntry));
                    if (bitmap != null) {
                        ImageLoader.getImageCache().addBitmapToCache(videoEntry.path, bitmap);
                    } else {
                        new GetThumnail(videoEntry.path, Boolean.TRUE).execute();
                    }
                }
                videoPreview.setScreenManager(this);
                showFragment(_workType, videoPreview);
                break;
            // Returns the chosen image path to the caller both as an extra and as the intent's
            // data URI, with RESULT_OK, and then closes. Needs args holding IMAGE_PATH.
            case SET_RESULT_FOR_PROFILE:
                String path = (String) _additionalArgs.get(AdditionalSettingsKeys.IMAGE_PATH);
                Intent intent = new Intent();
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI", path);
                intent.setData(Uri.parse(path));
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override public void unregisterUpdateEvent(SelectionChangeListener _listener) {
        selectionChangeListeners.remove(_listener);
    }

    @Override public void setActionBarTitle(CharSequence _title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(_title);
        }
    }

    /**
     * When the edit screen started this picker for a result, only RESULT_OK with an empty bundle
     * is returned. Otherwise the edit screen opens with the current chat's jid and group flag.
     * Both paths finish this activity.
     */
    private void startZangiImageEditActivity() {
        Bundle bundle = new Bundle();
        if (getCallingActivity() != null && getCallingActivity().getClassName().equals(ZangiImageEditActivity.class.getName())) {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        } else {
            if (ZangiEngine.getInstance().getMessagingService().getCurrChat() != null) {
                bundle.putString(DESTINATION_NUMBER_KEY, ZangiEngine.getInstance().getMessagingService().getCurrChat().getConversationJid());
            }
            // The group flag is false when no current chat exists.
            bundle.putBoolean(IS_FOR_GROUP, ZangiEngine.getInstance().getMessagingService().getCurrChat() != null
                    && ZangiEngine.getInstance().getMessagingService().getCurrChat().isGroup());
            getScreenService().openZangiImageEditActivity(this, bundle);
        }
        finish();
    }

    /**
     * Static so the task does not hold a reference to the activity. It fills the shared image
     * cache with a thumbnail keyed by file path for the preview to use.
     */
    private static class GetThumnail extends AsyncTask<Void, Void, Void> {
        private String filePath;
        private Boolean isVideo;
        private ImageCache imageCache;

        public GetThumnail(String filePath, Boolean isVideo) {
            this.imageCache = ImageLoader.getImageCache();
            this.filePath = filePath;
            this.isVideo = isVideo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checks the cache again on the worker thread, so no thumbnail is built when another
            // path stored one after the task was created.
            if (imageCache.getBitmapFromMemCache(filePath) == null) {
                Bitmap thumb = ChatUtils.createThumbnails(filePath, isVideo);
                imageCache.addBitmapToCache(filePath, thumb);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Does no extra work on the UI thread; the result is only the cache entry.
            super.onPostExecute(result);
        }
    }
}
