/*
 * Pages through a list of chat messages in a ViewPager, showing each image message as a zoomable
 * picture and each video message as a thumbnail with a play button that starts playback in place.
 * Pages are built in instantiateItem and torn down in destroyItem, and each page view is tagged
 * with its message id so getItemPosition can rebuild the page whose id matches msgId. A single
 * media player and controller are shared by all pages. Pressing play records that page's surface
 * and container by position, and playback then runs through surfaceCreated, prepareAsync and
 * onPrepared, which resizes the surface through notifyDataSetChanged and starts the player.
 * setImageLoader must be called before any page is built, and cleanAdapter releases the player.
 */
package com.zalrebex.project.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.extended.VideoControllerView;
import com.zalrebex.project.extended.ZangiMediaPlayer;
import com.zalrebex.project.screens.sms.TouchImageView;
import com.zalrebex.project.screens.utils.ImageLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ZangiGalleryAdapter extends PagerAdapter implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, VideoControllerView.MediaPlayerControl {
    private static final String TAG = ZangiGalleryAdapter.class.getCanonicalName();
    String updateJid = " ";
    /**
     * Message id of the page to rebuild; getItemPosition compares it with each page's tag and
     * resets it to a single space after a match, so a value set once triggers one rebuild.
     */
    String msgId = " ";

    private List<ZangiMessage> files;
    private Activity activity;
    private ZangiMediaPlayer player;
    private VideoControllerView controller;
    private LayoutInflater mInflater;
    private Button playButton;
    private ImageView videoThumbnail;
    private Matrix matrix;
    private ImageLoader imageLoader;
    /**
     * Keyed by page position and filled only when play is pressed on a video page, so lookups for
     * other pages return null.
     */
    private HashMap<Integer, FrameLayout> layouts;
    private HashMap<Integer, SurfaceView> surfaces;
    private final ViewPager mPagerView;
    /**
     * The list is stored as given, without copying, so getCount reflects later changes to it; the
     * pager is kept to read its current item.
     */
    public ZangiGalleryAdapter(Activity act, List<ZangiMessage> files, ViewPager pagerView) {
        this.files = files;
        this.activity = act;
        this.mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layouts = new HashMap<>();
        surfaces = new HashMap<>();
        mPagerView = pagerView;
    }

    /**
     * Returns null unless play has been pressed on the page the pager currently shows.
     */
    private FrameLayout getCurrentLayout() {
        return layouts.get(mPagerView.getCurrentItem());
    }

    private SurfaceView getCurrentSurface() {
        return surfaces.get(mPagerView.getCurrentItem());
    }

    /**
     * Width and height in pixels with the status bar taken off the height; for example, a 1080 by
     * 1920 display with a 63 pixel status bar gives {1080, 1857}.
     */
    private int[] getSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int[] size = new int[2];
        Point point = new Point();
        display.getSize(point);
        size[0] = point.x;
        size[1] = point.y - statusBarHeight(activity);
        return size;
    }

    /**
     * Looks up the platform dimension by name through the application context's resources; if it
     * is not found the identifier is 0 and the height counts as 0.
     */
    private static int statusBarHeight(Activity activity) {
        Resources res = MainApplication.Companion.getMainContext().getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = res.getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Releases the shared player and drops the activity, cached surfaces and pager children; the
     * play handler passes the activity to a new controller, so pages should not be played after
     * this.
     */
    public void cleanAdapter() {
        layouts.clear();
        surfaces.clear();
        if (player != null) {
            player.release();
            player = null;
        }
        activity = null;
        mPagerView.clearDisappearingChildren();
        mPagerView.removeAllViews();
    }

    @Override
    public void destroyItem(android.view.ViewGroup container, int position, java.lang.Object object) {
        Log.i(TAG, "!!!!!destroyItem position=" + position);
        Log.i(TAG, "Runtime.getRuntime().freeMemory()=" + Runtime.getRuntime().freeMemory());
        ViewGroup vp = (ViewGroup) object;
        ImageView imageView = (ImageView) ((ViewGroup) object).getChildAt(0);
        if (imageView != null) {
            imageView.getDrawable();
            imageView.destroyDrawingCache();
            imageView.getDrawable().setCallback(null);
        }

        mPagerView.clearDisappearingChildren();
        View view = (View) object;
        view.destroyDrawingCache();
        if (imageView != null) {
            vp.removeView(imageView);
        }
        View myCollection = (View) object;
        container.removeView(myCollection);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Delegates to the shared player, so it expects the controller to call it only once a player
     * exists, as do getDuration and seekTo.
     */
    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getMsgId().equals(msgId) && object instanceof View && msgId.equals(((View) object).getTag())) {
                files.get(i).setStatus(MessageStatus.delivery);
                msgId = " ";
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int pos) {
        final ZangiMessage file = files.get(pos);
        if (file.getMessageType() == MessageType.image) {
            final View myCollection = mInflater.inflate(R.layout.image_zoom_layout, null);
            TouchImageView imageView = (TouchImageView) myCollection.findViewById(R.id.imageView);
            // An incoming file that has not finished transferring shows its thumbnail; otherwise
            // the full file is loaded, with the same fallback drawable in both cases.
            if (file.isIncoming() && file.getTransferStatus() != MessageTransferStatus.transferDone) {
                Log.i(TAG, "OPENED THUMBNAIL");
                imageLoader.loadImage(file.getThumbPath(), imageView, R.drawable.deletet_file);
            } else {
                Log.i(TAG, "OPENED FULL image");
                imageLoader.loadImage(file.getFilePath(), imageView, R.drawable.deletet_file);
            }
            // A playing video is reset whenever an image page is built, which the pager can do for
            // neighbouring pages ahead of time.
            if (isPlaying()) {
                player.reset();
            }
            // getItemPosition matches this tag against msgId.
            myCollection.setTag(file.getMsgId());
            ((ViewPager) collection).addView(myCollection,0);

            return myCollection;
        } else if (file.getMessageType() == MessageType.video) {
            final View myCollection = mInflater.inflate(R.layout.activity_video_player, null);
            myCollection.findViewById(R.id.video_container);
            // These fields point at the most recently built video page, which may not be the one
            // on screen; the click handler reassigns them to its own page.
            videoThumbnail = (ImageView) myCollection.findViewById(R.id.thumbnail_image);
            playButton = (Button) myCollection.findViewById(R.id.play_button);
            if (file.isIncoming() && file.getTransferStatus() != MessageTransferStatus.transferDone) {
                imageLoader.loadImage(file.getThumbPath(), videoThumbnail, R.drawable.deletet_file);
            } else {
                imageLoader.loadImage(file.getThumbPath(), videoThumbnail, R.drawable.deletet_file);
            }
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play does nothing until an incoming video has finished transferring.
                    if (file.isIncoming() && file.getTransferStatus() != MessageTransferStatus.transferDone) {
                        return;
                    }
                    SurfaceView videoSurface = (SurfaceView) myCollection.findViewById(R.id.videoSurface);
                    FrameLayout container = (FrameLayout) myCollection.findViewById(R.id.videoSurfaceContainer);
                    // getCurrentSurface and getCurrentLayout read by the pager's current item, so
                    // they return these views when the tapped page is the one shown.
                    surfaces.put(pos, videoSurface);
                    layouts.put(pos, container);
                    SurfaceHolder videoHolder = ((SurfaceView) getCurrentSurface()).getHolder();
                    controller = new VideoControllerView(activity);
                    controller.setAnchorView(getCurrentLayout());
                    getCurrentSurface().setVisibility(View.VISIBLE);
                    playButton = (Button) v;
                    videoThumbnail = (ImageView) myCollection.findViewById(R.id.thumbnail_image);
                    videoThumbnail.setVisibility(View.GONE);
                    // set up a listener for surface events
                    videoHolder.addCallback(ZangiGalleryAdapter.this);
                    // create the player object
                    if (player != null) {
                        // Only one player exists at a time, so releasing the previous one stops
                        // any other page's video.
                        player.release();
                    }
                    player = new ZangiMediaPlayer();
                    // Setup failures are only printed and the player is kept; surfaceCreated then
                    // catches the failure when preparing.
                    try {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setDataSource(file.getFilePath());
                        player.setOnPreparedListener(ZangiGalleryAdapter.this);
                        player.setOnCompletionListener(ZangiGalleryAdapter.this);
                        player.setOnErrorListener(ZangiGalleryAdapter.this);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Later taps on the surface show the controller again.
                    setOnViewClickListener(getCurrentSurface());
                }
            });
            myCollection.setTag(file.getMsgId());
            ((ViewPager) collection).addView(myCollection, 0);
            return myCollection;
        }
        return null;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        SurfaceView surfaceView = getCurrentSurface();
        if (surfaceView != null && player != null) {
            int containerWidth = surfaceView.getWidth();
            int containerHeight = surfaceView.getHeight();
            float videoProportion = containerWidth / (float) containerHeight;
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();
            float videoProportionSecond = videoWidth / (float) videoHeight;
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            int[] size = getSize();
            int deviceWidth = size[0];
            int deviceHeight = size[1];
            float widthScale = deviceWidth/(float)videoWidth;
            float heightScale = deviceHeight/(float)videoHeight;
            double scale = widthScale >= heightScale ? heightScale : widthScale;
            if (videoProportion > videoProportionSecond) {
                lp.width = (int) (videoWidth * scale);
                lp.height = (int) (videoHeight * scale);
            } else {
                lp.width = (int) (videoWidth * scale);
                lp.height = (int) (videoHeight * scale);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        controller.setMediaPlayer(this);
        playButton.setVisibility(View.GONE);
        controller.setAnchorView(getCurrentLayout());
        controller.show();
        notifyDataSetChanged();
        start();
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    /**
     * Must be set before the pager builds its first page, because instantiateItem calls the loader
     * with no null check.
     */
    public void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public void setOnViewClickListener(SurfaceView v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.show();
            }
        });
    }

    @Override
    public void start() {
        player.start();
        controller.updatePausePlay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            player.setDisplay(holder);
            player.prepareAsync();
        } catch (Throwable t) {
            Log.e(TAG, "Can't play video!!!!!");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void toggleFullScreen() {

    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }
    /**
     * Replaces the list reference and refreshes, letting getItemPosition decide which pages are
     * rebuilt.
     */
    public void update(List<ZangiMessage> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }
}
