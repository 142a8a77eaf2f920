/*
 * Feeds a RecyclerView of recent stickers, one ImageView per item, each a third of the screen
 * width wide and 40 dp tall per vertical cell count. processBitmap first tries a bundled PNG asset
 * in the density folder and, on IOException, decodes a file under the stickers directory instead.
 * A click reports the position captured at bind time to the OnItemClicked listener. setData swaps
 * the list without notifying the adapter, so callers must notify it themselves.
 */
package com.zalrebex.project.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerRecentStickersGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private OnItemClicked listener;
    public ArrayList<RecentStickersItem> data = new ArrayList<>();
    ImageLoader stickerLoader;
    private int[] sizes;
    private int minWidth;
    private int maxWidth;
    private int rowWidth;

    public interface OnItemClicked {
        void onRecentItemClick(int position);
    }

    public StickerRecentStickersGridAdapter(OnItemClicked _listener, ArrayList<RecentStickersItem> _data, final Context _context) {
        this.context = _context;
        this.listener = _listener;
        this.data = _data;
        stickerLoader = new ImageLoader(_context, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap b = null;
                // Asset path is the density folder, a slash, the item name and ".png".
                String assetPath = ZangiFileUtils.getAssetsDensityName(mContext) + "/" + data.toString() + ".png";
                try (InputStream in = MainApplication.Companion.getMainContext().getAssets().open(assetPath)) {
                    b = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // The fallback folder is the first four characters of the name. The name gets
                    // ".png" appended unless it already ends with it, so "abcd12" resolves to
                    // stickers dir + "abcd/" + backgrounds destination + "/abcd12.png".
                    String folder = data.toString().substring(0, 4) + "/";
                    if (data.toString().endsWith(".png")) {
                        b = BitmapFactory.decodeFile(PathManager.INSTANCE.getSTICKERS_DIR() + folder + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + data.toString());
                    } else {
                        b = BitmapFactory.decodeFile(PathManager.INSTANCE.getSTICKERS_DIR() + folder + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + data.toString() + ".png");
                    }
                    e.printStackTrace();
                }
                return b;
            }
        };
        sizes = ProjectUtils.getRealSize(MainApplication.Companion.getMainContext());
    }

    private void loadSticker(RecentStickersItem item, ImageView imageView) {
        stickerLoader.loadImage(item.getFileName(), imageView, 0);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Column width comes from the short side split into 3. On a 1080x1920 screen scWidth is 360,
     * so a changed orientation gives 1920/360 = 5 columns; otherwise the count is 3.
     */
    public int getStickerCountOnScreen(boolean isOrientationChanged) {
        minWidth = Math.min(sizes[0], sizes[1]);
        maxWidth = Math.max(sizes[0], sizes[1]);
        int stickerColumnCount = 3;
        int scWidth = minWidth / stickerColumnCount;
        if (isOrientationChanged) {
            return maxWidth / scWidth;
        }
        return stickerColumnCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RecordHolder recordHolder = (RecordHolder) holder;
        RecentStickersItem item = data.get(position);
        recordHolder.fileName = item.getFileName();

        rowWidth = Engine.getInstance().getConfigurationService().getScreenWidth() / 3;
        // Width is a third of the configured screen width, and height is 40 dp per vertical cell,
        // so yCount 2 gives 80 dp converted to pixels.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(rowWidth, item.getyCount() * ProjectUtils.dpToPx(40));
        lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        recordHolder.imageItem.setLayoutParams(lparams);
        loadSticker(item, recordHolder.imageItem);

        // The listener gets the position from bind time, not the holder's current adapter
        // position.
        recordHolder.imageItem.setOnClickListener(
                view -> listener.onRecentItemClick(position)
        );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageItem = new ImageView(context);
        return new RecordHolder(imageItem);
    }

    class RecordHolder extends RecyclerView.ViewHolder {
        ImageView imageItem;
        String fileName;

        public RecordHolder(View itemView) {
            super(itemView);
            this.imageItem = (ImageView) itemView;
        }
    }

    public void setData(ArrayList<RecentStickersItem> _list) {
        data = _list;
    }
}
