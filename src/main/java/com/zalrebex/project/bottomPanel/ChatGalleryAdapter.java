/*
 * Backs a grid of gallery photos and videos that the user can select for a chat, one toggle per
 * cell. onCreateViewHolder picks a photo or video cell layout from getItemViewType, and
 * onBindViewHolder loads the thumbnail and installs a click listener that goes through
 * addSelectedItem or removeSelectedItem. Those two methods keep mSelectedItems and the per-type
 * counters in step, and tell the fragment callback when the edit button should be shown or hidden.
 * Selecting a cell also puts a thumbnail into the shared image cache under the file's path, either
 * by copying a bitmap already cached or by building one on a background task.
 */
package com.zalrebex.project.bottomPanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.ChatGalleryFragment;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.screens.utils.AlbumsThumbnailsLoader;
import com.zalrebex.project.screens.utils.ImageCache;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.screens.utils.VideoThumbnailsLoader;
import com.zalrebex.project.utils.ChatUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "myLogs";

    /**
     * Items shown in the grid, replaced as a whole by setItems.
     */
    private List<ObjectType> mItems;
    /**
     * Current selection, returned as-is by getSelectedItems. Membership is tested with contains,
     * so it depends on ObjectType equality, and setItems does not clear it.
     */
    private List<ObjectType> mSelectedItems;

    private Activity mActivity;

    private ChatGalleryFragment.ImgEditBtnVisChangeCallback imgEditBtnVisChangeCallback;

    public List<ObjectType> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    final private int PHOTO_ENTRY_INT = 0;
    final private int VIDEO_ENTRY_INT = 1;

    private AlbumsThumbnailsLoader albumsThumbnailsLoader;
    private VideoThumbnailsLoader videoThumbnailsLoader;

    /**
     * Number of photos and videos added to mSelectedItems, so the mixing checks and the edit
     * button callback need no scan of the list.
     */
    private int videoSelectedCount = 0;
    private int imageSelectedCount = 0;

    public ChatGalleryAdapter(final Activity _activity,
                              final ChatGalleryFragment.ImgEditBtnVisChangeCallback _imgEditBtnVisChangeCallback) {
        mItems = new ArrayList<>();
        mSelectedItems = new ArrayList<>();
        albumsThumbnailsLoader = new AlbumsThumbnailsLoader(_activity, ZangiFileUtils.GRID_VIEW_IMAGE_SIZE);
        videoThumbnailsLoader = new VideoThumbnailsLoader(_activity);
        mActivity = _activity;
        imgEditBtnVisChangeCallback = _imgEditBtnVisChangeCallback;
    }

    /**
     * Outcomes of addSelectedItem; the click listener maps each one to a checked cell, an
     * unchanged cell or a toast.
     */
    enum AddSelectedItemEnum {
        MAX_COUNT_LIMIT,
        VIDEO_WITH_PHOTO_LIMIT,
        VIDEO_WITH_VIDEO_LIMIT,
        ADDED_SUCCESSFUL,
        ADDED_UNSUCCESSFUL
    }

    /**
     * Checks run in order: the count limit first, then the photo/video mixing rule, then the list
     * add. The first check that fails decides the result, and nothing is changed in that case.
     */
    private AddSelectedItemEnum addSelectedItem(ObjectType _item) {
        final int maxCount = ProjectUtils.getMaxCountForSendMedia();
        // Premium users skip the limit. For example, with a maximum of 10 and 10 items already
        // selected, a non-premium user gets MAX_COUNT_LIMIT, while a premium user goes on to the
        // next checks.
        if (mSelectedItems.size() >= maxCount && !PremiumManager.INSTANCE.isPremium()) return AddSelectedItemEnum.MAX_COUNT_LIMIT;

        // Photos and videos cannot be selected together
        switch (_item.getType()) {
            case PHOTO_ENTRY:
                if (videoSelectedCount != 0)
                    return AddSelectedItemEnum.VIDEO_WITH_PHOTO_LIMIT;

                break;
            case VIDEO_ENTRY:
                if (imageSelectedCount != 0)
                    return AddSelectedItemEnum.VIDEO_WITH_PHOTO_LIMIT;

                break;
            // Any type that is neither a photo nor a video is refused with the same mixing code.
            default:
                return AddSelectedItemEnum.VIDEO_WITH_PHOTO_LIMIT;
        }


        // The counters and the callback change only when the list accepted the item.
        if (mSelectedItems.add(_item)) {
            switch (_item.getType()) {
                case PHOTO_ENTRY:
                    // The edit button is made visible when the first item of a type is added, not
                    // on every add.
                    if (imageSelectedCount == 0)
                        imgEditBtnVisChangeCallback.imgEditBtnVisChange(View.VISIBLE);
                    imageSelectedCount++;
                    break;
                case VIDEO_ENTRY:
                    if (videoSelectedCount == 0)
                        imgEditBtnVisChangeCallback.imgEditBtnVisChange(View.VISIBLE);
                    videoSelectedCount++;
                    break;
                default:
                    break;
            }
            return AddSelectedItemEnum.ADDED_SUCCESSFUL;
        } else {
            return AddSelectedItemEnum.ADDED_UNSUCCESSFUL;
        }
    }

    /**
     * Returns whether the item was in the selection. Only then is its type's counter decremented,
     * and the edit button is hidden once that counter reaches zero. Other types leave the counters
     * unchanged.
     */
    private boolean removeSelectedItem(ObjectType _item) {
        boolean result;
        if (result = mSelectedItems.remove(_item)) {
            switch (_item.getType()) {
                case PHOTO_ENTRY:
                    imageSelectedCount--;
                    if (imageSelectedCount == 0)
                        imgEditBtnVisChangeCallback.imgEditBtnVisChange(View.GONE);
                    break;
                case VIDEO_ENTRY:
                    videoSelectedCount--;
                    if (videoSelectedCount == 0)
                        imgEditBtnVisChangeCallback.imgEditBtnVisChange(View.GONE);
                    break;
            }
        }
        return result;
    }

    /**
     * Resets both counters along with the list, hides the edit button, and rebinds every cell so
     * each one is drawn unchecked.
     */
    public void clearSelectedItems() {
        videoSelectedCount = 0;
        imageSelectedCount = 0;
        mSelectedItems.clear();
        imgEditBtnVisChangeCallback.imgEditBtnVisChange(View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every type other than VIDEO_ENTRY, including non-photo types, gets the photo layout.
        ObjectType objectType = mItems.get(position);
        switch (objectType.getType()) {
            case VIDEO_ENTRY:
                return VIDEO_ENTRY_INT;
            default:
                return PHOTO_ENTRY_INT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ObjectType item = mItems.get(position);

        // This cast works for both view types, because VideoGalleryViewHolder extends
        // ChatGalleryViewHolder.
        final ChatGalleryViewHolder viewHolder = (ChatGalleryViewHolder) holder;

        switch (holder.getItemViewType()) {
            case PHOTO_ENTRY_INT:
                viewHolder.getImageView().buildDrawingCache(true);

                albumsThumbnailsLoader.loadImage(item, viewHolder.getImageView(), R.drawable.def_imade_tumb);
                break;

            case VIDEO_ENTRY_INT:
                viewHolder.getImageView().buildDrawingCache(true);

                videoThumbnailsLoader.loadImage(item, viewHolder.getImageView(), R.drawable.def_imade_tumb);

                VideoGalleryViewHolder videoGalleryViewHolder = (VideoGalleryViewHolder) holder;
                // The cast assumes that items of type VIDEO_ENTRY are VideoEntry instances.
                videoGalleryViewHolder.mDurationTv.setText(
                        ZangiFileUtils.humanReadableDuration(((VideoEntry) item).getDuration()));
                break;

            default:
                // skip
        }

        // Snapshot taken at bind time, used only to draw the initial state. The listener checks
        // the live list again, because the selection can change between bind and click.
        final boolean isSelected = mSelectedItems.contains(item);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the bind-time flag. It starts false, so a refused add (limit,
                // mixing or failed add) leaves the cell drawn unchecked.
                boolean isSelected = false;
                if (mSelectedItems.contains(item)) {
                    // A successful removal gives false, so the cell is drawn unchecked.
                    isSelected = !removeSelectedItem(item);
                } else {
                    AddSelectedItemEnum addedResult = addSelectedItem(item);
                    switch (addedResult) {
                        case ADDED_UNSUCCESSFUL:
                            break;
                        case ADDED_SUCCESSFUL:
                            isSelected = true;
                            break;
                        case MAX_COUNT_LIMIT:
                            // The limit message is filled with the same maximum that
                            // addSelectedItem checked against.
                            String maxSelectedStr = String.format(Locale.getDefault(),
                                    MainApplication.Companion.getMainContext().getString(R.string.gallery_selected_items_limit),
                                    ProjectUtils.getMaxCountForSendMedia());
                            BaseScreen.showCustomToast(MainApplication.Companion.getMainContext(), maxSelectedStr);
                            break;
                        case VIDEO_WITH_PHOTO_LIMIT:
                            BaseScreen.showCustomToast(MainApplication.Companion.getMainContext(), R.string.gallery_image_or_video_limit);
                            break;
                        case VIDEO_WITH_VIDEO_LIMIT:
                            BaseScreen.showCustomToast(MainApplication.Companion.getMainContext(), R.string.gallery_video_limit);
                            break;
                    }
                }

                // The clicked cell is redrawn directly, with no notify call.
                if (isSelected) {
                    viewHolder.getCheckBox().setImageResource(R.drawable.check_box_checked);
                    viewHolder.getmImageViewMask().setVisibility(View.VISIBLE);

                    if (item instanceof VideoEntry) {
                        VideoEntry videoEntry = (VideoEntry) item;
                        // The bitmap cached under the item's String.valueOf key is copied as a
                        // mutable bitmap and stored under the file path, so lookups by path find a
                        // thumbnail.
                        Bitmap btm = ImageLoader.getImageCache().getBitmapFromMemCache(String.valueOf(item));
                        if (btm != null) {
                            Bitmap b = btm.copy(btm.getConfig(), true);
                            ImageLoader.getImageCache().addBitmapToCache(videoEntry.path, b);
                        } else {
                            // On a cache miss, the thumbnail is built from the file path on a
                            // background task instead of the main thread.
                            new GetThumnail(videoEntry.path, true).execute();
                        }
                    } else if (item instanceof PhotoEntry) {
                        PhotoEntry photoEntry = (PhotoEntry) item;
                        Bitmap btm = ImageLoader.getImageCache().getBitmapFromMemCache(String.valueOf(item));
                        if (btm != null) {
                            Bitmap b = btm.copy(btm.getConfig(), true);
                            ImageLoader.getImageCache().addBitmapToCache(photoEntry.path, b);
                        } else {
                            new GetThumnail(photoEntry.path, false).execute();
                        }
                    }
                } else {
                    viewHolder.getCheckBox().setImageResource(R.drawable.check_box_gallery);
                    viewHolder.getmImageViewMask().setVisibility(View.GONE);
                }
            }
        });

        // Every bind sets both the checkbox and the mask, so a recycled holder never keeps the
        // previous item's state.
        if (isSelected) {
            viewHolder.getCheckBox().setImageResource(R.drawable.check_box_checked);
            viewHolder.getmImageViewMask().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getCheckBox().setImageResource(R.drawable.check_box_gallery);
            viewHolder.getmImageViewMask().setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case PHOTO_ENTRY_INT:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_gallery_adapter_item, parent, false);
                viewHolder = new ChatGalleryViewHolder(v);
                break;
            case VIDEO_ENTRY_INT:
                View videoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_gallery_adapter_video_item, parent, false);
                viewHolder = new VideoGalleryViewHolder(videoView);
                break;
            default:
                // Null is reached only for codes other than the two that getItemViewType returns.
                viewHolder = null;
        }
        return viewHolder;
    }

    public void setItems(List<ObjectType> _items) {
        // Keeps the given list itself and rebinds all cells. Selected items stay selected and are
        // matched again by equality.
        mItems = _items;
        notifyDataSetChanged();
    }

    /**
     * Looks up the cell's image, selection mask and checkbox once per holder, so binding does no
     * view searches.
     */
    private class ChatGalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private ImageView mImageViewMask;
        private ImageView mCheckBox;

        ChatGalleryViewHolder(View itemView) {
            super(itemView);
            setImageView((ImageView) itemView.findViewById(R.id.image_view));
            setImageViewMask((ImageView) itemView.findViewById(R.id.image_view_selected_mask));
            setCheckBox((ImageView) itemView.findViewById(R.id.selected_icon));
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public ImageView getmImageViewMask() {
            return mImageViewMask;
        }

        public void setImageViewMask(ImageView mImageViewMask) {
            this.mImageViewMask = mImageViewMask;
        }

        public ImageView getCheckBox() {
            return mCheckBox;
        }

        public void setImageView(ImageView _imageView) {
            mImageView = _imageView;
        }

        public void setCheckBox(ImageView _checkBox) {
            mCheckBox = _checkBox;
        }
    }

    /**
     * Video cells add a duration label on top of the photo cell views.
     */
    private class VideoGalleryViewHolder extends ChatGalleryViewHolder {
        private TextView mDurationTv;

        VideoGalleryViewHolder(View itemView) {
            super(itemView);
            this.mDurationTv = itemView.findViewById(R.id.video_duration_tv);
        }
    }

    /**
     * Being static, the task holds no reference to the adapter or the activity. Its work is only
     * to fill the shared cache.
     */
    private static class GetThumnail extends AsyncTask<Void, Void, Void> {

        private ImageCache imageCache;
        private String filePath;
        private Boolean isVideo;

        public GetThumnail(String filePath, Boolean isVideo) {
            this.imageCache = ImageLoader.getImageCache();
            this.filePath = filePath;
            this.isVideo = isVideo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cache is checked again on the background thread, so a thumbnail added after the
            // task was created is not built a second time.
            if (imageCache.getBitmapFromMemCache(filePath) == null) {
                Bitmap btm = ChatUtils.createThumbnails(filePath, isVideo);
                imageCache.addBitmapToCache(filePath, btm);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
        }
    }

    /**
     * Resets only the two counters; mSelectedItems and the edit button visibility stay as they
     * are.
     */
    public void removeSelected() {
        imageSelectedCount = 0;
        videoSelectedCount = 0;
    }
}
