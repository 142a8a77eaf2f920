/*
 * Binds sticker packages from a market listing into list rows. For each row it looks up the local
 * bucket for the package id, then shows a stored avatar or asks the sticker service to download
 * one. It shows a price or a free label, and it toggles the purchased marker and a get-free button
 * from the item's flags and two configuration values. Tapping get-free stores the package id in
 * configuration and opens StickerMarketActivity. The list is held by reference and redrawn through
 * update.
 */
package com.zalrebex.project.screens.stikers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {
	private ArrayList<StickerListItem> mStickersList;

	private Context mContext;
	private FragmentActivity mActivity;
	/**
	 * Density name computed once. It is appended to a package id to form the bucket id used when
	 * requesting an avatar download.
	 */
	private String screenDensity;

	public StickersListAdapter(Context context, FragmentActivity activity, ArrayList<StickerListItem> stickersList) {
		this.mContext = context;
		this.mActivity = activity;
		this.mStickersList = stickersList;
		screenDensity = ZangiFileUtils.getDensityName(context);
	}

	@Override
	public int getCount() {
		return mStickersList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStickersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		public ImageView stickerAvatar;
		public TextView groupName;
		public TextView groupPrice;
		public TextView groupDownloadStatus;
		public TextView getFreeStickers;
		public ImageView groupPurchaseStatus;
	}

	/**
	 * Every bucket lookup and avatar path in getView comes from the engine's shared sticker
	 * service.
	 */
	protected static ZangiStickerService getZangiStickerService() {
		return Engine.getInstance().getZangiStickerService();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		LayoutInflater mInflater;
		View v = null;
		mInflater = LayoutInflater.from(mContext);
		StickerListItem stickerListItem = null;
		// Views are looked up once per inflated row and kept in the tag. A recycled row still
		// shows its previous package, so each view it uses is set again below.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.stickers_resualt_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.stickerAvatar = (ImageView) v.findViewById(R.id.sticker_avatar);
			viewHolder.groupName = (TextView) v.findViewById(R.id.sticker_group_name);
			viewHolder.groupPrice = (TextView) v.findViewById(R.id.sticker_group_priice);
			viewHolder.getFreeStickers = (TextView) v.findViewById(R.id.get_free_stickers);
			viewHolder.groupPurchaseStatus = (ImageView) v.findViewById(R.id.sticker_group_purchased_status);

			v.setTag(viewHolder);
		} else {
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}
		stickerListItem = mStickersList.get(position);
		String path;
		Bucket buket = null;

		long l = stickerListItem.getStickerPackageId();
		// Buckets are keyed by int, so the long package id is cast before the lookup.
		buket = getZangiStickerService().getBucketByKey((int)l);
		// Cleared first, so a recycled row does not keep another package's avatar while this one
		// is missing or still downloading.
		viewHolder.stickerAvatar.setImageDrawable(null);
		// A downloaded bucket keeps its avatar at its own path. If that file is absent, the image
		// simply stays empty and nothing is requested.
		if (buket != null && buket.isDownloaded()) {
			path = getZangiStickerService().getDownloadedBucketAvatarPath("" + stickerListItem.getStickerPackageId());
			File file = new File(path);
			if (file.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				viewHolder.stickerAvatar.setImageBitmap(bm);
			}
		} else {
			// Otherwise the preview avatar is used. A missing file, or one that fails to decode to
			// a bitmap, requests avatar.png for the id followed by the density name; for example,
			// package 12 gives "12" plus that name.
			path = getZangiStickerService().getBucketAvatarPath("" + stickerListItem.getStickerPackageId());
			File file = new File(path);
			if (file.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bm == null) {
					String bucketId = stickerListItem.getStickerPackageId() + screenDensity;
					Engine.getInstance().getZangiStickerService().downloadSingleSticker(bucketId, "avatar.png", "");
				} else {
					viewHolder.stickerAvatar.setImageBitmap(bm);
				}
			} else {
				String bucketId = stickerListItem.getStickerPackageId() + screenDensity;
				Engine.getInstance().getZangiStickerService().downloadSingleSticker(bucketId, "avatar.png", "");
			}
		}
		viewHolder.groupName.setText(stickerListItem.getName());
		// A free package shows the free label. Its purchased marker is visible only when a local
		// bucket exists and is downloaded; every other case hides it.
		if (stickerListItem.getFree()) {
			viewHolder.groupPrice.setText(mContext.getText(R.string.free_title));
			buket = getZangiStickerService().getBucketByKey((int) stickerListItem.getStickerPackageId());
			if (buket != null) {
				if(buket.isDownloaded()){
					viewHolder.groupPurchaseStatus.setVisibility(View.VISIBLE);
				} else {
					viewHolder.groupPurchaseStatus.setVisibility(View.GONE);
				}
			} else {
				viewHolder.groupPurchaseStatus.setVisibility(View.GONE);
			}
		} else {
			// A paid package shows its price. The same downloaded-bucket check sets the marker
			// only when the item is flagged as purchased.
			viewHolder.groupPrice.setText(stickerListItem.getPrice());
			if (stickerListItem.getPurchased()) {
				buket = getZangiStickerService().getBucketByKey((int) stickerListItem.getStickerPackageId());
				if (buket != null) {
                    if (buket.isDownloaded()){
                        viewHolder.groupPurchaseStatus.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.groupPurchaseStatus.setVisibility(View.GONE);
                    }
				} else {
                    viewHolder.groupPurchaseStatus.setVisibility(View.GONE);
                }
			}
		}
		// The get-free button appears only when the feature constant is on and the package is
		// neither free nor purchased. Invite or share must also be stored as 1 in configuration;
		// the default of 0 counts as off. Showing the button hides the purchased marker.
		if (Constants.IS_GET_FREE_STICKERS) {
			if (!stickerListItem.getFree() && !stickerListItem.getPurchased()) {
				//show get free button
				int inviteAvailable = Engine.getInstance().getConfigurationService().getInt(Constants.STICKER_INVITE_AVAILABLE, 0);
				int shareAvailable = Engine.getInstance().getConfigurationService().getInt(Constants.STICKER_SHARE_AVAILABLE, 0);
				if (inviteAvailable == 1 || shareAvailable == 1) {
					viewHolder.getFreeStickers.setVisibility(View.VISIBLE);
					viewHolder.groupPurchaseStatus.setVisibility(View.GONE);
				} else {
					viewHolder.getFreeStickers.setVisibility(View.GONE);
				}
			} else {
				viewHolder.getFreeStickers.setVisibility(View.GONE);
			}
		} else {
			viewHolder.getFreeStickers.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind and reads the list at click time using the
		// captured position.
		viewHolder.getFreeStickers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package id goes into configuration and screen state 4 into the shared screen
				// arguments before the start. NEW_TASK is added because the activity is started
				// from a plain Context.
				Engine.getInstance().getConfigurationService().putInt(Constants.STICKERS_GROUP_ID, mStickersList.get(position).getStickerPackageId());
				Intent stickers = new Intent(mContext, StickerMarketActivity.class);
				stickers.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Engine.getInstance().getScreenService().getArguments().putInt("com.voltamovement.org.voltasecurecommunications.STICKERS_SCREEN_STATE", 4);
                mContext.startActivity(stickers);
			}
		});


		return v;
	}

	/**
	 * Only triggers a redraw from the list given to the constructor; the argument is not read, so
	 * that list must already hold the new items.
	 */
	public void update(List<StickerListItem> stikerItem) {
		notifyDataSetChanged();
	}
}
