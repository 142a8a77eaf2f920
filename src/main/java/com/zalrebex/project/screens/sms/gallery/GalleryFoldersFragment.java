/*
 * Shows the device's image albums as a grid and opens an album's thumbnails when one is tapped.
 * Each onStart runs loadGalleryPhotosAlbums, which fetches albums from the gallery service on a
 * worker thread. On the UI thread it then replaces albumsSorted and the adapter, hides the
 * progress bar and shows the grid. A tap looks up the album at that position in albumsSorted and
 * asks the screen manager to show its photos as IMAGE_THUMBNAILS.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.GalleryFoldersAdapter;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys;
import com.zalrebex.project.screens.sms.gallery.enums.WorkType;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.interfaces.IZangiGalleryService;
import com.zalrebex.project.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryFoldersFragment extends BaseScreen {
    private final static String TAG = GalleryFoldersFragment.class.getCanonicalName();

    /**
     * Starts empty, so it has an element for every grid position only once a load has installed
     * the matching adapter.
     */
    private ArrayList<AlbumEntry> albumsSorted = new ArrayList<>();
    private GridView galleryFolderGrid;
    private RelativeLayout progressBar;
    private GalleryFoldersAdapter listAdapter;
    private GalleryScreenManager mScreenManager;

    private RelativeLayout mSelectionInfoContainer;

    /**
     * Hides the selection info when only images are selected and shows it when only videos are;
     * with both empty or both non-empty it leaves the visibility unchanged. It needs a screen
     * manager and a created view.
     */
    private void setInfoVisibility() {
        if (getScreenManager() != null) {
            if (!getScreenManager().getSelectedImages().isEmpty() && getScreenManager().getSelectedVideos().isEmpty()) {
                mSelectionInfoContainer.setVisibility(View.GONE);
            } else if (getScreenManager().getSelectedImages().isEmpty() && !getScreenManager().getSelectedVideos().isEmpty()) {
                mSelectionInfoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public GalleryScreenManager getScreenManager() {
        return mScreenManager;
    }

    public void loadGalleryPhotosAlbums() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                IZangiGalleryService galleryService = ZangiGalleryServiceImpl.getInstance();
                // albumsSorted is replaced together with the adapter on the UI thread, so the click
                // handler indexes the list that the grid shows.
                final ArrayList<AlbumEntry> albums = galleryService.getAllImagesAlbums();
                final Activity activity = getActivity();
                // A fragment detached during loading gets no UI update, and its progress bar is
                // left as it is.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        albumsSorted = albums;
                        listAdapter = new GalleryFoldersAdapter(activity, albumsSorted);
                        galleryFolderGrid.setAdapter(listAdapter);
                        progressBar.setVisibility(View.GONE);
                        galleryFolderGrid.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_folders_fragment_layout, null);
        mSelectionInfoContainer = (RelativeLayout) view.findViewById(R.id.selection_info);
        galleryFolderGrid = (GridView) view.findViewById(R.id.media_grid);
        progressBar = (RelativeLayout) view.findViewById(R.id.progress_bar_rel);
        galleryFolderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (getScreenManager() != null) {
                    // The album's photo list is passed in the map under PHOTOS; the thumbnails
                    // screen is requested only when a manager is set.
                    ArrayList<PhotoEntry> photosList = albumsSorted.get(position).photos;
                    HashMap<AdditionalSettingsKeys, Object> map = new HashMap<>();
                    map.put(AdditionalSettingsKeys.PHOTOS, photosList);
                    getScreenManager().show(WorkType.IMAGE_THUMBNAILS, map);
                }
            }
        });

        // Unlike the thumbnails screen, no title is set here; only the bottom selection bar is
        // shown.
        if (getScreenManager() != null) {
            getScreenManager().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    public void setScreenManager(GalleryScreenManager _screenManager) {
        mScreenManager = _screenManager;
    }

    /**
     * Loading runs on every start, after onCreateView has found the grid and progress bar, so the
     * UI runnable can use them; returning to this screen reloads the albums.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadGalleryPhotosAlbums();
    }
}
