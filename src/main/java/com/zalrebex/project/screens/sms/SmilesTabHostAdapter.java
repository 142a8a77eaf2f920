/*
 * Feeds the tab strip of the sticker and smiley panel: an ordered list of items, each drawn as one
 * small icon cell. Fixed types (emoji, recent, market, settings) use bundled drawables. Sticker
 * buckets get their icon through an ImageLoader whose processBitmap reads it from the sticker
 * folder: greyed if not yet downloaded, in colour once it is. Every cell shares one click listener
 * supplied by the caller. A star overlay marks buckets not yet seen, and it is set both on bind
 * and on each attach to the window.
 */
package com.zalrebex.project.screens.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.bottomPanel.StickerView;
import com.zalrebex.project.bottomPanel.VisibleBucket;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem;
import com.zalrebex.project.screens.sms.smile.model.SmileItem;
import com.zalrebex.project.screens.sms.smile.model.SmileType;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SmilesTabHostAdapter extends RecyclerView.Adapter<SmilesTabHostAdapter.ViewHolder> {

	private Context context;
	private List<ISmileItem> listItems;
	/**
	 * Appended to a bucket key to name its folder. For key 12 and density name D, the folder is
	 * STICKERS_DIR + "12" + D.
	 */
	private String densityName = ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext());
	private ImageLoader imageLoader;
	private int currentPosition = 1;
	private View.OnClickListener clickListener;

	public SmilesTabHostAdapter(Context _context, View.OnClickListener clickListener) {
		context = _context;
		listItems = new ArrayList<>();
		this.clickListener = clickListener;

		// processBitmap receives the Bucket that onBindViewHolder passes to loadImage, so data is
		// always a Bucket here.
		imageLoader = new ImageLoader(context, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
				File f;
				Bucket bucket = (Bucket) data;
				long bucketKey = bucket.getKey();
				Bitmap bitmap = null;
				if (bucket.isForInfoOnly() || !bucket.isDownloaded()) {
					// not downloaded yet: show the gray icon, fetching it if missing
					f = new File(PathManager.INSTANCE.getSTICKERS_DIR() + bucketKey + SmilesTabHostAdapter.this.densityName + "/icon.png");
					if (!f.exists()) {
						// A download is requested only when the icon file is absent, and the
						// existence check is repeated below. If the file still isn't there, bitmap
						// stays null.
						Engine.getInstance().getZangiStickerService().downloadSingleSticker(bucketKey + SmilesTabHostAdapter.this.densityName, "icon.png", "");
					}

					if (f.exists()) {
						bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
						bitmap = ZangiFileUtils.convertToBlackWhite(bitmap);
					}
				} else {
					// The built-in bucket has no files, so its icon comes from a bundled drawable.
					if (bucketKey == Constants.NATIVE_STICKER_BUCKET_KAY) {
						bitmap = BitmapFactory.decodeResource(SmilesTabHostAdapter.this.context.getResources(), R.drawable.def_sticker_indikator_image);
					} else {
						// Downloaded buckets keep their icon under "other/", not at the folder
						// root used above. decodeFile returns null if the file can't be read.
						f = new File(PathManager.INSTANCE.getSTICKERS_DIR() + bucketKey + SmilesTabHostAdapter.this.densityName + "/other/icon.png");
						bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					}

				}
				return bitmap;
			}
		};

		// Added in the constructor, so when enabled the market item is always at position 0, and
		// every later addItem or addItems call appends after it.
		if (Constants.IS_STICKER_MARKET_ENABLED) {
			addItem(new SmileItem(SmileType.MARKET));
		}
	}

	public void addItem(@NonNull ISmileItem _smileItem) {
		listItems.add(_smileItem);
	}

	/**
	 * Appends in the given order, without checking for duplicates.
	 */
	public void addItems(@NonNull List<ISmileItem> _listItems) {
		for (ISmileItem smileItem : _listItems)
			listItems.add(smileItem);
	}

	public ISmileItem getItem(int _position) {
		return listItems.get(_position);
	}

	@Override
	public int getItemCount() {
		return listItems.size();
	}

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<ISmileItem> getItems() {
		return listItems;
	}

	public void refreshListItems() {
		// Keeps only the leading fixed entries and drops everything after them. For example, if
		// the market delta is 1 and the unremovable count is 3, items 0 to 3 stay. The copy is
		// needed because subList is only a view of the old list. subList throws if the list is
		// shorter than that count. Only the list is replaced here; no notify call is made.
		listItems = new ArrayList<>(listItems.subList(0, StickerView.Companion.getDeltaWhenStickerMarketEnabled() + StickerView.Companion.getUnRemovableItemCount()));
	}

	public void setCurrentPosition(int position) {
		this.currentPosition = position;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Every item is cast to SmileItem, so any other ISmileItem implementation would fail here.
		SmileItem smileItem = (SmileItem) listItems.get(position);
		holder.setSmileType(smileItem.getSmileType());
		switch (smileItem.getSmileType()) {
			case EMOJI:
				holder.setImageViewResource(R.drawable.ic_stickerpanel_emoji);
				break;
			case RECENT:
				holder.setImageViewResource(R.drawable.ic_stickerpanel_recent);
				break;
			case MARKET:
				holder.setImageViewResource(R.drawable.ic_stickerpanel_add);
				break;
			case SETTINGS:
				holder.setImageViewResource(R.drawable.ic_stickerpanel_settings);
				break;
			// The bucket icon is loaded through imageLoader, with the rounded background as a
			// placeholder. The star shows while the bucket is not marked as seen.
			case BUCKET: {
				Bucket and_bucket = smileItem.getBucket();
				imageLoader.loadImage(and_bucket, holder.getImageView(), R.drawable.white_radius_corner_background);
				if (and_bucket.isStickerSeen()) {
					// sendToServer is false, so only the view changes here.
					holder.setStarIconVisibility(View.GONE, false, null);
				} else {
					holder.setStarIconVisibility(View.VISIBLE, false, null);
				}
				break;
			}
			// Other types set no image.
			default:
				break;
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RelativeLayout view = new RelativeLayout(context);
		// Every cell shares the same listener, so the listener has to tell the cells apart from
		// the View it receives.
		view.setOnClickListener(clickListener);
		return new ViewHolder(view);
	}

	@Override
	public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
		// The star is checked again on every attach, so a change in the bucket's seen flag since
		// binding shows when the cell scrolls back into view. Non-bucket cells always hide it.
		SmileItem smileItem = (SmileItem) listItems.get(holder.getAdapterPosition());
		Bucket and_bucket = smileItem.getBucket();
		if (and_bucket != null && smileItem.getSmileType() == SmileType.BUCKET) {
			if (and_bucket.isStickerSeen()) {
				holder.setStarIconVisibility(View.GONE, false, null);
			} else {
				holder.setStarIconVisibility(View.VISIBLE, false, null);
			}
		} else {
			holder.setStarIconVisibility(View.GONE, false, null);
		}
		super.onViewAttachedToWindow(holder);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		private ImageView imageView;
		private RelativeLayout background;
		private ImageView starIcon;
		private TextView newStickerTv;
		private SmileType smileType;

		/**
		 * Builds the cell in code: a 33dp icon at top centre, a star aligned to the icon's right
		 * and end edges, and a small "new" label at bottom centre that starts hidden. The whole
		 * cell is 44x40dp.
		 */
		public ViewHolder(RelativeLayout view) {
			super(view);

			int padding4 = ProjectUtils.dpToPx(4);

			background = view;
			view.setClickable(true);

			imageView = new ImageView(view.getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(33), ProjectUtils.dpToPx(33));

			para.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			para.addRule(RelativeLayout.CENTER_HORIZONTAL);
			imageView.setPadding(padding4, ProjectUtils.dpToPx(3), padding4, padding4);
			imageView.setLayoutParams(para);
			// The id lets the star's layout rules align it to this icon.
			imageView.setId(R.id.image_view_emoji_item);
			view.addView(imageView);

			starIcon = new ImageView(context);
			starIcon.setImageResource(R.drawable.sticker_star);
			starIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			starIcon.setVisibility(View.GONE);

			RelativeLayout.LayoutParams starPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			starPara.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
			// ALIGN_END only exists from API 17, so it is added only there. ALIGN_RIGHT covers
			// older devices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				starPara.addRule(RelativeLayout.ALIGN_END, imageView.getId());
			}
			starIcon.setLayoutParams(starPara);
			view.addView(starIcon);

			newStickerTv = new TextView(context);
			newStickerTv.setText("new");
			newStickerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			newStickerTv.setTextColor(context.getResources().getColor(R.color.color_green));
			newStickerTv.setBackgroundResource(R.drawable.rectangle_drawable);
			newStickerTv.setIncludeFontPadding(false);
			newStickerTv.setPadding(ProjectUtils.dpToPx(2), 0, ProjectUtils.dpToPx(2), 0);
			newStickerTv.setVisibility(View.GONE);
			RelativeLayout.LayoutParams marketLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			marketLabel.addRule(RelativeLayout.CENTER_HORIZONTAL);
			marketLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			marketLabel.bottomMargin = ProjectUtils.dpToPx(2);
			newStickerTv.setLayoutParams(marketLabel);
			view.addView(newStickerTv);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ProjectUtils.dpToPx(44), ProjectUtils.dpToPx(40));
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Forces left-to-right so the star stays on the icon's right in RTL locales.
				layoutParams.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_LTR);
			}

			view.setLayoutParams(layoutParams);
		}

		public RelativeLayout getBackground() {
			return background;
		}

		public ImageView getImageView() {
			return imageView;
		}

		public SmileType getSmileType() {
			return smileType;
		}

		public void setImageViewResource(int resource) {
			this.imageView.setImageResource(resource);
		}

		public void setSmileType(SmileType smileType) {
			this.smileType = smileType;
		}

		/**
		 * With sendToServer true and a bucket not yet seen, the bucket is marked seen by id
		 * through the sticker service. The visibility is applied in every case. Every call in this
		 * adapter passes false and null, so it only toggles the star.
		 */
		public void setStarIconVisibility(int visibility, boolean sendToServer, VisibleBucket visibleBucket) {
			if (sendToServer) {
				if (visibleBucket != null && visibleBucket.getBucket() != null && !visibleBucket.getBucket().isStickerSeen()) {
					BaseScreen.getStickerService().setBucketSeenByKey(visibleBucket.getBucket().getId(), true);
				}
			}

			starIcon.setVisibility(visibility);
		}
	}
}
