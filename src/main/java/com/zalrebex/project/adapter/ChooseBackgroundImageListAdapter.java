/*
 * Shows chat background choices in a grid, with a check mark over the selected one. Items are
 * sorted when they are set. An item with an empty path stands for the built-in default and is
 * drawn from the bitmap named a007.jpg, while other items are loaded by name through
 * BackgroundLoader. The selected path must be set before rows are bound, and the click listener
 * before any row is tapped, because both are used without null checks.
 */
package com.zalrebex.project.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.items.BackgroundItem;
import com.zalrebex.project.screens.utils.BackgroundLoader;

import java.util.ArrayList;
import java.util.Collections;

public class ChooseBackgroundImageListAdapter extends RecyclerView.Adapter<ChooseBackgroundImageListAdapter.ViewHolder> {
    private final ArrayList<BackgroundItem> mData = new ArrayList<>();
    private onListItemClickListener mListener;
    private final BackgroundLoader mBackgroundLoader;
    private String mSelectedItemPath;
    private String mJid;

    public ChooseBackgroundImageListAdapter() {
        super();
        mBackgroundLoader = new BackgroundLoader(MainApplication.Companion.getMainContext());
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(ArrayList<BackgroundItem> data) {
        mData.clear();
        // Sorts the caller's list in place by BackgroundItem.compareTo before copying it, so the
        // caller's order changes too.
        Collections.sort(data, BackgroundItem::compareTo);
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(onListItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Refreshes all rows, since the mark can move between any two positions.
     */
    public void setSelectedItemPath(String item) {
        mSelectedItemPath = item;
        notifyDataSetChanged();
    }

    public void setUserJid(String jid) {
        // Stores an empty string in place of null.
        mJid = TextUtils.isEmpty(jid) ? "" : jid;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        BackgroundItem item = mData.get(position);
        if (item.getPath().isEmpty()) {
            Bitmap bitmap = ZangiFileUtils.getChatDefaultBackgroundBitmap("a007.jpg", false);
            if (bitmap != null) {
                viewHolder.imageItem.setImageBitmap(bitmap);
            }
        } else {
            // The deletet_file drawable is passed to the loader as the fallback image.
            mBackgroundLoader.loadImage(item.getNameWithExtention(), viewHolder.imageItem, R.drawable.deletet_file);
        }
        // Both branches set visibility, so a recycled cell does not keep an old mark.
        if (mSelectedItemPath.equals(item.getPath())) {
            viewHolder.imageItemSelect.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageItemSelect.setVisibility(View.GONE);
        }

        // The selected value may also be the default file name, which marks the empty-path item.
        // For example, with "a007.jpg" selected, the default item gets the check even though its
        // path is "".
        if (mSelectedItemPath.equals("a007.jpg")) {
            if (item.getPath().isEmpty()) {
                viewHolder.imageItemSelect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_background_grid, parent, false);
        return new ViewHolder(view);
    }


    public interface onListItemClickListener {
        void onListItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageItem;

        ImageView imageItemSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.item_image);

            imageItemSelect = (ImageView) itemView.findViewById(R.id.item_image_select);


            itemView.setOnClickListener(view -> {


                // NO_POSITION is reported while the item is being removed or a layout is pending,
                // so such clicks are dropped.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onListItemClick(getAdapterPosition());
                }
            });

        }
    }

}
