/*
 * Feeds the thumbnail strip of the image editing screen, where each entry is a photo or a video
 * model. Photo thumbnails go through a size-aware loader with a cache of request objects keyed by
 * path, and video thumbnails come from MediaStore. Tapping a thumbnail moves the activity's view
 * pager to that position and moves the strip's highlight, a mask overlay plus a remove button.
 * currentPosition records the highlight: setSelectedItemPosition changes holders already on
 * screen, and onViewAttachedToWindow reapplies the state to holders that scroll in later. The
 * recycler view, view pager and draw state are read back from the owning activity.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.FileWorker.ImageTransferModel;
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.sms.gallery.MultiSizeImageLoader;
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.project.screens.sms.gallery.model.MultySizeImageObj;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditRecyclerAdapter extends RecyclerView.Adapter<ImageEditRecyclerAdapter.ViewHolder> {
    private List<ImageVideoTransferModel> listAllItems;

    private List<PhotoEntry> listItems;
    private List<VideoEntry> listItemsVideo;
    private ZangiImageEditActivity listener;

    /**
     * Starts at 0, so the first thumbnail counts as selected before any tap.
     */
    private int currentPosition = 0;
    private boolean isFirstCreate = true;
    private MultiSizeImageLoader mMultiSizeImageLoader;
    /**
     * Keyed by file path, so rebinding a photo reuses its earlier request object instead of
     * building a new one each time it scrolls back into view.
     */
    private Map<String, Object> multiSizeImageObjMap = new HashMap<>();
    private int bul;

    /**
     * Wraps each PhotoEntry in an ImageTransferModel so binding works from the single listAllItems
     * list whatever constructor was used.
     */
    public ImageEditRecyclerAdapter(ZangiImageEditActivity _listenerActivity, List<PhotoEntry> _listItems) {
        this.listener = _listenerActivity;
        this.listItems = _listItems;
        this.listAllItems = new ArrayList<>();
        for (PhotoEntry entry : _listItems) {
            ImageTransferModel model = new ImageTransferModel();
            model.setGalleryObject(entry);
            listAllItems.add(model);
        }
        mMultiSizeImageLoader = new MultiSizeImageLoader(listener, ProjectUtils.dpToPx(100));
        bul = -1;
    }

    /**
     * Keeps the caller's list as is, so later changes the caller makes to that list show up here.
     */
    public ImageEditRecyclerAdapter(ZangiImageEditActivity _listenerActivity, List<ImageVideoTransferModel> _listItems, int _bul) {
        this.listener = _listenerActivity;
        this.listAllItems = _listItems;
        mMultiSizeImageLoader = new MultiSizeImageLoader(listener, ProjectUtils.dpToPx(100));
        bul = _bul;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImageView;
        private ImageView thumbnailImageViewMasc;
        private ImageView removeBtn;

        public ViewHolder(View v) {
            super(v);
            this.thumbnailImageView = v.findViewById(R.id.thumbnail_imageView);
            this.thumbnailImageViewMasc = v.findViewById(R.id.thumbnail_imageView_mask);
            this.removeBtn = v.findViewById(R.id.remove_btn);
            // Every holder gets the same activity click listener for its remove button.
            removeBtn.setOnClickListener(listener.getMClickListener());
        }
    }

    public Object getItem(int _position) {
        return listAllItems.get(_position);
    }

    @Override
    public int getItemCount() {
        return listAllItems.size();
    }

    /**
     * Only swaps the list reference and triggers no refresh, so rows already bound keep their old
     * content until the adapter is notified.
     */
    public void setListItems(List<ImageVideoTransferModel> listItems) {
        this.listAllItems = listItems;
    }

    public void setListItemsVideo(List<VideoEntry> listItemsVideo) {
        this.listItemsVideo = listItemsVideo;
    }

    public void setSelectedItemPosition(int position) {
        // Hides the old highlight before showing the new one, so when position equals
        // currentPosition the final state is visible rather than hidden.
        updateItem(currentPosition, View.GONE);
        updateItem(position, View.VISIBLE);
        currentPosition = position;
    }

    public void updateItem(int position, int val) {
        RecyclerView recyclerView = listener.getMyRecyclerView();
        ViewHolder viewHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        // A holder is null when that position is not laid out, for example scrolled off screen;
        // the highlight is then applied in onViewAttachedToWindow once it appears.
        if (viewHolder == null) {
            return;
        }
        viewHolder.thumbnailImageViewMasc.setVisibility(val);
        viewHolder.removeBtn.setVisibility(val);
    }

    @Override
    public void onBindViewHolder(final ViewHolder _holder, final int _position) {
        ImageVideoTransferModel item = (ImageVideoTransferModel) getItem(_position);
        if (item.getGalleryObject().getType() == ObjTypesEnum.PHOTO_ENTRY) {
            final PhotoEntry entry = (PhotoEntry) item.getGalleryObject();
            int size = ZangiFileUtils.IMAGE_EDIT_SMALL_SIZE;
            if (multiSizeImageObjMap.containsKey(entry.path)) {
                mMultiSizeImageLoader.loadImage(multiSizeImageObjMap.get(entry.path), _holder.thumbnailImageView, R.drawable.file_not_found);
            } else {
                // Requests a bitmap at four times the small edit size in each dimension: a size of
                // s becomes an s*4 by s*4 request.
                MultySizeImageObj multySizeImageObj = new MultySizeImageObj(entry.path, size * 4, size * 4);
                multiSizeImageObjMap.put(entry.path, multySizeImageObj);
                mMultiSizeImageLoader.loadImage(multySizeImageObj, _holder.thumbnailImageView, R.drawable.file_not_found);
            }
            _holder.thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Taps are ignored while the activity is in draw mode, so the page cannot
                    // change during drawing.
                    if (listener.getIsInDrawState()) {
                        return;
                    }
                    // Checks the page the pager currently shows, not the tapped one, so a video
                    // playing there is stopped before the pager leaves it.
                    if ((((ImageVideoTransferModel) getItem(listener.getMyViewPager().getCurrentItem())).getGalleryObject().getType() == ObjTypesEnum.VIDEO_ENTRY)) {
                        listener.getViewParAdapter().stopCurrentVideo(_position, listener.getMyViewPager());
                    }
                    listener.getMyViewPager().setCurrentItem(_position);
                    listener.getImageEditRecyclerAdapter().setSelectedItemPosition(_position);
                }
            });

            // A one-time flag, cleared by whichever branch binds position 0 first, so the first
            // item is shown highlighted on the initial layout.
            if (isFirstCreate && _position == 0) {
                isFirstCreate = false;
                _holder.thumbnailImageViewMasc.setVisibility(View.VISIBLE);
                _holder.removeBtn.setVisibility(View.VISIBLE);
            }
        } else if (item.getGalleryObject().getType() == ObjTypesEnum.VIDEO_ENTRY) {
            VideoEntry entry = (VideoEntry) item.getGalleryObject();
            int size = ZangiFileUtils.IMAGE_EDIT_SMALL_SIZE;

            // Video thumbnails are fetched during binding instead of through the image loader, so
            // they are not cached by multiSizeImageObjMap.
            Bitmap bmThumbnail;
            if (entry != null) {
                // Looks up the MediaStore mini thumbnail by the entry's videoId.
                bmThumbnail = MediaStore.Video.Thumbnails.getThumbnail(listener.getContentResolver(), entry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                bmThumbnail = ThumbnailUtils.createVideoThumbnail(entry.path, MediaStore.Images.Thumbnails.MINI_KIND);
            }

            _holder.thumbnailImageView.setImageBitmap(bmThumbnail);
            _holder.thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (listener.getIsInDrawState()) {
                        return;
                    }
                    if ((((ImageVideoTransferModel) getItem(listener.getMyViewPager().getCurrentItem())).getGalleryObject().getType() == ObjTypesEnum.VIDEO_ENTRY)) {
                        listener.getViewParAdapter().stopCurrentVideo(_position, listener.getMyViewPager());
                    }
                    listener.getMyViewPager().setCurrentItem(_position);
                    listener.getImageEditRecyclerAdapter().setSelectedItemPosition(_position);
                }
            });

            if (isFirstCreate && _position == 0) {
                isFirstCreate = false;
                _holder.thumbnailImageViewMasc.setVisibility(View.VISIBLE);
                _holder.removeBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_edit_recycler_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // Recycled holders can carry visibility left over from an earlier position, so both
        // branches set the mask and remove button explicitly.
        int pos = holder.getLayoutPosition();
        if (pos != currentPosition) {
            holder.thumbnailImageViewMasc.setVisibility(View.GONE);
            holder.removeBtn.setVisibility(View.GONE);
        } else {
            holder.thumbnailImageViewMasc.setVisibility(View.VISIBLE);
            holder.removeBtn.setVisibility(View.VISIBLE);
        }
        super.onViewAttachedToWindow(holder);
    }

}
