/*
 * Supplies the pages of a ViewPager that shows chat media messages full screen, one message per
 * page. instantiateItem inflates an image or a video layout, wraps it in a holder and stores the
 * holder in holderMap under the message id. Transfer events look that holder up to drive its
 * progress ring, cancel button and retry box, whether they come through the AwsEventCallback built
 * by createAwsCallback or through the public onProgressMedia, onCompleteMedia and onFaildMedia
 * methods. The owner must forward page changes to onPageSelected, which sets the title, pauses
 * videos and tells the delegate whether share and forward icons apply. Because getItemPosition
 * always answers POSITION_NONE, every notifyDataSetChanged rebuilds all live pages.
 */
package com.zalrebex.project.mediabrowser.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.gifs.CGRect;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.sms.Giphy;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.project.extended.circularprogressbar.CircularProgressBarAdapter;
import com.zalrebex.project.mediabrowser.AnimationTouchListener;
import com.zalrebex.project.mediabrowser.BottomBar;
import com.zalrebex.project.screens.sms.TouchImageView;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationGalleryBrowserAdapter extends PagerAdapter {
    private AppCompatActivity activity;
    /**
     * Messages backing the pages, in page order. A null list counts as zero pages, but
     * instantiateItem indexes this list directly.
     */
    private List<ZangiMessage> imagePaths;
    private LayoutInflater inflater;    // LayoutInflater used for inflate layouts
    private MediaController mediaController;
    /**
     * Video holder most recently built by instantiateItem, or picked as the current page by
     * destroyVideoAfterScroll or stopMediaPlayer. restartMediaPlayer acts on whatever this holds.
     */
    private VideoViewHolder videoViewHolder;
    /**
     * Assigned only in destroyVideoAfterScroll, when the newly selected page shows an image.
     */
    private ImageViewHolder imageViewHolder;
    private ViewPager viewPager;
    private ActionBar actinBar;
    /**
     * Root of the page inflated last. ViewPager also builds neighbouring pages, so this is not
     * necessarily the visible page.
     */
    private RelativeLayout viewPagerItemRoot;
    private BottomBar bottomBar;
    /**
     * Created on the first playback error. Maps a message id to false once its video failed to
     * play; no other value is ever stored.
     */
    private HashMap<String, Boolean> validVideosMap;
    public interface ShareForwardIconsDelegate {
        void setIconsVisibility(boolean isVisibility);
    }
    /**
     * Receives whether share and forward icons should show for the selected page; while null,
     * those updates are skipped.
     */
    public ShareForwardIconsDelegate delegate = null;
    /**
     * Lets only the first video page built, if it is the current page, start playing by itself.
     * Building any image page clears it too, so a video opened after an image page waits for the
     * play button.
     */
    private boolean ifFirstOpened = true;
    private ImageLoader imageLoader;
    private AnimationTouchListener animationTouchListener;

    public ApplicationGalleryBrowserAdapter(AppCompatActivity activity, List<ZangiMessage> files, ViewPager _viewPager, ActionBar actionBar, BottomBar bottomBar) {
        this.activity = activity;
        this.imagePaths = files;
        this.viewPager = _viewPager;
        this.actinBar = actionBar;
        this.bottomBar = bottomBar;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public AnimationTouchListener getAnimationTouchListener() {
        return animationTouchListener;
    }

    public void setAnimationTouchListener(AnimationTouchListener animationTouchListener) {
        this.animationTouchListener = animationTouchListener;
    }

    public RelativeLayout getViewPagerItemRoot() {
        return viewPagerItemRoot;
    }

    /**
     * Returns null instead of throwing when the lookup fails, for example when the position is out
     * of range or the list is null.
     */
    public ZangiMessage getCurrentItem(int position) {
        ZangiMessage zangiMessage = null;
        try {
            zangiMessage = imagePaths.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zangiMessage;
    }

    @Override
    public int getCount() {
        return imagePaths == null ? 0 : imagePaths.size();
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Describes the visible page as a GiphyResult whose three paths all derive from the message's
     * remote path, with zero for both sizes and an empty rectangle. Returns null when the current
     * position has no message.
     */
    public GiphyResult getCurrentGiphyResult() {
        ZangiMessage zangiMessage = getCurrentItem(viewPager.getCurrentItem());
        if (zangiMessage == null) {
            return null;
        }

        GiphyResult result = new GiphyResult(
                zangiMessage.getFileRemotePath(),
                Giphy.Companion.gifPath(zangiMessage.getFileRemotePath()),
                Giphy.Companion.gifThumbPath(zangiMessage.getFileRemotePath()),
                0.0f,
                0.0f,
                CGRect.Companion.getRectZero()
        );

        Log.i("NEW_ANIM", "prepareMediaAnimation TR");

        return result;
    }

    /**
     * Holders keyed by message id. instantiateItem adds an entry and overwrites it when the same
     * message's page is rebuilt; destroyItem leaves it in place.
     */
    private Map<String, BaseViewHolder> holderMap = new HashMap<>();

    public Map<String, BaseViewHolder> getHolderMap() {
        return holderMap;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root itself as the page key, so a view belongs to a
        // key only when both are the same object. The cast expects both layouts to have a
        // RelativeLayout root.
        return view == ((RelativeLayout) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ((ViewPager) container).removeView((RelativeLayout) object);

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The position must be valid for imagePaths, because this lookup is not guarded the way
        // getCurrentItem is.
        final ZangiMessage zm = imagePaths.get(position);
        View imageLayout = null;
        // Only the four image and video types build a page. For any other type imageLayout stays
        // null, and that null is returned without adding anything to the pager.
        switch (zm.getMessageType()) {
            case thumb_image:
            case image:
                imageLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                viewPagerItemRoot = (RelativeLayout) imageLayout.findViewById(R.id.view_pager_root);
                final ImageViewHolder imgHolder = new ImageViewHolder(imageLayout, zm.getMsgId());
                // Building an image page uses up the one-time autoplay chance that the video
                // branch checks.
                ifFirstOpened = false;
                File file = new File(zm.getFilePath());
                // The full file is shown only when it exists on disk and the transfer did not
                // fail; otherwise the message's thumbnail stands in.
                if (file.exists() && !zm.isMessageTransferStatusFaild()) {
                    imgHolder.fileExistContainer.setVisibility(View.VISIBLE);
                    imgHolder.fileNotFoundContainer.setVisibility(View.GONE);
                    // A valid GIF goes to the plain ImageView through Glide, loaded from the path
                    // that getGiphyFileStatus derives from the remote path. Any other image goes
                    // to the zoomable TouchImageView through imageLoader, so setImageLoader must
                    // have been called before a non-GIF image page is built.
                    if (zm.isValidGif()) {
                        imgHolder.imgDisplay.setVisibility(View.VISIBLE);
                        imgHolder.imgDisplayTouch.setVisibility(View.GONE);
                        Glide.with(MainApplication.Companion.getMainContext()).asGif().load(ZangiFileUtils.getGiphyFileStatus(zm.getFileRemotePath())).into(imgHolder.imgDisplay);
                    } else {
                        imgHolder.imgDisplay.setVisibility(View.GONE);
                        imgHolder.imgDisplayTouch.setVisibility(View.VISIBLE);
                        Log.i("====p ", "adapter load path: " + zm);
                        imageLoader.loadImage(zm, imgHolder.imgDisplayTouch, R.drawable.deletet_file);
                    }
                } else {
                    // With no thumbnail either, the not-found box replaces the whole media area.
                    Bitmap bitmap = zm.getThumbnail(activity);

                    if (bitmap != null) {
                        imgHolder.imgDisplayTouch.setImageBitmap(bitmap);
                        imgHolder.fileNotFoundContainer.setVisibility(View.GONE);
                        imgHolder.fileExistContainer.setVisibility(View.VISIBLE);
                    } else {
                        imgHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        imgHolder.fileExistContainer.setVisibility(View.GONE);
                    }
                }
                // Transfer state decides what shows in the info box. A low-data failure is checked
                // before the general failure test, so it gets its own retry text instead of the
                // upload or download failure text.
                if (zm.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage) {
                    imgHolder.showMediaLowBandUsage();
                } else if (zm.isMessageTransferStatusFaild()) {
                    imgHolder.showMediaFailed(zm.isIncoming());
                } else {
                    // A progress callback is registered only for a transfer that has an id above
                    // zero and is still sending or downloading. Otherwise the info box is simply
                    // hidden.
                    if (zm.getFileTransferId() > 0 && (zm.getTransferStatus() == MessageTransferStatus.transferSending || zm.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                        ZangiEngine.getInstance().getMessagingService().registerAwsCallback(zm, createAwsCallback(zm, imgHolder, this, activity));
                    }
                    imgHolder.showMediaInfo(false);
                }
                // Retry is wired to the info box and cancel to the cancel button on every image
                // page, whatever its state, so a later failure can reuse them.
                imgHolder.setOnRetryClickListener(zm);
                imgHolder.setOnCancelListener(zm);
                // The animation touch listener receives the raw touches, and the click listener
                // below toggles the action bar and bottom bar together.
                imgHolder.imgDisplayTouch.setOnTouchListener(animationTouchListener);
                imgHolder.imgDisplayTouch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actinBar.isShowing()) {
                            actinBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actinBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The GIF view gets the same bar toggle, since only one of the two image views is
                // visible at a time.
                imgHolder.imgDisplay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actinBar.isShowing()) {
                            actinBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actinBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The holder is stored for transfer events, and the view is tagged with the
                // message id so transferIdCreated can find it with findViewWithTag.
                holderMap.put(zm.getMsgId(), imgHolder);
                imageLayout.setTag(zm.getMsgId());
                break;
            case thumb_video:
            case video:
                imageLayout = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                viewPagerItemRoot = (RelativeLayout) imageLayout.findViewById(R.id.view_pager_root);
                // Each video page replaces the shared videoViewHolder and mediaController fields.
                // From here on they belong to this page, even if another page is the visible one.
                videoViewHolder = new VideoViewHolder(imageLayout, zm.getMsgId());
                mediaController = new MediaController(activity);
                videoViewHolder.fileExistContainer.setVisibility(View.VISIBLE);
                // The thumbnail is set first as the video's background, and setVideoBackground
                // also hides the play button. Branches below show the button again where playback
                // is possible.
                videoViewHolder.setVideoBackground(zm.getThumbPath());
                if (zm.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage) {
                    videoViewHolder.showMediaLowBandUsage();
                } else if (zm.isMessageTransferStatusFaild()) {
                    videoViewHolder.showMediaFailed(zm.isIncoming());
                } else {
                    // A thumbnail-only or pending message has no playable file yet, so the only
                    // setup is progress tracking for an active transfer.
                    if (zm.isThumbnailMessage() || zm.getStatus() == MessageStatus.pending) {
                        if (zm.getFileTransferId() > 0 && (zm.getTransferStatus() == MessageTransferStatus.transferSending || zm.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                            ZangiEngine.getInstance().getMessagingService().registerAwsCallback(zm, createAwsCallback(zm, videoViewHolder, this, activity));
                        }
                        videoViewHolder.showMediaInfo(false);
                    } else {
                        File f = new File(zm.getFilePath());
                        if (f.exists()) {
                            videoViewHolder.videoView.setVisibility(View.VISIBLE);
                            videoViewHolder.fileExistContainer.setVisibility(View.VISIBLE);
                            videoViewHolder.fileNotFoundContainer.setVisibility(View.GONE);
                            // Autoplay needs three things: the player is idle, the one-time flag
                            // is still set, and this page is the pager's current item. Example:
                            // the gallery opens on position 3 and that page is built first, so it
                            // starts. The video at position 4 then finds the flag cleared and
                            // shows its play button.
                            if (!videoViewHolder.videoView.isPlaying() && ifFirstOpened && position == viewPager.getCurrentItem()) {
                                // Clearing the thumbnail background lets the playing frames show
                                // through.
                                videoViewHolder.setVideoBackground(null);
                                videoViewHolder.videoView.setMediaController(mediaController);
                                videoViewHolder.videoView.start();
                                ifFirstOpened = false;
                            } else {
                                // Without autoplay the controller is detached so it cannot appear
                                // over a paused page, and the play button waits for a tap.
                                videoViewHolder.videoView.setMediaController(null);
                                videoViewHolder.playButton.setVisibility(View.VISIBLE);
                            }
                            videoViewHolder.showMediaInfo(false);
                            videoViewHolder.videoView.setVideoPath(zm.getFilePath());
                            // A local copy of this page's holder, because the videoViewHolder
                            // field may point to a later page by the time an error arrives.
                            final VideoViewHolder failingHolder = videoViewHolder;
                            // On a playback error the id is recorded as invalid and the page
                            // switches to the invalid-file message. Returning true marks the error
                            // handled, so VideoView shows no error dialog of its own.
                            videoViewHolder.videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                                if (validVideosMap == null) {
                                    validVideosMap = new HashMap<>();
                                }
                                // destroyVideoAfterScroll reads this entry to show the same
                                // message again when the page is selected later.
                                validVideosMap.put(zm.getMsgId(), false);
                                failingHolder.fileExistContainer.setVisibility(View.GONE);
                                failingHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                                failingHolder.fileNotFoundTitle.setText(R.string.croped_file);
                                failingHolder.fileNotFoundDescription.setText(R.string.croped_file_is_not_valid);
                                return true;
                            });
                            videoViewHolder.setPlayButtonListener(zm);
                            videoViewHolder.setVideoCompleteListener(zm);
                        } else {
                            // The file is missing, so the not-found texts replace the player.
                            videoViewHolder.fileExistContainer.setVisibility(View.GONE);
                            videoViewHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                            videoViewHolder.fileNotFoundTitle.setText(R.string.file_not_found);
                            videoViewHolder.fileNotFoundDescription.setText(R.string.file_not_found_desc);
                        }
                    }
                }
                // Retry and cancel are wired on every video page, whichever branch ran above.
                videoViewHolder.setOnRetryClickListener(zm);
                videoViewHolder.setOnCancelListener(zm);
                videoViewHolder.videoView.setOnTouchListener(animationTouchListener);
                videoViewHolder.videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actinBar.isShowing()) {
                            actinBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actinBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                holderMap.put(zm.getMsgId(), videoViewHolder);
                imageLayout.setTag(zm.getMsgId());
                break;
        }
        // Runs for any page built, but setTitle changes the title only when this position is the
        // current one.
        setTitle(zm, position);
        // imageLayout is null only for a message type without a page.
        if (imageLayout != null) {
            ((ViewPager) container).addView(imageLayout);
            // The root gets the same touch handling and bar toggle, so taps outside the media view
            // also show or hide the bars.
            imageLayout.setOnTouchListener(animationTouchListener);
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actinBar.isShowing()) {
                        actinBar.hide();
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        actinBar.show();
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return imageLayout;
    }

    /**
     * Chooses the action bar title for the selected page. Thumbnail types show the preview title
     * whenever the message is incoming. Full image and video types show it only for an incoming
     * message that is still pending. Every other case clears the title, for example an outgoing
     * full image.
     */
    private void setTitle(ZangiMessage zm, int position) {
        if (viewPager.getCurrentItem() != position) {
            return;
        }
        switch (zm.getMessageType()) {
            case thumb_image:
                if (zm.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case thumb_video:
                if (zm.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case image:
                if (zm.isIncoming() && zm.getStatus() == MessageStatus.pending) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case video:
                if (zm.isIncoming() && zm.getStatus() == MessageStatus.pending) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            default:
                activity.getSupportActionBar().setTitle("");
                break;
        }
    }

    /**
     * Must be called by the owner when the pager's selection changes; the adapter registers no
     * page listener of its own.
     */
    public void onPageSelected(int position) {
        setTitle(getCurrentItem(position), position);
        destroyVideoAfterScroll();
    }

    /**
     * After every playing video is paused, the newly selected page decides the icons. An image
     * page shows them unless its not-found box is visible and then returns. A video page first
     * hides its controller and pauses, then applies the same rule, taking any recorded playback
     * error into account.
     */
    private void destroyVideoAfterScroll() {
        // Any video still playing on another page is paused when the selection changes.
        for (BaseViewHolder h : holderMap.values()) {
            if (h instanceof VideoViewHolder && ((VideoViewHolder) h).videoView.isPlaying()) {
                ((VideoViewHolder) h).videoView.pause();
                ((VideoViewHolder) h).playButton.setVisibility(View.VISIBLE);
                ((VideoViewHolder) h).videoView.setMediaController(null);
            }
        }
        // Looks up the holder through the current item's message id, so the selected page must
        // already have been built.
        ZangiMessage m = getCurrentItem(viewPager.getCurrentItem());
        BaseViewHolder holder = holderMap.get(m.getMsgId());
        if (holder != null) {
            if (holder instanceof VideoViewHolder) {
                // The selected video becomes the shared holder, so the pause steps below and
                // restartMediaPlayer act on it.
                videoViewHolder = (VideoViewHolder) holder;
            } else if (holder instanceof ImageViewHolder) {
                imageViewHolder = (ImageViewHolder) holder;
                if (imageViewHolder.fileNotFoundContainer != null) {
                    if (delegate != null) {
                        if (imageViewHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                            delegate.setIconsVisibility(false);
                        } else {
                            delegate.setIconsVisibility(true);
                        }
                    }
                }
                return;
            } else {
                return;
            }
            // A visible controller is hidden first, and the video is paused only if the player
            // reports it can pause. Otherwise a playing video is paused directly.
            if (mediaController.isShowing()) {
                mediaController.hide();
                if (videoViewHolder != null && videoViewHolder.videoView.canPause()) {
                    videoViewHolder.videoView.pause();
                    videoViewHolder.playButton.setVisibility(View.VISIBLE);
                    videoViewHolder.videoView.setMediaController(null);
                }
            } else if (videoViewHolder.videoView.isPlaying()) {
                videoViewHolder.videoView.pause();
                videoViewHolder.playButton.setVisibility(View.VISIBLE);
                videoViewHolder.videoView.setMediaController(null);
            }
            if (videoViewHolder.fileNotFoundContainer != null) {
                if (delegate != null) {
                    // While no playback error has been recorded for this video, the icons follow
                    // the not-found box. A video whose id maps to false is shown as invalid again.
                    if (validVideosMap == null || !Boolean.FALSE.equals(validVideosMap.get(m.getMsgId()))) {
                        if (videoViewHolder.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                            delegate.setIconsVisibility(false);
                        } else {
                            delegate.setIconsVisibility(true);
                        }
                    } else if (validVideosMap.get(m.getMsgId()) != null && !validVideosMap.get(m.getMsgId())) {
                        // the video failed to play earlier, show it as invalid
                        videoViewHolder.fileExistContainer.setVisibility(View.GONE);
                        videoViewHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        videoViewHolder.fileNotFoundTitle.setText(R.string.croped_file);
                        videoViewHolder.fileNotFoundDescription.setText(R.string.croped_file_is_not_valid);
                        delegate.setIconsVisibility(false);
                    }
                }
            }
        }
    }

    /**
     * Ends any running transfer display: the progress ring stops and hides, cancel and play hide,
     * and the retry box appears. The retry text is the download one for an incoming message and
     * the upload one otherwise.
     */
    private static void failedMedia(final ZangiMessage zm, final BaseViewHolder holder) {
        holder.mediaProgressBar.setVisibility(View.GONE);
        holder.mediaProgressBar.stopAnimation();
        holder.cancelMediaButton.setVisibility(View.GONE);
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.playButton.setVisibility(View.GONE);
        }
        holder.showMediaFailed(zm.isIncoming());
    }

    /**
     * Fills the ring to 100 and waits for its animation to end before hiding the ring and cancel
     * and showing play on a video. It does nothing while any listener is attached, so repeated
     * completions never stack listeners.
     */
    private static void finishMediaProgress(final BaseViewHolder holder, final ApplicationGalleryBrowserAdapter adapter) {
        if (holder.mediaProgressBar.getListeners().size() == 0) {
            holder.mediaProgressBar.setProgress(100);
            holder.mediaProgressBar.addListener(new CircularProgressBarAdapter() {
                @Override
                public void onProgressUpdateEnd(float progress) {
                    super.onProgressUpdateEnd(progress);
                    // The listener removes itself, leaving the ring ready for a later completion.
                    holder.mediaProgressBar.removeListener(this);
                    holder.mediaProgressBar.setVisibility(View.GONE);
                    holder.cancelMediaButton.setVisibility(View.GONE);
                    if (holder instanceof VideoViewHolder) {
                        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                        videoViewHolder.playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shows the transfer controls before the first progress event: ring visible at 5, info box and
     * play hidden, cancel shown. The cast relies on a video message always having a
     * VideoViewHolder.
     */
    private static void prepareMediaAnimation(Context context, ZangiMessage zm, BaseViewHolder holder) {
        if (holder.mediaProgressBar.getVisibility() != View.VISIBLE) {
            holder.mediaProgressBar.setVisibility(View.VISIBLE);
        }
        if (holder.mediaInfoLayout.getVisibility() != View.GONE) {
            holder.mediaInfoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelMediaButton.getVisibility() != View.VISIBLE) {
            holder.cancelMediaButton.setVisibility(View.VISIBLE);
        }
        if (zm.isVideoMessage()) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            if (videoViewHolder.playButton.getVisibility() != View.GONE) {
                videoViewHolder.playButton.setVisibility(View.GONE);
            }
        }
        holder.mediaProgressBar.setProgress(5);
    }

    /**
     * Ignores ids with no built page. The message is read again from storage so the failed text
     * follows the stored incoming flag.
     */
    public void onFaildMedia(final String msgId) {
        BaseViewHolder holder = holderMap.get(msgId);
        if (holder != null) {
            Log.i("NEW_ANIM", "failedMedia TR");
            failedMedia(Engine.getInstance().getStorageService().getMessageById(msgId), holder);
        }
    }

    /**
     * After the ring finishes, notifyDataSetChanged rebuilds every page through POSITION_NONE, so
     * the finished page shows its file from its new state.
     */
    public void onCompleteMedia(final String msgId) {
        BaseViewHolder holder = holderMap.get(msgId);
        if (holder != null) {
            Log.i("NEW_ANIM", "finishMediaProgress TR");
            finishMediaProgress(holder, this);
            notifyDataSetChanged();
        }
    }

    /**
     * Forwards an external progress value to the page of that message, if one was built.
     */
    public void onProgressMedia(final String msgId, long progress) {
        BaseViewHolder holder = holderMap.get(msgId);
        if (holder != null) {
            Log.i("NEW_ANIM", "setMediaProgress TR");
            setMediaProgress(holder, progress);
        }
    }

    /**
     * Puts the page into its transferring look and sets the ring. Values at or below 5 are raised
     * to 5 so the ring never looks empty: 0 gives 5 and 40 stays 40. From createAwsCallback the
     * value is the bytesLoaded argument, passed through unchanged.
     */
    private static void setMediaProgress(BaseViewHolder holder, long progress) {
        if (holder.mediaProgressBar.getVisibility() != View.VISIBLE) {
            holder.mediaProgressBar.setVisibility(View.VISIBLE);
        }
        if (holder.mediaInfoLayout.getVisibility() != View.GONE) {
            holder.mediaInfoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelMediaButton.getVisibility() != View.VISIBLE) {
            holder.cancelMediaButton.setVisibility(View.VISIBLE);
        }
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            if (videoViewHolder.playButton.getVisibility() != View.GONE) {
                videoViewHolder.playButton.setVisibility(View.GONE);
            }
        }
        if (progress > 5) {
            holder.mediaProgressBar.setProgress(progress);
        } else {
            holder.mediaProgressBar.setProgress(5);
        }
    }

    /**
     * Returns true only when the current page is a video and playback could be paused. The current
     * page's holder is stored in the videoViewHolder field so restartMediaPlayer uses the same player.
     */
    public boolean stopMediaPlayer() {
        // Uses the pager's current position, so a video on a neighbouring page is never paused
        // here.
        ZangiMessage m = getCurrentItem(viewPager.getCurrentItem());
        if (m != null) {
            BaseViewHolder holder = holderMap.get(m.getMsgId());
            if (holder != null && holder instanceof VideoViewHolder && ((VideoViewHolder) holder).videoView.canPause()) {
                videoViewHolder = (VideoViewHolder) holder;
                videoViewHolder.videoView.pause();
                return true;
            }
        }
        return false;
    }

    /**
     * Resumes the video in videoViewHolder. Call it only after stopMediaPlayer returned true,
     * which guarantees that field holds the current page.
     */
    public void restartMediaPlayer() {
        videoViewHolder.videoView.start();
        videoViewHolder.playButton.setVisibility(View.GONE);
    }

    /**
     * Holder for image pages. The overrides below only delegate to the base class.
     */
    public class ImageViewHolder extends BaseViewHolder {
        ImageView imgDisplay;
        TouchImageView imgDisplayTouch;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public ImageViewHolder(View itemView, String msgId) {
            super(itemView, msgId);
            imgDisplay = (ImageView) itemView.findViewById(R.id.imgDisplay);
            imgDisplayTouch = (TouchImageView) itemView.findViewById(R.id.imgDisplay_touch);
            fileExistContainer = (RelativeLayout) itemView.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) itemView.findViewById(R.id.file_not_found_container);
        }

        @Override
        public void showMediaFailed(boolean download) {
            super.showMediaFailed(download);
        }

        @Override
        public void showMediaLowBandUsage() {
            super.showMediaLowBandUsage();
        }
    }

    /**
     * Holder for video pages: the player, its play button and the two boxes for a present or
     * missing file.
     */
    public class VideoViewHolder extends BaseViewHolder {
        VideoView videoView;
        Button playButton;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;
        private TextView fileNotFoundTitle;
        private TextView fileNotFoundDescription;

        public VideoViewHolder(View itemView, String msgId) {
            super(itemView, msgId);
            videoView = (VideoView) itemView.findViewById(R.id.video_view_id);
            playButton = (Button) itemView.findViewById(R.id.play_button_video_view);
            fileExistContainer = (RelativeLayout) itemView.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) itemView.findViewById(R.id.file_not_found_container);
            fileNotFoundTitle = (TextView) itemView.findViewById(R.id.tv_file_not_found);
            fileNotFoundDescription = (TextView) itemView.findViewById(R.id.tv_file_not_found_description);
        }

        /**
         * Uses the image file at thumbPath as the video's background, or clears the background for
         * null, and always hides the play button. Making the video visible is posted to the view's
         * queue, so it happens after the current UI work finishes.
         */
        public void setVideoBackground(String thumbPath) {
            playButton.setVisibility(View.GONE);
            if (thumbPath != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(MainApplication.Companion.getMainContext().getResources(), thumbPath));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(thumbPath));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
            }
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * When playback ends, the thumbnail comes back, the controller is detached and play shows.
         * The background call runs first because it hides the play button.
         */
        public void setVideoCompleteListener(final ZangiMessage zangiMessage) {
            videoView.setOnCompletionListener(mp -> {
                setVideoBackground(zangiMessage.getThumbPath());
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            });
        }

        /**
         * Play clears the thumbnail, attaches the shared controller and starts. When the local
         * file is gone, it plays a path built from the files directory, the message id and the
         * extension. An empty extension becomes ".mp4" for a video message and ".jpg" otherwise,
         * so id "abc" gives the files directory followed by "abc.mp4".
         */
        public void setPlayButtonListener(final ZangiMessage zm) {
            playButton.setOnClickListener(view -> {
                setVideoBackground(null);
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                File f = new File(zm.getFilePath());
                if (!f.exists()) {
                    String extension = zm.getExt();
                    if (TextUtils.isEmpty(extension)) {
                        if (zm.isVideoMessage()) {
                            extension = ".mp4";
                        } else {
                            extension = ".jpg";
                        }
                    }
                    String uri = ZangiFileUtils.getFileDirPath() + zm.getMsgId() + extension;
                    videoView.setVideoPath(uri);
                }
                videoView.start();
            });
        }

        @Override
        public void showMediaFailed(boolean download) {
            // Play is hidden before the retry box appears, so the two never show together.
            playButton.setVisibility(View.GONE);
            super.showMediaFailed(download);
        }

        @Override
        public void showMediaLowBandUsage() {
            playButton.setVisibility(View.GONE);
            super.showMediaLowBandUsage();
        }
    }

    /**
     * Views and actions shared by both page kinds: the info and retry box, the cancel button and
     * the progress ring.
     */
    public class BaseViewHolder {

        /**
         * Callback stored by transferIdCreated when it registers for this page's new transfer.
         */
        public AwsEventCallback awsCb;
        LinearLayout mediaInfoLayout;
        ImageView mediaInfoIcon;
        TextView mediaInfoTv;
        ImageView cancelMediaButton;
        CircularProgressBar mediaProgressBar;
        /**
         * Id of the message this holder displays. Callbacks from createAwsCallback act only while
         * it still matches their message.
         */
        String msgId = "";

        public BaseViewHolder(View itemView, String msgId) {
            mediaInfoLayout = (LinearLayout) itemView.findViewById(R.id.media_info_layout);
            mediaInfoIcon = (ImageView) itemView.findViewById(R.id.media_info_icon);
            mediaInfoTv = (TextView) itemView.findViewById(R.id.media_info_text);
            cancelMediaButton = (ImageView) itemView.findViewById(R.id.media_cancel_button);
            mediaProgressBar = (CircularProgressBar) itemView.findViewById(R.id.media_progress_bar);
            this.msgId = msgId;
        }

        public String getId() {
            return msgId;
        }

        public void setId(final String msgId) {
            this.msgId = msgId;
        }

        /**
         * Cancel changes state only when the messaging service confirms the cancel. The message is
         * then marked failed, the status is saved, and the page switches to its failed look.
         */
        public void setOnCancelListener(final ZangiMessage zm) {
            cancelMediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean cancel = Engine.getInstance().getMessagingService().cancelUploadProcess(zm);
                    if (cancel) {
                        zm.setTransferStatus(MessageTransferStatus.transferFailed);
                        Engine.getInstance().getStorageService().updateMessageTransferStatus(zm);
                        failedMedia(zm, BaseViewHolder.this);
                    }
                }
            });
        }

        /**
         * Retry downloads an incoming message again, and uploads an outgoing one again to the
         * message's chat and recipient.
         */
        public void setOnRetryClickListener(final ZangiMessage zm) {
            mediaInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (zm.isIncoming()) {
                        Engine.getInstance().getMessagingService().downloadFile(zm);
                    } else {
                        Engine.getInstance().getMessagingService().uploadFile(zm, zm.getChat(), zm.getTo());
                    }
                }
            });
        }

        /**
         * True selects the download icon and retry text, false the upload ones; either way the
         * info box is then shown.
         */
        public void showMediaFailed(boolean download) {
            if (download) {
                mediaInfoIcon.setImageResource(R.drawable.download_full_media_button);
                mediaInfoTv.setText(R.string.down_failed_retry);
            } else {
                mediaInfoIcon.setImageResource(R.drawable.upload_full_media_button);
                mediaInfoTv.setText(R.string.upl_failed_retry);
            }
            showMediaInfo(true);
        }

        /**
         * The low-data retry always uses the download icon.
         */
        public void showMediaLowBandUsage() {
            mediaInfoIcon.setImageResource(R.drawable.download_full_media_button);
            mediaInfoTv.setText(R.string.down_lowdata_retry);
            showMediaInfo(true);
        }

        /**
         * Visibility is changed only when it differs from the wanted state.
         */
        public void showMediaInfo(boolean isShow) {
            if (isShow) {
                if (mediaInfoLayout.getVisibility() != View.VISIBLE) {
                    mediaInfoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (mediaInfoLayout.getVisibility() != View.GONE) {
                    mediaInfoLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the transfer callback for one page. Progress, failure and completion are moved onto
     * the UI thread, and each applies only while the holder's id still equals the message's id,
     * compared without case. onCreateId only logs, and the last three events do nothing.
     */
    private static AwsEventCallback createAwsCallback(final ZangiMessage zm, final BaseViewHolder holder, final ApplicationGalleryBrowserAdapter adapter, Activity activity) {
        return new AwsEventCallback() {

            @Override
            public void onFailed(int key) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (zm.getMsgId().equalsIgnoreCase(holder.getId())) {
                            Log.i("NEW_ANIM", "failedMedia TR");
                            failedMedia(zm, holder);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int key, long bytesLoaded) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (zm.getMsgId().equalsIgnoreCase(holder.getId())) {
                            Log.i("NEW_ANIM", "setMediaProgress TR");
                            setMediaProgress(holder, bytesLoaded);
                        }
                    }
                });
            }

            @Override
            public void onCreateId(int key) {
                Log.i("NEW_ANIM", "prepareMediaAnimation TR");
            }

            @Override
            public void onComplete(int key, String path) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (zm.getMsgId().equalsIgnoreCase(holder.getId())) {
                            Log.i("NEW_ANIM", "finishMediaProgress TR");
                            finishMediaProgress(holder, adapter);
                            // A finished transfer rebuilds every page so this one shows the
                            // finished file.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onError(int key, Object error) {

            }

            @Override
            public void onLowMemory(int key) {

            }

            @Override
            public void onFetchFailed() {

            }
        };
    }

    /**
     * Acts only when the message is on the current page and its view is attached, which
     * findViewWithTag checks through the tag set in instantiateItem. It stores the transfer id,
     * registers a new callback for the page and shows the ring at 5.
     */
    public void transferIdCreated(final String msgId, final int transferId) {
        ZangiMessage m = getCurrentItem(viewPager.getCurrentItem());
        if (m != null && m.getMsgId().equals(msgId)) {
            if (viewPager.findViewWithTag(msgId) != null) {
                BaseViewHolder holder = holderMap.get(msgId);
                holder.awsCb = createAwsCallback(m, holder, this, activity);
                m.setFileTransferId(transferId);
                ZangiEngine.getInstance().getMessagingService().registerAwsCallback(m, holder.awsCb);
                prepareMediaAnimation(activity, m, holder);
            }
        }
    }

    /**
     * Swaps in a new message list and rebuilds all pages; positions now refer to the new list.
     */
    public void update(List<ZangiMessage> files) {
        this.imagePaths = files;
        notifyDataSetChanged();
    }

    public List<ZangiMessage> getImagePaths() {
        return imagePaths;
    }

    /**
     * Marks every page as gone on each notifyDataSetChanged, so the pager destroys and rebuilds
     * all live pages instead of keeping stale ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
