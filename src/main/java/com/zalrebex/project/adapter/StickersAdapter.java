/*
 * Lays out sticker rows for a list: each list position holds a list of StickerGridItem cells, and
 * getView places one ImageView per cell at absolute pixel offsets inside a FrameLayout. The
 * display rotation picks the path: portrait draws one row per position, while landscape draws each
 * even position together with the one after it and collapses odd positions. Both paths set the
 * shared rowWidth field before createImageView reads it to size and place cells. Tapping a cell
 * records it as a recent sticker through the engine's sticker service and passes the sticker's
 * name to the delegate.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.screens.stikers.StickerGridItem;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.screens.utils.StickerLoader;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {
	/**
	 * The outer list has one entry per list position, and each inner list holds the cells drawn in
	 * that row.
	 */
	private ArrayList<ArrayList<StickerGridItem>> fileList;
	private Context mContext;
	private FragmentActivity mActivity;
	/**
	 * Pixel width of one grid column. The portrait or landscape update method sets it on every
	 * getView, and createImageView then reads it, so it must be set before any cells are built.
	 */
	private int rowWidth;
	/**
	 * Compared against 2000 to choose between file-based loading and StickerLoader, both when
	 * drawing a cell and when recording a tap.
	 */
	private long bucketId;

	StickerLoader stickerLoader;
	ImageLoader stickerMarketLoader;
	/**
	 * Optional listener; when it is null, taps still update the recent list but no name is
	 * reported.
	 */
	public StickersAdapterDelegate delegate;
	public interface StickersAdapterDelegate {
		public void onStickerCilck(String stickName);
	}

	public StickersAdapter(Context cnx, ArrayList<ArrayList<StickerGridItem>> imageRes, FragmentActivity activity,
			long id) {
		mContext = cnx;
		fileList = imageRes;
		mActivity = activity;
		bucketId = id;
		stickerLoader = new StickerLoader(cnx);
		// Market stickers are passed in as File objects, so this loader decodes the bitmap
		// straight from the file's path; data of any other type would fail the cast.
		stickerMarketLoader = new ImageLoader(cnx, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
			}
		};
	}

	/**
	 * Builds one cell that is xCount columns wide and yCount 40dp rows tall, placed posX columns
	 * across and posY rows down. Example: with rowWidth 150, posX 2, xCount 1 and posY 1, the view
	 * sits at x 300 and one 40dp step down, and is 150 pixels wide.
	 */
	private View createImageView(String stickerItem, int posX, int xCount, int posY, int yCount) {
		final String filePath = stickerItem;
		ImageView result = new ImageView(mContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rowWidth * xCount,
				ProjectUtils.dpToPx(40) * yCount);
		result.setY(posY * ProjectUtils.dpToPx(40));
		result.setX(posX * rowWidth);
		result.setLayoutParams(params);

		final File imgFile = new File(stickerItem);
		// Buckets above 2000 are market stickers loaded from files
		if (bucketId > 2000) {
			// A missing market file leaves the view empty, but the click listener is still
			// attached.
			if (imgFile.exists()) {
				stickerMarketLoader.loadImage(imgFile, result, 0);
			}
		}else{
			stickerLoader.loadImage(stickerItem, result, 0);
		}

		result.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecentStickersItem recentStickersItem = new RecentStickersItem();
				recentStickersItem.setxCount(xCount);
				recentStickersItem.setyCount(yCount);
				if (bucketId > 2000) {
					recentStickersItem.setImageFile(imgFile);
					recentStickersItem.setFileName(imgFile.getName());
					recentStickersItem.setIsMarketSticker(true);
				} else {
					// Non-market items keep the full path as the file name, while market items
					// store only the file's base name plus the File itself.
					recentStickersItem.setFileName(filePath);
					recentStickersItem.setIsMarketSticker(false);
				}
				// A null name skips the recent list, but the delegate is still called.
				if (recentStickersItem.getFileName() != null)
					getZangiStickerService().addRecentStickerListItem(recentStickersItem, true);
				if (delegate != null) {
					// The name is looked up from the full path in both branches, not from the
					// stored file name.
					delegate.onStickerCilck(
							getZangiStickerService().getStickerDataFromInfo(filePath).getStickName(false));
				}
			}
		});
		return result;
	}

	protected static ZangiStickerService getZangiStickerService() {
		return Engine.getInstance().getZangiStickerService();
	}

	/**
	 * Derives rowWidth from the real screen height divided by 4.5, then snaps it. Values above 150
	 * and below 180 become 150, values above 180 and below 220 become 180, values above 300 become
	 * 300, and any other value, including exactly 180 or 220, is kept. Example: a height of 900
	 * gives 200, which snaps to 180; a height of 1080 gives 240, which is kept.
	 */
	private void updateLanscapeListItem(int position, ViewHolder viewHolder) {
		IZangiConfigurationService conf = Engine.getInstance().getConfigurationService();
		double check = conf.getScreenRealHeight(0) / 4.5;
		rowWidth = (int) check;
		if (rowWidth < 180 && rowWidth > 150) {
			rowWidth = 150;
		} else if (rowWidth < 220 && rowWidth > 180) {
			rowWidth = 180;
		} else if (rowWidth > 300) {
			rowWidth = 300;
		}
		// Even rows show two portrait rows side by side; odd rows are collapsed
		if (position % 2 == 0) {
			// A landscape row holds the same four 40dp cell rows as a portrait row.
			viewHolder.imageLayout.setLayoutParams(new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(160)));
			ArrayList<StickerGridItem> frameLayoutList = getItem(position);
			for (int j = 0; j < frameLayoutList.size(); j++) {
				StickerGridItem item = frameLayoutList.get(j);
				viewHolder.imageLayout.addView(createImageView(item.getFilePath(), item.getPosX(), item.getFilewidht(),
						item.getPosY(), item.getFileHeight()));
			}

			// The row at position + 1 is drawn only when it exists; the last even row may stand
			// alone.
			ArrayList<StickerGridItem> nextRowItems = position + 1 < getCount() ? getItem(position + 1)
					: new ArrayList<StickerGridItem>();
			for (int j = 0; j < nextRowItems.size(); j++) {
				StickerGridItem item = nextRowItems.get(j);
				// Cells from the next row shift right by four columns, so with rowWidth 180 a cell
				// at posX 0 lands at x 720.
				viewHolder.imageLayout.addView(createImageView(item.getFilePath(), item.getPosX() + 4,
						item.getFilewidht(), item.getPosY(), item.getFileHeight()));
			}
		} else {
			// A height of 0 hides odd positions, because the even position before them has already
			// drawn their cells.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 0);
			viewHolder.imageLayout.setLayoutParams(layoutParams);
		}
	}

	private void updatePortrateListItem(int position, ViewHolder viewHolder) {
		// Portrait takes the column width from configuration as it is, with no snapping.
		rowWidth = Engine.getInstance().getConfigurationService().getStickerRowWidth();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				ProjectUtils.dpToPx(160));
		viewHolder.imageLayout.setLayoutParams(layoutParams);
		ArrayList<StickerGridItem> frameLayoutList = getItem(position);
		for (int j = 0; j < frameLayoutList.size(); j++) {
			StickerGridItem item = frameLayoutList.get(j);
			viewHolder.imageLayout.addView(createImageView(item.getFilePath(), item.getPosX(), item.getFilewidht(),
					item.getPosY(), item.getFileHeight()));
		}
	}

	public int getCount() {
		return fileList.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stiker_list_view_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imageLayout = (FrameLayout) convertView.findViewById(R.id.sticker_frame_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A recycled row still holds the previous position's image views, so clearing them first
		// stops the cells of two rows from stacking.
		viewHolder.imageLayout.removeAllViews();
		// The rotation is read on each call, so after the device rotates, the same data is laid
		// out differently on the next redraw.
		int displayRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
		if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
			updateLanscapeListItem(position, viewHolder);
		} else {
			updatePortrateListItem(position, viewHolder);
		}
		return convertView;
	}

	private class ViewHolder {
		public FrameLayout imageLayout;
	}

	@Override
	public ArrayList<StickerGridItem> getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
