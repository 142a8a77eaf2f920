/*
 * Supplies grid cells of video thumbnails and marks each cell as selected or not, based on the
 * screen manager's current selection. getView reuses a cell through the VideoViewHolder in its
 * tag, loads the thumbnail, and then applies the selection look. updateItem lets callers refresh
 * one visible cell after the selection changes without rebuilding the grid, using the GridView
 * passed to the constructor.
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
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;
import com.zalrebex.project.screens.utils.VideoThumbnailsLoader;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class VideoFilesThumbnailsAdapter extends BaseAdapter
{
    private ArrayList<VideoEntry> videos;
    private Context mContext;
    private VideoThumbnailsLoader albumsThumbnailsLoader;
    private GalleryScreenManager screenManager;
    /**
     * The grid this adapter fills; it is used only to find a visible child view in updateItem.
     */
    private GridView mTumbGrid;

    public VideoFilesThumbnailsAdapter(Context cnx,ArrayList<VideoEntry> videos, GalleryScreenManager screenManager,GridView videoTumbGrid)
    {
        mTumbGrid = videoTumbGrid;
        this.screenManager = screenManager;
        mContext = cnx;
        this.videos = videos;
        albumsThumbnailsLoader = new VideoThumbnailsLoader(mContext);
    }

    public int getCount()
    {
        return videos.size();
    }

    public VideoEntry getItem(int position)
    {
        return videos.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        VideoEntry entry = videos.get(position);
        return getViewImageOutgoing(position, convertView, parent, entry);
    }

    public int getViewTypeCount()
    {
        return 1;
    }

    /**
     * Builds a fresh cell and fills in the holder's view references; the entry and position are
     * not used here.
     */
    private View buildImageOutgoingView(final VideoEntry _videoEntry, final VideoViewHolder holder, ViewGroup parent, int position)
    {
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }
        View chatView = new GalleryImageAndVideoThumnalsAdapterUi(mContext);
        holder.tumbnailImage = (ImageView) chatView.findViewById(R.id.thumbImage);
        holder.hoverImage = chatView.findViewById(R.id.selected_image);
        holder.iconImage = (ImageView) chatView.findViewById(R.id.selected_icon);
        holder.tumbnailImage.invalidate();
        holder.hoverImage.invalidate();
        return chatView;
    }

    private void fillImageOutgoingView(final VideoEntry _videoEntry, final VideoViewHolder holder, int position)
    {
        albumsThumbnailsLoader.loadImage(_videoEntry, holder.tumbnailImage, R.drawable.def_imade_tumb);
    }

    static class VideoViewHolder
    {
        ImageView tumbnailImage;
        View hoverImage;
        ImageView iconImage;
    }

    private View getViewImageOutgoing(final int position, View convertView, ViewGroup parent, final VideoEntry _videoEntry)
    {
        View chatView = null;
        VideoViewHolder holder = null;

        if (convertView == null)
        {
            holder = new VideoViewHolder();
            chatView = buildImageOutgoingView(_videoEntry, holder, parent, position);
            chatView.setTag(holder);
        }
        else
        {
            chatView = convertView;
            holder = (VideoViewHolder) convertView.getTag();
        }

        // The thumbnail loads on every bind, so a recycled cell is pointed at the new entry before
        // its selection state is drawn.
        fillImageOutgoingView(_videoEntry, holder, position);
        updateImageOutgoingView(_videoEntry, holder, position);

        return chatView;
    }

    /**
     * The selection state is worked out from scratch on each call. Both branches therefore set the
     * icon visibility and the overlay color; dropping either would let a recycled cell keep the
     * previous entry's look.
     */
    private void updateImageOutgoingView(final VideoEntry _videoEntry, final VideoViewHolder holder, int position)
    {
        // Selection is detected by searching the serialized selected videos for this video's id
        Object selectionImages = screenManager.getSelectedVideos();
        // The whole selection is serialized to JSON on every call, so the cost grows with the
        // number of selected videos.
        Gson gson = new Gson();
        String selectionImage = gson.toJson(selectionImages);
        // Matches the literal JSON key and the id as text, not followed by a further digit.
        // Example: videoId 42 is searched as "videoId":42.
        if (Pattern.compile(Pattern.quote("\"videoId\":" + String.valueOf(_videoEntry.videoId)) + "(?!\\d)").matcher(selectionImage).find()) {
            holder.hoverImage.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            holder.iconImage.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.iconImage.setVisibility(View.GONE);
            holder.hoverImage.setBackgroundColor(Color.parseColor("#001976D1"));
        }

        holder.tumbnailImage.invalidate();
        holder.hoverImage.invalidate();
    }

    public void updateItem(VideoEntry _videoEntry)
    {
        if (_videoEntry == null)
        {
            return;
        }
        // indexOf finds the entry by equals, so the passed entry must equal one in the list;
        // otherwise nothing is redrawn.
        int index = videos.indexOf(_videoEntry);
        if (index < 0)
        {
            return;
        }
        try
        {
            // Converts the adapter index to a child index, because the grid holds children only
            // for its visible cells. Example: index 10 with a first visible position of 8 gives
            // child 2. A cell that has scrolled off screen gives null and is skipped, since
            // getView redraws it when it comes back.
            View view = mTumbGrid.getChildAt(index - mTumbGrid.getFirstVisiblePosition());
            if (view != null)
            {
                updateImageOutgoingView(_videoEntry, (VideoViewHolder) view.getTag(), index);
            }

        }
        catch (Exception e)
        {
            // If anything in the direct update throws, the whole grid is asked to redraw instead.
            notifyDataSetChanged();
        }
    }

}
