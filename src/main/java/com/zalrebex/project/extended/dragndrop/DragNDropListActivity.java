/*
 * Screen for reordering, hiding and restoring sticker buckets. onCreate fills the list with
 * downloaded buckets, wires drag, drop and remove listeners when the list is a DragNDropListView,
 * and asks the server in the background for purchased ids; purchased ids missing locally become
 * the restore set behind the restore buttons. A restore click saves placeholder buckets and starts
 * their downloads, and a receiver registered in onResume and unregistered in onPause rebuilds the
 * list as downloads finish. Leaving by back or home writes each bucket's row index as its sort id,
 * and onPause re-saves every listed bucket and broadcasts an update.
 */
package com.zalrebex.project.extended.dragndrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.List;

public class DragNDropListActivity extends AppModeNotifierActivity {
	private List<Bucket> bucketsList;
	/**
	 * Ids returned by the server; notYetDownloadedBucketList is this minus the keys currently in
	 * bucketsList.
	 */
	private List<Integer> purchasedBucketList;
	private LinearLayout progressLayout;
	private BroadcastReceiver updateDragNDropList;
	/**
	 * Shown only when nothing was purchased and the list is empty.
	 */
	private LinearLayout infoTextView;
	private ImageView firstLineId;
	private ImageView secondLineId;
	private RelativeLayout restorePurchase;
	private DragNDropAdapter dragNDropAdapter;
	private List<Integer> notYetDownloadedBucketList;
	private ListView listView;
	/**
	 * These three views live in the activity layout; the non-suffixed ones live in the list
	 * footer. The layout copies are used when the list is empty or on API below 19.
	 */
	private RelativeLayout restorePurchaseGoneList;
	private ImageView firstLineIdGoneList;
	private ImageView secondLineIdGoneList;

	private View.OnClickListener restoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			restoreClickhangler(v);
		}
	};
	/**
	 * Forwards to the current adapter, then invalidates so every visible row re-binds with the
	 * swapped data.
	 */
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			dragNDropAdapter.onDrop(from, to);
			listView.invalidateViews();
		}
	};
	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			dragNDropAdapter.onRemove(which);
			listView.invalidateViews();
		}
	};
	/**
	 * onStartDrag hides the real row and dims its background to alpha 200; onStopDrag shows it
	 * again at alpha 255. onStopDrag relies on defaultBDrawable having been set by onStartDrag.
	 */
	private DragListener mDragListener = new DragListener() {

		int backgroundColor = 0;
		int defaultBackgroundColor;
		Drawable defaultBDrawable;

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			defaultBDrawable = itemView.getBackground();
			defaultBDrawable.setAlpha(200);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			backgroundColor = Color.argb(220, Color.red(defaultBackgroundColor), Color.green(defaultBackgroundColor), Color.blue(defaultBackgroundColor));
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				itemView.setBackgroundDrawable(defaultBDrawable);
			} else {
				itemView.setBackground(defaultBDrawable);
			}
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			defaultBDrawable.setAlpha(255);
			if (Build.VERSION.SDK_INT < 16) {
				itemView.setBackgroundDrawable(defaultBDrawable);
			} else {
				itemView.setBackground(defaultBDrawable);
			}
		}
	};

	protected ZangiStickerService getZangiStickerService() {
		return Engine.getInstance().getZangiStickerService();
	}

	/**
	 * Sort ids are written before leaving so the new order survives.
	 */
	@Override
	public void onBackPressed() {
		sortingStickerPositionInDbBySortId();
		super.onBackPressed();
	}

	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.dragndroplistview);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.title_stickers_settings);
		listView = findViewById(android.R.id.list);

		// Inflated with no parent; on API 19 and up it becomes a non-selectable list footer, below
		// that it is not added to the list.
		LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_layout, null);
		infoTextView = findViewById(R.id.info_text_view);
		firstLineId = footerLayout.findViewById(R.id.first_line_id);
		secondLineId = footerLayout.findViewById(R.id.second_line_id);
		restorePurchase = footerLayout.findViewById(R.id.restore_purchase);
		firstLineIdGoneList =  findViewById(R.id.first_line_id);
		secondLineIdGoneList =  findViewById(R.id.second_line_id);
		restorePurchaseGoneList =  findViewById(R.id.restore_purchase);
		progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		bucketsList = new ArrayList<>();
		// Builds the adapter before the listeners are set; the listeners read the dragNDropAdapter
		// field at call time, so they act on whichever adapter the latest rebuild created.
		updateStickersList();
		if (Build.VERSION.SDK_INT >= 19)
			listView.addFooterView(footerLayout, null, false);
		else {
			firstLineId.setVisibility(View.VISIBLE);
			secondLineId.setVisibility(View.VISIBLE);
			restorePurchase.setVisibility(View.VISIBLE);
		}
		if (listView instanceof DragNDropListView) {
			((DragNDropListView) listView).setDropListener(mDropListener);
			((DragNDropListView) listView).setRemoveListener(mRemoveListener);
			((DragNDropListView) listView).setDragListener(mDragListener);
		}
		getPurchasedStickersList();
		restorePurchase.setOnClickListener(restoreClickListener);
		restorePurchaseGoneList.setOnClickListener(restoreClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			sortingStickerPositionInDbBySortId();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each listed bucket is fetched again from the service by key and saved back, then
	 * STICKER_BUCKET_IS_READY goes out with the update flag set. The receiver is unregistered here
	 * to pair with its registration in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		List<Bucket> allBuckets = bucketsList;
		for (int i = 0; i < allBuckets.size(); i++) {
			Bucket bucket = getZangiStickerService().getBucketByKey(allBuckets.get(i).getKey());
			getZangiStickerService().saveBucketWithAllData(bucket);
		}
		Intent intent = new Intent(Constants.STICKER_BUCKET_IS_READY);
		intent.putExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
		MainApplication.Companion.getMainContext().sendBroadcast(intent);
		unregisterReceiver(this.updateDragNDropList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initBroadcastListener();
	}

	private void initBroadcastListener() {
		updateDragNDropList = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Both branches rebuild the list; only when no downloads remain are the progress
				// and footer restore views hidden and the purchase list queried again, which shows
				// restore again if ids are still missing.
				if (intent.getBooleanExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, false)) {
					if (getZangiStickerService().getDownloadingItems().size() > 0) {
						updateStickersList();
					} else {
						updateStickersList();
						progressLayout.setVisibility(View.GONE);
						firstLineId.setVisibility(View.GONE);
						secondLineId.setVisibility(View.GONE);
						restorePurchase.setVisibility(View.GONE);
						getPurchasedStickersList();
					}
				}
			}
		};
		registerReceiver(this.updateDragNDropList,
				new IntentFilter(Constants.STICKER_BUCKET_IS_READY));
	}

	/**
	 * A null result or body leaves the screen unchanged. Example: purchased ids 10, 11 and 12 with
	 * local keys 10 and 12 leave 11 to restore and show the restore views; an empty purchase list
	 * with an empty bucket list shows the info text instead.
	 */
	private void getPurchasedStickersList() {
		new AsyncTask<Void, Void, ServiceResult<List<Integer>>>() {
			@Override
			protected ServiceResult<List<Integer>> doInBackground(Void... params) {
				return ZangiHTTPServices.getInstance().getPurchasedStickersList(false);
			}

			@Override
			protected void onPostExecute(ServiceResult<List<Integer>> purchasedStickerList) {
				super.onPostExecute(purchasedStickerList);
				if (purchasedStickerList == null || purchasedStickerList.getBody() == null) {
					return;
				}
				purchasedBucketList = purchasedStickerList.getBody();
				notYetDownloadedBucketList = new ArrayList<>(purchasedBucketList);
				if (purchasedBucketList != null) {
					if (purchasedBucketList.size() > 0) {
						for (int i = 0; i < bucketsList.size(); i++) {
							if (purchasedBucketList.contains(bucketsList.get(i).getKey())) {
								// The Integer cast selects remove(Object), so the id value is
								// removed rather than the element at that index.
								notYetDownloadedBucketList.remove((Integer) bucketsList.get(i).getKey());
							}
						}
						if (notYetDownloadedBucketList.size() > 0) {
							//Can restore some stickers
							showRestorePurchased();
						} else {
							firstLineIdGoneList.setVisibility(View.GONE);
							secondLineIdGoneList.setVisibility(View.GONE);
							restorePurchaseGoneList.setVisibility(View.GONE);
						}
					} else if (bucketsList == null) {
						// No stickers in the list
						showNoStickersPurchased();
					} else if (bucketsList.size() == 0) {
						// No stickers in the list
						showNoStickersPurchased();
					}
				}
			}
		}.executeOnExecutor(MainApplication.Companion.getMainExecutor());
	}

	/**
	 * Ids already in the download queue are skipped, and the remaining ids are queued by this
	 * click.
	 */
	private void restoreClickhangler(View view) {
		// The button stays disabled after the click; the progress layout is hidden again by the
		// receiver once no downloads remain.
		progressLayout.setVisibility(View.VISIBLE);
		view.setEnabled(false);
		// The label lets an id already being downloaded skip straight to the next id without
		// saving or loading it again.
		outer:
		for (int i = 0; i < notYetDownloadedBucketList.size(); i++) {
			int id = notYetDownloadedBucketList.get(i);
			for (int j = 0; j < getZangiStickerService()
					.getDownloadingItems().size(); j++) {
				if (getZangiStickerService()
						.getDownloadingItems().get(j).getGroupId() == id) {
					continue outer;
				}
			}
			Bucket bucket = getZangiStickerService().getBucketByKey(id);
			if (bucket != null) {
				// An existing bucket is updated through saveBucketWithAllData, a missing one is
				// created with the same fields through saveBucket. The path is the id, the density
				// name, then the id again.
				bucket.setDownloaded(false);
				bucket.setForInfoOnly(true);
				bucket.setFake(false);
				bucket.setKey(id);
				bucket.setShow(true);
				bucket.setTitle(String.valueOf(id));
				bucket.setPath(id + ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext()) + id);
				getZangiStickerService().saveBucketWithAllData(bucket);
			} else {
				bucket = new Bucket();
				bucket.setDownloaded(false);
				bucket.setForInfoOnly(true);
				bucket.setFake(false);
				bucket.setKey(id);
				bucket.setShow(true);
				bucket.setTitle(String.valueOf(id));
				bucket.setPath(id + ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext()) + id);
				getZangiStickerService().saveBucket(bucket);
			}
			// Requests the bucket under the id plus density name, with the archive named after the
			// id; for id 11 the file is "11.zip".
			getZangiStickerService()
					.loadStickersBucket(
							String.valueOf(notYetDownloadedBucketList.get(i)) + ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext())
							, String.valueOf(notYetDownloadedBucketList.get(i)) + ".zip",
							"", notYetDownloadedBucketList.get(i),this, null);
		}
	}

	private void showNoStickersPurchased() {
		firstLineId.setVisibility(View.GONE);
		secondLineId.setVisibility(View.GONE);
		restorePurchase.setVisibility(View.GONE);
		infoTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * The layout copy of the restore views shows when the list has no rows or on API below KitKat
	 * (19); from KitKat on the footer copy is shown.
	 */
	private void showRestorePurchased() {
		if (listView.getCount() == 0) {
			firstLineIdGoneList.setVisibility(View.VISIBLE);
			secondLineIdGoneList.setVisibility(View.VISIBLE);
			restorePurchaseGoneList.setVisibility(View.VISIBLE);
		} else {
			firstLineIdGoneList.setVisibility(View.GONE);
			secondLineIdGoneList.setVisibility(View.GONE);
			restorePurchaseGoneList.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			firstLineId.setVisibility(View.VISIBLE);
			secondLineId.setVisibility(View.VISIBLE);
			restorePurchase.setVisibility(View.VISIBLE);
		} else {
			firstLineIdGoneList.setVisibility(View.VISIBLE);
			secondLineIdGoneList.setVisibility(View.VISIBLE);
			restorePurchaseGoneList.setVisibility(View.VISIBLE);
		}
		infoTextView.setVisibility(View.GONE);
	}

	/**
	 * Refills the same list object in place with downloaded buckets only, so any unsaved drag
	 * order is replaced by the service order, and a fresh adapter is set on the list.
	 */
	private void updateStickersList() {
		List<Bucket> allBuckets = getZangiStickerService().getAllBuckets();
		bucketsList.clear();
		for (int i = 0; i < allBuckets.size(); i++) {
			if (allBuckets.get(i).isDownloaded()) {
				bucketsList.add(allBuckets.get(i));
			}
		}
		dragNDropAdapter = new DragNDropAdapter(this, bucketsList);
		listView.setAdapter(dragNDropAdapter);
	}

	/**
	 * Writes each row's index as its sort id. Example: [A, B, C] after swapping rows 0 and 2
	 * becomes [C, B, A], giving C 0, B 1 and A 2.
	 */
	void sortingStickerPositionInDbBySortId() {
		if (dragNDropAdapter != null) {
			if (!dragNDropAdapter.getBucketsList().isEmpty()) {
				int stickerListSize = dragNDropAdapter.getBucketsList().size();
				for (int i = 0; i < stickerListSize; i++) {
					Bucket bucketSort = dragNDropAdapter.getBucketsList().get(i);
					bucketSort.setSortId((long) i);
					getZangiStickerService().updateBucketSortId(bucketSort.getId(), bucketSort.getSortId());
				}
			}
		}
	}
}
