/*
 * Fills a grid with photo thumbnails and overlays a selection highlight and icon on photos that
 * the shared selection manager reports as chosen. Each getView builds or reuses a tile, then loads
 * the thumbnail and applies the selection state as two separate steps. updateItem repaints one
 * photo's selection in place by finding its on-screen tile in the grid passed to the constructor,
 * without rebinding the whole grid. getCount treats a null photo list as zero items.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.sms.gallery.GallerySelectedManager;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;
import com.zalrebex.project.screens.utils.AlbumsThumbnailsLoader;

import java.util.ArrayList;

public class GalleryImageThumbnailAdapter extends BaseAdapter {

    private Context mContext;
    ArrayList<PhotoEntry> photos;
    private GridView mTumbGrid;
    private GalleryScreenManager screenManager;
    private AlbumsThumbnailsLoader albumsThumbnailsLoader;

    public GalleryImageThumbnailAdapter(GalleryScreenManager manager, Context cnx, ArrayList<PhotoEntry> _photos, GridView imageTumbGrid) {
        mContext = cnx;
        mTumbGrid = imageTumbGrid;
        screenManager = manager;
        photos = _photos;
        albumsThumbnailsLoader = new AlbumsThumbnailsLoader(mContext);
    }

    /**
     * Reuses the recycled view and its holder when present; otherwise it builds a fresh tile. Both
     * paths then reload the thumbnail and the selection state, since a recycled tile still shows
     * the previous photo.
     */
    private View getViewImageOutgoing(final int position, View _convertView, ViewGroup parent, final PhotoEntry _photoEntry) {
        View v = null;
        ViewHolder holder = null;

        if (_convertView == null) {
            holder = new ViewHolder();
            v = buildImageOutgoingView(_photoEntry, holder, parent, position);
            v.setTag(holder);
        } else {
            v = _convertView;
            holder = (ViewHolder) _convertView.getTag();
        }
        fillImageOutgoingView(_photoEntry, holder, position);
        updateImageOutgoingView(_photoEntry, holder, position);
        return v;
    }

    static class ViewHolder {
        ImageView tumbnailImage;
        View hoverImage;
        ImageView iconImage;
    }

    /**
     * Creates the tile in code, falling back to the application's main context when none was
     * given, and caches its three child views in the holder.
     */
    private View buildImageOutgoingView(final PhotoEntry _photoEntry, final ViewHolder holder, ViewGroup parent, int position) {
        View view;
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }
        view = new GalleryImageAndVideoThumnalsAdapterUi(mContext);
        holder.tumbnailImage = (ImageView) view.findViewById(R.id.thumbImage);
        holder.hoverImage = view.findViewById(R.id.selected_image);
        holder.iconImage = (ImageView) view.findViewById(R.id.selected_icon);
        holder.tumbnailImage.invalidate();
        holder.hoverImage.invalidate();
        view.setTag(holder);
        return view;
    }

    private void fillImageOutgoingView(final PhotoEntry _photoEntry, final ViewHolder holder, int position) {
        albumsThumbnailsLoader.loadImage(_photoEntry, holder.tumbnailImage, R.drawable.def_imade_tumb);
    }

    private void updateImageOutgoingView(final PhotoEntry _photoEntry, final ViewHolder holder, int position) {
        // Selection is looked up in the shared manager on each call, so the overlay follows the
        // manager's current contents.
        boolean containsPath = GallerySelectedManager.INSTANCE.isContains(_photoEntry);
        if (containsPath) {
            // Semi-transparent white (alpha 0x88) lightens a selected photo; the other branch uses
            // alpha 0x00, a fully transparent overlay.
            holder.hoverImage.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            holder.iconImage.setVisibility(View.VISIBLE);
        } else {
            holder.hoverImage.setBackgroundColor(Color.parseColor("#001976D1"));
            holder.iconImage.setVisibility(View.GONE);
        }
        holder.tumbnailImage.invalidate();
        holder.hoverImage.invalidate();
    }

    @Override
    public int getCount() {
        return this.photos == null ? 0 : photos.size();
    }

    @Override
    public PhotoEntry getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View _convertView, ViewGroup parent) {
        final PhotoEntry _photoEntry = photos.get(position);
        return getViewImageOutgoing(position, _convertView, parent, _photoEntry);
    }

    /**
     * Null photos are ignored, and a photo not in the list (indexOf returns -1) does nothing.
     */
    public void updateItem(PhotoEntry _photoEntry) {
        if (_photoEntry == null) {
            return;
        }

        int i = photos.indexOf(_photoEntry);
        if (i >= 0) {
            try {
                // Grid children exist only for visible tiles, so the list index is shifted by the
                // first visible position. For example, photo 25 with position 20 first on screen
                // is child 5. An off-screen photo yields no child and is skipped.
                View v = mTumbGrid.getChildAt(i - mTumbGrid.getFirstVisiblePosition());
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    updateImageOutgoingView(_photoEntry, holder, i);
                }
            } catch (Exception ex) {
                // Any failure while reaching the tile falls back to a full refresh of the grid.
                notifyDataSetChanged();
            }
        }
    }
}
