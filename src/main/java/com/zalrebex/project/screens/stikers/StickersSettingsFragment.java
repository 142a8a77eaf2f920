/*
 * Lets the user show, hide and drag their downloaded sticker packages. initItems builds one
 * DragItem for each non-fake, downloaded bucket whose density-specific avatar file exists, and a
 * StickerSettingsListAdapter displays them. A long press starts a drag carrying a PassObject with
 * the row view, the item and its source list. A drop on the panel removes the item from that
 * source list and appends it to the panel list's items. A tap flips the bucket's show flag, copies
 * it to the item and saves the bucket.
 */
package com.zalrebex.project.screens.stikers;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.extended.dragview.DragItem;
import com.zalrebex.project.extended.dragview.LinearLayoutListView;
import com.zalrebex.project.extended.dragview.PassObject;
import com.zalrebex.project.screens.BaseScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersSettingsFragment extends BaseScreen {

	private static String TAG = StickersSettingsFragment.class.getCanonicalName();

	/**
	 * The same list object the adapter holds, so the click handler can index it by row position.
	 */
	private List<DragItem> itemsList;
	private LinearLayoutListView listArea;
	private ListView dragListView;
	private StickerSettingsListAdapter myItemsListAdapter;

	public StickersSettingsFragment() {
		setScreenType(SCREEN_TYPE.STICKERS_PREVIEW);
		setScreenId(TAG);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stickers_settings_fragment, container, false);

		listArea = view.findViewById(R.id.list_panel);
		dragListView = view.findViewById(R.id.drag_list_view);
		// The panel is the drop target. The drop handler reads the target adapter from the list
		// view set on it.
		listArea.setOnDragListener(myOnDragListener);
		listArea.setListView(dragListView);

		initItems();

		myItemsListAdapter = new StickerSettingsListAdapter(getActivity(), itemsList);
		dragListView.setAdapter(myItemsListAdapter);
		dragListView.setOnItemLongClickListener(myOnItemLongClickListener);
		dragListView.setOnItemClickListener(myOnItemClickListener);

		return view;
	}

	private void initItems() {
		itemsList = new ArrayList<>();
		List<Bucket> allBuckets = getStickerService().getAllBuckets();
		for (int i = 0; i < allBuckets.size(); i++) {
			// Fake, undownloaded and avatar-less buckets are skipped, so list positions need not
			// match bucket order.
			if (!allBuckets.get(i).isFake() && allBuckets.get(i).isDownloaded()) {
				long key = allBuckets.get(i).getKey();
				// The path is the stickers directory, the key, the density name, then
				// /other/avatar.png.
				File file = new File(PathManager.INSTANCE.getSTICKERS_DIR() + key + ZangiFileUtils.getDensityName(getActivity()) + "/other/avatar.png");
				if (file.exists()) {
					Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
					// Items start shown unless the bucket is hidden. The bucket key is kept so a
					// tap can find the bucket again.
					DragItem item = new DragItem(bm, "" + key);
					if(!allBuckets.get(i).isShow()) {
						item.setIsShown(false);
					}
					item.setBucketId(allBuckets.get(i).getKey());
					itemsList.add(item);

				}
			}
		}
	}

	private boolean removeItemToList(List<DragItem> list, DragItem item) {
		return list.remove(item);

	}

	private boolean addItemToList(List<DragItem> list, DragItem item) {
		return list.add(item);

	}

	View.OnDragListener myOnDragListener = new View.OnDragListener() {

		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {

			case DragEvent.ACTION_DROP:

				// The local state is the PassObject built by the long-press handler.
				PassObject pobj = (PassObject) event.getLocalState();
				View view = pobj.getView();
				DragItem dragData = pobj.getItem();
				List<DragItem> oldList = pobj.getSrcList();

				// The source adapter comes from the dragged row's parent list, and the target
				// adapter from the panel's list view.
				ListView oldParent = (ListView) view.getParent();
				StickerSettingsListAdapter oldAdapter = (StickerSettingsListAdapter) oldParent.getAdapter();

				LinearLayoutListView newParent = (LinearLayoutListView) v;
				StickerSettingsListAdapter newAdapter = (StickerSettingsListAdapter) newParent.getListView().getAdapter();
				List<DragItem> newList = newAdapter.getList();

				// The item is appended only if it was removed, so it never appears twice. When the
				// source and target are the same list, this moves it to the end.
				if (removeItemToList(oldList, dragData)) {
					addItemToList(newList, dragData);
				}

				oldAdapter.notifyDataSetChanged();
				newAdapter.notifyDataSetChanged();
				// Scrolls to the last row, where the moved item now sits.
				newParent.getListView().smoothScrollToPosition(newAdapter.getCount()-1);

			case DragEvent.ACTION_DRAG_ENTERED:
			case DragEvent.ACTION_DRAG_EXITED:
			case DragEvent.ACTION_DRAG_STARTED:
			case DragEvent.ACTION_DRAG_ENDED:
			case DragEvent.ACTION_DRAG_LOCATION:
			default:
				break;
			}

			// True is returned for every event, including the drag start, so this view keeps
			// receiving the drag through the drop.
			return true;
		}
	};

	android.widget.AdapterView.OnItemLongClickListener myOnItemLongClickListener = new android.widget.AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {

			DragItem data = (DragItem) (parent.getItemAtPosition(position));

			StickerSettingsListAdapter adapter = (StickerSettingsListAdapter) parent.getAdapter();
			List<DragItem> itemList = adapter.getList();

			PassObject passObj = new PassObject(v, data, itemList);

			// Empty clip data; the item travels as local state, which is delivered only within
			// this activity.
			v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), passObj, 0);

			return true;

		}
	};

	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// Indexing itemsList by row position works because it is the adapter's own list.
			DragItem data = itemsList.get(position);

			Bucket bucket = getStickerService().getBucketByKey((int) data.getBucketId());
			// The bucket key stored by initItems is used to fetch the bucket. The new flag is
			// saved through the service and mirrored on the item, so the checkbox changes on the
			// redraw.
			bucket.setShow(!bucket.isShow());
			data.setIsShown(bucket.isShow());
			getStickerService().saveBucketWithAllData(bucket);

			myItemsListAdapter.notifyDataSetChanged();

		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}
}
