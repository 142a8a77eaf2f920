/*
 * Shows the device's video albums as a grid and opens one album's videos when it is tapped.
 * onCreateView binds the views, wires the tap handler and starts loadGalleryVideoAlbums. That
 * method fetches the albums from the gallery service on a background thread, then on the UI thread
 * installs an adapter and swaps the progress view for the grid. The album list is shared between
 * the loader and the tap handler, which indexes it by grid position. A GalleryScreenManager must
 * be set before the fragment resumes, or onResume finishes the activity; onResume and onPause
 * register and unregister the selection listener as a pair.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys;
import com.zalrebex.project.screens.sms.gallery.enums.WorkType;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VideoFilesFoldersFragment extends BaseScreen {

    private static final String TAG = VideoFilesFoldersFragment.class.getCanonicalName();

    /**
     * One media bucket: its id, display name, cover video and the videos in it, made Parcelable so
     * it can travel in a Parcel or Bundle.
     */
    public static class AlbumEntry implements Parcelable {

        public int bucketId;
        public String bucketName;
        public ArrayList<VideoEntry> videos = new ArrayList<>();
        public VideoEntry coverVideo;

        public AlbumEntry(int bucketId, String bucketName, VideoEntry coverPhoto) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.coverVideo = coverPhoto;
        }

        public void addVideo(VideoEntry photoEntry) {
            videos.add(photoEntry);
        }

        /**
         * Sorts the list in place, newest dateTaken first, on every call, and returns the field
         * itself rather than a copy, so changes by the caller reach this album. For dateTaken
         * values 100, 300, 200 the result is 300, 200, 100; equal dates compare as 0 and keep
         * their order because Collections.sort is stable.
         */
        public ArrayList<VideoEntry> getVideos() {

            Collections.sort(videos, new Comparator<VideoEntry>() {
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

            return videos;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The write order of int, string, cover parcelable and typed list must match the read
            // order in the Parcel constructor exactly; changing one side alone makes every later
            // field read wrong.
            dest.writeInt(this.bucketId);
            dest.writeString(this.bucketName);
            dest.writeParcelable(this.coverVideo, flags);
            dest.writeTypedList(this.videos);
        }

        protected AlbumEntry(Parcel in) {

            this.bucketId = in.readInt();
            this.bucketName = in.readString();
            this.coverVideo = in.readParcelable(VideoEntry.class.getClassLoader());
            // Replaces the empty list from the field initializer with a new list built by
            // VideoEntry.CREATOR.
            this.videos = in.createTypedArrayList(VideoEntry.CREATOR);
        }

        public static final Parcelable.Creator<AlbumEntry> CREATOR = new Parcelable.Creator<AlbumEntry>() {

            @Override
            public AlbumEntry createFromParcel(Parcel source) {

                return new AlbumEntry(source);
            }

            @Override
            public AlbumEntry[] newArray(int size) {

                return new AlbumEntry[size];
            }
        };
    }

    private GalleryScreenManager mScreenManager;
    /**
     * Starts empty and is replaced, not filled, by the loader thread; the adapter is built from
     * this same list, so grid positions match its indexes.
     */
    private ArrayList<AlbumEntry> albumsSorted = new ArrayList<>();
    private GridView videoFilesFolder;
    private RelativeLayout progressBar;
    private RelativeLayout mSelectionInfoContainer;
    private VideoFilesFoldersAdapter videoFilesFoldersAdapter;

    /**
     * Hides the selection info when only videos are selected and shows it when only images are
     * selected; when both or neither are selected, its visibility is left as it was.
     */
    private void setInfoVisibility() {

        if (getScreenManager() != null && !getScreenManager().getSelectedVideos().isEmpty() && getScreenManager().getSelectedImages().isEmpty()){
            mSelectionInfoContainer.setVisibility(View.GONE);
        } else if(getScreenManager().getSelectedVideos().isEmpty() && !getScreenManager().getSelectedImages().isEmpty()){
            mSelectionInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    public GalleryScreenManager getScreenManager() {

        return mScreenManager;
    }

    /**
     * Its callback ignores every change; this instance is the one passed to register in onResume
     * and unregister in onPause.
     */
    private SelectionChangeListener mSelectionChangeListener = new SelectionChangeListener() {
        @Override
        public void onSelectionChange(Object object, boolean added) {
        }
    };

    public void loadGalleryVideoAlbums() {

        // The album query runs off the UI thread, and its result is assigned to albumsSorted from
        // this thread before the UI thread reads it.
        new Thread(() -> {

            albumsSorted = ZangiGalleryServiceImpl.getInstance().getAllVideosAlbums();

            // If the fragment is detached when loading ends, the list is still stored but no
            // adapter is set and the progress view stays.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Views may only be changed on the UI thread, so the adapter is created
                        // and attached inside this Runnable.
                        videoFilesFolder.setAdapter(videoFilesFoldersAdapter = new VideoFilesFoldersAdapter(getActivity(), albumsSorted));
                        progressBar.setVisibility(View.GONE);
                        videoFilesFolder.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the inflated root keeps no layout params from the container.
        View view = inflater.inflate(R.layout.video_files_folders_fragment, null);

        videoFilesFolder = (GridView) view.findViewById(R.id.video_grid);
        progressBar = (RelativeLayout) view.findViewById(R.id.progress_bar_rel);

        mSelectionInfoContainer = (RelativeLayout) view.findViewById(R.id.selection_info_text_container);

        videoFilesFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (getScreenManager() != null) {

                    // The album's videos field is read directly rather than through getVideos, so
                    // the list is passed on without being sorted here.
                    ArrayList<VideoEntry> videos = albumsSorted.get(position).videos;
                    HashMap<AdditionalSettingsKeys, Object> additionalSettings = new HashMap<>();
                    additionalSettings.put(AdditionalSettingsKeys.VIDEOS, videos);
                    getScreenManager().show(WorkType.VIDEO_THUMBNAILS, additionalSettings);
                }
            }
        });

        // Loading starts on every view creation, so each time the view is rebuilt the albums are
        // fetched again.
        loadGalleryVideoAlbums();

        return view;
    }

    @Override
    public void onPause() {

        super.onPause();
        if (getScreenManager() != null) {
            getScreenManager().unregisterUpdateEvent(mSelectionChangeListener);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Without a screen manager, taps and selection cannot work, so the hosting activity is
        // closed.
        if (getScreenManager() != null) {
            getScreenManager().registerUpdateEvent(mSelectionChangeListener);
        } else if(getActivity() != null) {
            getActivity().finish();
        }
    }

    public void setScreenManager(GalleryScreenManager screenManager) {

        this.mScreenManager = screenManager;
    }
}
