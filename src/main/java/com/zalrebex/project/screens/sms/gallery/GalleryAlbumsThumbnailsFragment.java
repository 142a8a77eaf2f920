/*
 * Shows one album's photos as a three-column thumbnail grid and turns taps into selection changes
 * or a profile-image result. The owner must call setPhotos and setScreenManager before the view is
 * created. The adapter reports taps back through onClick, which asks the screen manager for the
 * destination type. For a profile picture the tapped path is passed on as a result; otherwise the
 * tap toggles the entry in the shared selection.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.screens.sms.gallery.enums.WorkType;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.smile.VideoAndImageThumbnailAdapter;
import com.zalrebex.project.screens.sms.smile.VideoAndImageThumbnailAdapterDelegate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAlbumsThumbnailsFragment extends BaseScreen implements VideoAndImageThumbnailAdapterDelegate<PhotoEntry> {

    private static String TAG = GalleryAlbumsThumbnailsFragment.class.getCanonicalName();

    private RecyclerView recyclerView;
    private VideoAndImageThumbnailAdapter adapter;
    private ArrayList<PhotoEntry> photos;
    private GalleryScreenManager mScreenManager;

    /**
     * Registers this screen's type and uses the class's canonical name as its id.
     */
    public GalleryAlbumsThumbnailsFragment() {
        this.setScreenType(BaseScreen.SCREEN_TYPE.THUMBNAIL_GALLERRY_FRAGMENT);
        this.setScreenId(TAG);
    }

    public ArrayList<PhotoEntry> getPhotos() {
        return photos;
    }

    public GalleryScreenManager getScreenManager() {
        return mScreenManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_albums_grid_layout, container, false);
        // With no photos set, the inflated layout is returned without an adapter, title or
        // bottom-bar change.
        if (getPhotos() != null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.items_tumbnails_grid);
            // The adapter holds this fragment only through a weak reference, as its tap delegate.
            adapter = new VideoAndImageThumbnailAdapter<>(getContext(), new WeakReference<>(this), getPhotos(), false);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            if(getScreenManager() != null){
                getScreenManager().setActionBarTitle(R.string.gallery_activity_title);
                getScreenManager().setBottomSelectionViewVisibility(true);
            }
        }
        return view;
    }

    public void setPhotos(ArrayList<PhotoEntry> photos) {
        this.photos = photos;

    }

    public void setScreenManager(GalleryScreenManager _screenManager) {
        mScreenManager = _screenManager;
    }

    /**
     * Clears the activity's static flag on every tap, even when no screen manager is set and
     * nothing else happens.
     */
    @Override
    public void onClick(final PhotoEntry photoEntry) {
        ZangiFileGalleryActivity.imgAndVideoSelectedFlag = false;

        if (getScreenManager() != null) {
            final DestinationType destinationType = getScreenManager().getDestinationType();
            switch (destinationType) {
                case SELECT_IMAGE_FOR_PROFILE: {
                    HashMap<AdditionalSettingsKeys, Object> map = new HashMap<>();
                    map.put(AdditionalSettingsKeys.IMAGE_PATH, photoEntry.path);
                    getScreenManager().show(WorkType.SET_RESULT_FOR_PROFILE, map);
                    break;
                }
                default: {
                    File selectedImage = new File(photoEntry.path);
                    // An entry that is not yet selected and whose file exists is added; anything
                    // else is removed. So a second tap deselects it, and a tap on a missing file
                    // shows a short toast (when a context exists) and makes sure the entry is not
                    // selected.
                    if (!GallerySelectedManager.INSTANCE.isContains(photoEntry) && selectedImage.exists()) {
                        getScreenManager().addSelectedImage(photoEntry);
                    } else {
                        if(!selectedImage.exists()){
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
                            }
                        }
                        getScreenManager().removeSelectedImage(photoEntry);
                    }
                    break;
                }
            }
        }
    }
}
