/*
 * Supplies rows for a list of video albums, each row showing a thumbnail of the album's first
 * video, the album's bucket name and its number of videos. Rows are built in code as
 * GalleryImagesAndVideoFoldersUI views and reused through a ViewHolder kept in the view tag. A
 * single VideoThumbnailsLoader is shared across all rows to load the thumbnails.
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
import com.zalrebex.project.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.screens.ui.GalleryImagesAndVideoFoldersUI;
import com.zalrebex.project.screens.utils.VideoThumbnailsLoader;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {
    private ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted = null;
    private Context mContext;
    private VideoThumbnailsLoader albumsThumbnailsLoader;

    public VideoFilesFoldersAdapter(Context cnx, ArrayList<VideoFilesFoldersFragment.AlbumEntry> albums) {
        mContext = cnx;
        albumsSorted = albums;
        albumsThumbnailsLoader = new VideoThumbnailsLoader(mContext);
    }

    public int getCount() {
        return albumsSorted.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // When the adapter was given no context, the application's main context is used to
            // build the row.
            if (mContext == null) {
                mContext = MainApplication.Companion.getMainContext();
            }
            convertView = new GalleryImagesAndVideoFoldersUI(mContext);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.media_photo_image);
            viewHolder.foldersName = (TextView) convertView.findViewById(R.id.album_name);
            viewHolder.foldersCount = (TextView) convertView.findViewById(R.id.album_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        VideoFilesFoldersFragment.AlbumEntry album = albumsSorted.get(position);

        // Each album must hold at least one video, since the first entry is read without a size
        // check. A null entry or path skips loading, which leaves whatever thumbnail the recycled
        // view last showed.
        VideoEntry _video = album.getVideos().get(0);
        if (_video != null && _video.path != null)
            albumsThumbnailsLoader.loadImage(album.getVideos().get(0), viewHolder.imageView, R.drawable.def_imade_tumb);
        viewHolder.foldersName.setText(album.bucketName);
        // The count is the size of the album's video list, turned into text by string
        // concatenation.
        viewHolder.foldersCount.setText("" + album.videos.size());

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // A null album list also counts as empty here.
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    @Override
    public VideoFilesFoldersFragment.AlbumEntry getItem(int position) {
        return albumsSorted.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are list positions.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView foldersName;
        TextView foldersCount;
    }
}
