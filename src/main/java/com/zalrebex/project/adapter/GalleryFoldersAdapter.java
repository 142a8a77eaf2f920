/*
 * Binds a sorted list of photo albums to folder tiles, each showing a cover thumbnail, the album
 * name and its photo count. Tile views are built in code rather than inflated, and their child
 * views are cached in a holder kept as the tag. Thumbnails go through a loader created per
 * adapter, which is given a default drawable for albums without a usable cover. Positions outside
 * the list render a blank tile instead of reading an album.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.ui.GalleryImagesAndVideoFoldersUI;
import com.zalrebex.project.screens.utils.AlbumsThumbnailsLoader;

import java.util.ArrayList;

public class GalleryFoldersAdapter extends BaseAdapter {

    private Context mContext;
    private AlbumsThumbnailsLoader albumsThumbnailsLoader;
    private ArrayList<AlbumEntry> albumsSorted = null;

    public GalleryFoldersAdapter(Context context, ArrayList<AlbumEntry> albumsSorted) {
        mContext = context;
        this.albumsSorted = albumsSorted;
        albumsThumbnailsLoader = new AlbumsThumbnailsLoader(mContext);
    }

    @Override
    public int getCount() {
        return albumsSorted.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // When no context was given, the application's main context is used to build the tile.
            if (mContext == null) {
                mContext = MainApplication.Companion.getMainContext();
            }
            holder = new ViewHolder();
            convertView = new GalleryImagesAndVideoFoldersUI(mContext);
            holder.imageView = (ImageView) convertView.findViewById(R.id.media_photo_image);
            holder.foldersName = (TextView) convertView.findViewById(R.id.album_name);
            holder.foldersCount = (TextView) convertView.findViewById(R.id.album_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only positions inside the list read an album; any other position gets the blank tile in
        // the else branch.
        if (!albumsSorted.isEmpty() && position < albumsSorted.size()) {
            AlbumEntry albumEntry = albumsSorted.get(position);
            PhotoEntry coverPhoto = albumEntry.coverPhoto;
            // A cover without a path is treated like a missing cover and loads the default
            // thumbnail.
            if (coverPhoto != null && coverPhoto.path != null) {
                albumsThumbnailsLoader.loadImage(coverPhoto, holder.imageView, R.drawable.def_imade_tumb);
            } else {
                albumsThumbnailsLoader.loadImage(null, holder.imageView, R.drawable.def_imade_tumb);
            }

            holder.foldersName.setText(albumEntry.bucketName);
            // The count is the number of photos in the album, turned into a string by
            // concatenation; an album with 12 photos shows "12".
            holder.foldersCount.setText(albumEntry.photos.size() + "");
        } else {
            albumsThumbnailsLoader.loadImage(null, holder.imageView, R.drawable.def_imade_tumb);
            holder.foldersName.setText(" ");
            holder.foldersCount.setText(" ");
        }

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Unlike getCount, this also treats a null list as empty.
        if (albumsSorted == null || albumsSorted.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView foldersCount;
        TextView foldersName;
    }
}
