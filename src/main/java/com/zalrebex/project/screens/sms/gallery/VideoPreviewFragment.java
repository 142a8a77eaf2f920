/*
 * Previews one chosen video with a poster frame, a play button and a caption field, and sends it
 * from the options menu. setVideo must be called before onCreateView, which reads the model's URL
 * to set up the VideoView. setupVideoView picks a poster bitmap from the image cache, then the
 * MediaStore, then by decoding the file, and shows it as the view's background. Play clears the
 * poster and attaches the controller; completion restores both and shows the button again. Sending
 * stores the trimmed caption on the model, asks the model to create the message and send the file,
 * clears the shared gallery selection and finishes the activity.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.FileWorker.VideoTransferModel;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.utils.ImageLoader;

public class VideoPreviewFragment extends BaseScreen {

    private GalleryScreenManager mScreenManager;
    private VideoTransferModel videoModel;
    private VideoView videoView;
    private Button playButton;
    private MediaController mediaController;
    private EditText videoDescImput;

    /**
     * The poster drawable d is built once here and reused by the completion listener, so every
     * replay ends on the same frame.
     */
    private void setupVideoView(final String path) {

        mediaController = new MediaController(getActivity());
        final Drawable d;
        if (videoModel != null) {
            // The image cache is tried first and is keyed by the video URL.
            Bitmap bmp = ImageLoader.getImageCache().getBitmapFromMemCache(videoModel.getVideoUrl());
            if (bmp == null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The next fallback is the MediaStore's small thumbnail, looked up by the model's
                // gallery id.
                bmp = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), videoModel.getGalleryId(), MediaStore.Video.Thumbnails.MINI_KIND, opt);
            }
            if (bmp == null) {
                // The last fallback decodes a frame from the file at path.
                bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            d = new BitmapDrawable(getResources(), bmp);
        } else {
            // With no model there is no cache key or gallery id, so the frame is decoded from the
            // file at once.
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            d = new BitmapDrawable(getResources(), bmp);
        }

        // setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
        // setBackgroundDrawable, and the same branch repeats below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            videoView.setBackground(d);
        } else {
            videoView.setBackgroundDrawable(d);
        }
        // Puts the view back in its state before play: poster shown, no controller and play button
        // visible, so the user can start again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(d);
                } else {
                    videoView.setBackgroundDrawable(d);
                }
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        videoView.setVideoPath(path);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The poster is removed because a background on the VideoView would stay drawn
                // over the playing frames.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);

                } else {
                    videoView.setBackgroundDrawable(null);
                }
                // The controller is attached only on play so its controls do not appear over the
                // poster.
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });

        // Just after setup nothing has started, so the play button is shown.
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public GalleryScreenManager getScreenManager() {

        return mScreenManager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.video_preview_fragment, null);
        // Needed so onCreateOptionsMenu is called and the send item is added.
        setHasOptionsMenu(true);

        videoView = (VideoView) view.findViewById(R.id.picker_video_view);
        playButton = (Button) view.findViewById(R.id.play_button_video_view);
        videoDescImput  = (EditText) view.findViewById(R.id.video_desc);
        setupVideoView(videoModel.getVideoUrl());
        if(getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.selected_file);
            // Hides the bottom selection bar while a single video is being previewed.
            getScreenManager().setBottomSelectionViewVisibility(false);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.send_item:
                // Leading and trailing spaces are cut from the caption before it is stored on the
                // model.
                videoModel.setCaption(videoDescImput.getText().toString().trim());
                videoModel.createMessageToDBAndSendFile();
                // Clears the global selection list so the gallery holds no selected items after
                // the send.
                GallerySelectedManager.INSTANCE.getGallerySelectedArray().clear();
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            default:
                break;
        }

        // Returns the superclass result even when send was handled here.
        return super.onOptionsItemSelected(item);
    }

    public void setScreenManager(GalleryScreenManager screenManager) {

        this.mScreenManager = screenManager;
    }

    public  void setVideo(VideoTransferModel model) {

        this.videoModel = model;
    }
}
