/*
 * Shows one album's videos in a three-column grid and toggles each tapped video in the screen
 * manager's selection. setVideos must be called before onCreateView, because the adapter takes the
 * videos list at that point. The fragment acts as the adapter's delegate through a WeakReference,
 * and onClick is the callback the adapter uses for a tapped item.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.screens.sms.smile.VideoAndImageThumbnailAdapter;
import com.zalrebex.project.screens.sms.smile.VideoAndImageThumbnailAdapterDelegate;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

public class VideoFilesThumbnailsFragment extends BaseScreen implements VideoAndImageThumbnailAdapterDelegate<VideoEntry> {

    private static final String TAG = VideoFilesThumbnailsFragment.class.getCanonicalName();
    private GridView videoTumbGrid;
    private GalleryScreenManager mScreenManager;
    private VideoFilesThumbnailsAdapter imageTumbnailAdapter;
    private VideoAndImageThumbnailAdapter adapter;
    private ArrayList<VideoEntry> videos;
    private RecyclerView recyclerView;

    /**
     * Registers the screen type and uses the class's canonical name as its screen id.
     */
    public VideoFilesThumbnailsFragment() {
        super();
        setScreenType(SCREEN_TYPE.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        setScreenId(TAG);
    }

    public GalleryScreenManager getScreenManager() {

        return mScreenManager;
    }

    public void setScreenManager(GalleryScreenManager screenManager) {

        this.mScreenManager = screenManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.video_albums_layout, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.video_items_tumbnails_grid);
        // The adapter receives the list reference held now; a later setVideos stores a different
        // list that this adapter will not see. The WeakReference lets the fragment be
        // garbage-collected even while the adapter is still alive.
        adapter = new VideoAndImageThumbnailAdapter<VideoEntry>(getContext(), new WeakReference<>(this), videos, true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 3));

        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.gallery_activity_title);
        }

        return view;
    }

    /**
     * Sorts the caller's list in place, newest dateTaken first, and keeps that same list, so the
     * caller's list is reordered too. For dates 5, 9, 7 the order becomes 9, 7, 5.
     */
    public void setVideos(ArrayList<VideoEntry> v) {

        Collections.sort(v, new Comparator<VideoEntry>() {
            @Override
            public int compare(VideoEntry o1, VideoEntry o2) {

                if (o1.dateTaken > o2.dateTaken) {
                    return -1;
                } else if (o1.dateTaken < o2.dateTaken) {
                    return 1;
                }
                return 0;
            }
        });

        videos = v;
    }

    @Override
    public void onClick(VideoEntry model) {

        // A path whose file no longer exists is treated as unsupported and shows a toast instead
        // of changing the selection.
        File file = new File(model.path);
        if (getScreenManager() != null && file.exists()) {

            if (getScreenManager() != null) {

                HashMap<AdditionalSettingsKeys, Object> additionalSettings = new HashMap<>();
                additionalSettings.put(AdditionalSettingsKeys.VIDEO_ITEM, model);

                // Selection state is checked against the serialized list of selected videos
                if (!Pattern.compile(Pattern.quote("\"videoId\":" + String.valueOf(model.videoId)) + "(?!\\d)").matcher(new Gson().toJson(getScreenManager().getSelectedVideos())).find()) {
                    // Reached when the id is not found in the JSON; the (?!\d) lookahead stops id
                    // 12 from matching a selected id 123, so here the tap adds the video and
                    // otherwise removes it.
                    getScreenManager().addSelectedVideo(model);
                } else {
                    getScreenManager().removeSelectedVideo(model);
                }
            }

        } else {

            // getContext returns null once the fragment is detached, and no toast is shown then.
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
