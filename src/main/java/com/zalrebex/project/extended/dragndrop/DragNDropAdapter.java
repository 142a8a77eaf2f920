/*
 * Backs a drag-and-drop list of sticker buckets: getView fills each row with an icon and a title,
 * and the row's button opens an options dialog that toggles the bucket's visibility or, for keys
 * above 2000, confirms and deletes it through the sticker service. The adapter keeps the list
 * reference it was given, so swaps from onDrop and removals from onRemove or the delete dialog
 * change the caller's own list, which the activity later reads back to assign sort ids. Keys of
 * 2000 or below get the built-in icon and default title, while higher keys load a downloaded icon
 * file and resolve a localized name.
 */
package com.zalrebex.project.extended.dragndrop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.stickers.StickerName;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DragNDropAdapter extends BaseAdapter implements RemoveListener,
		DropListener {
	/**
	 * Same list object the caller passed in; every reorder or removal here is visible to the
	 * caller.
	 */
	private List<Bucket> bucketsList;
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Read once in the constructor, so a locale change while this adapter lives is not picked up.
	 */
	private String languageCode;
	private ObjectMapper mapper;
	String name = "";

	private static final String TAG = DragNDropAdapter.class.getSimpleName();

	public DragNDropAdapter(Context context, List<Bucket> bucketsList) {
		super();
		this.mContext = context;
		this.bucketsList = bucketsList;
		mInflater = LayoutInflater.from(context);
		this.languageCode = Locale.getDefault().getLanguage();
		mapper = new ObjectMapper();
	}

	/**
	 * The position was captured when the row's button was clicked and must still index the same
	 * bucket when the user confirms.
	 */
	private void deleteStickerDialog(final Bucket mBucket, final int position) {
		AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(
				mContext);

		builder.setTitle(R.string.delete_sticker)
				.setMessage(R.string.delete_sticker_message).setCancelable(false)
				.setPositiveButton(mContext.getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog,
							final int id) {

						getZangiStickerService()
								.deleteBucketByBucketID(
										mBucket.getKey());
						// The service delete comes first, then the in-memory row is removed and
						// notifyDataSetChanged lets the ListView see the smaller count.
						bucketsList.remove(position);
						ZangiStickerServiceImpl.IS_DELETE_STICKER = true;
						notifyDataSetChanged();
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog,
							final int id) {

						dialog.cancel();
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
		// Width is set on the window after show(), to the helper's alert size, with height
		// wrapping the content.
		alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
		alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void showSuggestionDeleteMessage(final Bucket mBucket, final String name, final int itemPosition) {

		AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(
				mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View titleView = inflater.inflate(R.layout.title_bar, null);
		TextView title = titleView.findViewById(R.id.title_id);
		title.setText(name);
		builder.setCancelable(true);
		builder.setCustomTitle(titleView);
		// Keys above 2000 get two items (show or hide, then delete); other keys get only the show
		// or hide item, so index 1 exists only for them. Example: key 2005 currently shown gives
		// hide and delete, key 5 currently hidden gives only show.
		builder.setItems(mBucket.getKey() > 2000 ? mBucket.isShow() ? new CharSequence[]{mContext.getResources().getString(R.string.hide_title), mContext.getResources().getString(R.string.delete)}
				: new CharSequence[]{mContext.getResources().getString(R.string.show_title), mContext.getResources().getString(R.string.delete)} :
				mBucket.isShow() ? new CharSequence[]{mContext.getResources().getString(R.string.hide_title)} : new CharSequence[]{mContext.getResources().getString(R.string.show_title)},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						// Case 0 flips isShow and persists the whole bucket; the list itself is
						// not refreshed here.
						switch (position) {
							case 0: {
								if (mBucket.isShow()) {
									mBucket.setShow(false);
								} else {
									mBucket.setShow(true);
								}
								getZangiStickerService().saveBucketWithAllData(
										mBucket);
								break;
							}
							case 1: {
								deleteStickerDialog(mBucket, itemPosition);
								break;
							}
						}

					}
				});
		final AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
		AlertDialogUtils.setCurrentDialog(alert);
	}


	public List<Bucket> getBucketsList() {
		return bucketsList;
	}

	public int getCount() {
		return bucketsList.size();
	}

	@Override
	public Bucket getItem(int position) {
		return bucketsList.get(position);
	}

	/**
	 * The id is just the index, so after a swap a bucket's id changes with its row.
	 */
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView text;
		ImageView moveImage;
		ImageView iconImage;
		Button deleteButton;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dragitem, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.group_name);
			holder.iconImage = (ImageView) convertView
					.findViewById(R.id.avatar_image);
			holder.deleteButton = (Button) convertView
					.findViewById(R.id.delete_button);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry leaves the key at 0, which selects the built-in icon branch.
		long bucketKey = 0;
		if (bucketsList.get(position) != null) {
			bucketKey = bucketsList.get(position).getKey();
		}

		if (bucketKey > 2000) 
		{
				File file = new File(
						getZangiStickerService().getDownloadedBucketIconPath(
								bucketKey + ""));
				if (file.exists()) {
					holder.iconImage.setImageBitmap(BitmapFactory
							.decodeFile(file.getAbsolutePath()));
				}

		}   else {
			holder.iconImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.def_sticker_indikator_image));
		}

		final ViewHolder finalHolder = holder;
		// The listener is rebound on every bind so the captured position matches the current row;
		// the dialog title is whatever text the row shows at click time.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				showSuggestionDeleteMessage(bucketsList.get(position), finalHolder
						.text.getText().toString(), position);

			}
		});

		String groupBody = bucketsList.get(position).getTitle();

		TypeReference<StickerName> bucketItem = new TypeReference<StickerName>() {
		};
		StickerName namesList = null;

		try {
			if (bucketKey > 2000) {
				// A title containing "localeMap" is parsed by Jackson into StickerName and looked
				// up by device language. Example: a map with en and default entries on a French
				// device gives null, then falls back to the default entry; if that is also empty
				// the raw title is shown.
				if (groupBody.contains("localeMap")) {
					namesList = mapper.readValue(groupBody, bucketItem);
					name = namesList.getLocaleMap().get(languageCode);
				} else {
					name = bucketsList.get(position).getTitle();
				}

				// Fall back to the default locale name, then to the raw title
				if (TextUtils.isEmpty(name) && namesList != null) {
					name = namesList.getLocaleMap().get("default");
				}
				if (TextUtils.isEmpty(name)) {
					holder.text.setText(bucketsList.get(position).getTitle());
				} else {
					holder.text.setText(name);
				}
			} else {
				holder.text.setText(R.string.default_title);
			}

		} catch (Exception e) {
			// On a parse failure the exception message is logged and the row's text is left as the
			// recycled view had it.
			Log.e(TAG, e.getMessage());
		}

		return convertView;
	}

	protected ZangiStickerService getZangiStickerService() {
		return Engine.getInstance().getZangiStickerService();
	}

	/**
	 * Exchanges two entries rather than shifting the others: dropping row 0 on row 3 swaps 0 and 3
	 * and leaves 1 and 2 in place. A target at or past the end is ignored.
	 */
	@Override
	public void onDrop(int from, int to) {
		if (to < bucketsList.size()) {
			Collections.swap(bucketsList, from, to);
		}

	}

	@Override
	public void onRemove(int which) {
		// Out-of-range indexes are ignored; no notify is sent here, the activity invalidates the
		// list views itself.
		if (which < 0 || which >= bucketsList.size())
			return;
		bucketsList.remove(which);
	}
}
