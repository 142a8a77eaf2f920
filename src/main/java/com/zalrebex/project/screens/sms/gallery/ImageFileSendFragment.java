/*
 * Shows the images chosen for sending as a swipeable pager of large previews with caption boxes,
 * above a grid of thumbnails that stays in step with the pager. Both views are filled from
 * GalleryScreenManager.getSelectedImages in onCreateView. The pager holds that list object itself.
 * The grid holds a copy, plus a trailing "add new" cell while the count is below the manager's
 * maximum; tapping that cell opens the image and video tabs. Selection changes reported through
 * the SelectionChangeListener, registered only between onResume and onPause, drop the grid cell,
 * rebuild the pager pages, and close the activity once no images remain. The send menu item queues
 * a background task that stores and sends every selected model, then closes the activity.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.sms.gallery.enums.WorkType;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.project.screens.sms.gallery.model.MultySizeImageObj;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.utils.AlbumsThumbnailsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFileSendFragment extends Fragment {
    private final String TAG = ImageFileSendFragment.class.getCanonicalName();

    private GalleryScreenManager mScreenManager;
    private MyPagerAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private GridView mGridView;
    private ThumbnailGridAdapter mGridAdapter;

    /**
     * Every call is handled as a removal of _obj. The matching grid model is found by identity and
     * removed, then the pager is refreshed. If the manager reports zero selected images, the
     * activity is closed before the grid is touched.
     */
    private SelectionChangeListener mSelectionChangeListener = new SelectionChangeListener() {
        @Override
        public void onSelectionChange(Object _obj, boolean _isSelected) {
            if (getScreenManager() != null) {
                if (getScreenManager().getSelectedImagesCount() == 0) {
                    getActivity().finish();
                    return;
                }
            }

            // The manager reports the removed gallery object, so the grid's model is found by it.
            for (ImageVideoTransferModel model : mGridAdapter.items) {
                if (model.getGalleryObject() == _obj) {
                    mGridAdapter.removeItem(model);
                    break;
                }
            }
            // The pager holds the list returned by getSelectedImages rather than a copy, so this
            // refresh shows whatever that list now holds. Because getItemPosition returns
            // POSITION_NONE, every page is rebuilt.
            mTabsAdapter.notifyDataSetChanged();
        }
    };

    public GalleryScreenManager getScreenManager() {
        return mScreenManager;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = inflater;
        menuInflater.inflate(R.menu.gallery_send_file_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_file_send_fragment, container, false);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked, and
        // the send item never appears.
        setHasOptionsMenu(true);

        // getScreenManager is not null-checked here or below, so the manager must be set before
        // this view is created.
        getScreenManager().setBottomSelectionViewVisibility(false);

        mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
        mGridView = (GridView) v.findViewById(R.id.grid_view);

        List<ImageVideoTransferModel> items = getScreenManager().getSelectedImages();
        // The cast requires getSelectedImages to return an ArrayList. The grid gets a separate
        // copy because setItems appends the add-new placeholder, which must not end up in the
        // manager's list or in the pager.
        mTabsAdapter = new MyPagerAdapter((ArrayList<ImageVideoTransferModel>) items, getContext());
        mGridAdapter = new ThumbnailGridAdapter(getContext());
        mGridAdapter.setItems(new ArrayList<ImageVideoTransferModel>(items));

        mViewPager.setAdapter(mTabsAdapter);
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(onPageChangeListener);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This relies on the grid's photo cells having the same order as the pager's
                // pages, with the add-new cell after them, as setItems builds it.
                ImageVideoTransferModel item = mGridAdapter.getItem(position);

                switch (item.getGalleryObject().getType()) {
                    case PHOTO_ENTRY:
                        // The page listener is detached while the pager is moved in code, so
                        // onPageSelected does not also scroll the grid away from the cell the user
                        // just tapped. The highlight is then set directly.
                        mViewPager.removeOnPageChangeListener(onPageChangeListener);
                        mViewPager.setCurrentItem(position);
                        mGridAdapter.setSelectedItemPosition(position);
                        mViewPager.addOnPageChangeListener(onPageChangeListener);
                        break;
                    case ADD_NEW_ITEM:
                        //show files
                        getScreenManager().show(WorkType.IMAGE_AND_VIDEO_TABS, null);
                        break;
                }
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  R.id.send_item) {
            // The task loops over the manager's selected images at the time it runs and calls
            // createMessageToDBAndSendFile on each. The destination number is passed as the task
            // parameter, but the loop does not read params.
            new AsyncTask<String, String, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(String... params) {
                    for (ImageVideoTransferModel model : getScreenManager().getSelectedImages()) {
                        model.createMessageToDBAndSendFile();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new String[] {getScreenManager().getDestinationNumber()});
            // The activity is finished right after the task is queued, without waiting for it. The
            // task keeps running on the application's executor.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A swipe moves the grid highlight to the new page's cell and scrolls the grid to show that
     * cell.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        // This method will be invoked when a new page becomes selected.
        @Override
        public void onPageSelected(int position) {
            mGridAdapter.setSelectedItemPosition(position);
            mGridView.setSelection(position);
        }
        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Registering in onResume and unregistering in onPause means selection changes are only
        // handled while this fragment is resumed.
        getScreenManager().unregisterUpdateEvent(mSelectionChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        getScreenManager().registerUpdateEvent(mSelectionChangeListener);
    }

    public void setScreenManager(GalleryScreenManager _screen_manager) {
        mScreenManager = _screen_manager;
    }

    //MARK: - MyPagerAdapter

    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Caches one MultySizeImageObj per file URL, so a page that is destroyed and built again
         * reuses the same request object. The loader is created with cacheable set to false.
         */
        private ArrayList<ImageVideoTransferModel> list;
        private Map<String, MultySizeImageObj> imageObjMap = new HashMap<String, MultySizeImageObj>();
        private MultiSizeImageLoader mImageLoader;
        private Context mContext;

        public MyPagerAdapter(ArrayList<ImageVideoTransferModel> list, Context _context) {
            this.list = list;
            mContext = _context;
            mImageLoader = new MultiSizeImageLoader(_context, false);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the inflated view itself, so a plain
            // identity check is enough here.
            return object == view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and recreate every page on
            // notifyDataSetChanged, which is needed because a removal shifts the index of each
            // later page.
            return POSITION_NONE;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page root is cast to RelativeLayout, so gallery_selected_image_layout must have
            // a RelativeLayout as its root.
            container.removeView((RelativeLayout) object);
        }

        public ImageVideoTransferModel getItem(int _position) {
            return list.get(_position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view  = LayoutInflater.from(mContext).inflate(R.layout.gallery_selected_image_layout, container, false);
            ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            EditText descriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);
            final ImageVideoTransferModel item = getItem(position);

            // The close button only asks the manager to drop the image. The page itself goes away
            // later, when the selection listener refreshes the pager.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getScreenManager().removeSelectedImage(item.getGalleryObject());
                }
            });
            // The text is set before the watcher is attached, so filling in the saved caption does
            // not fire afterTextChanged.
            descriptionEditText.setText(item.getCaption());
            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keeping the caption on the model lets it survive page recreation, because
                    // instantiateItem reads it back with getCaption.
                    item.setCaption(editable.toString());
                }
            });

            MultySizeImageObj imageObj = imageObjMap.get(item.getFileUrl(null));

            if (imageObj == null) {
                // Both sides use the thumbnail size, and MultiSizeImageLoader scales to the larger
                // of the two.
                int w = ZangiFileUtils.getThumbnailSize();
                int h = ZangiFileUtils.getThumbnailSize();
                imageObj = new MultySizeImageObj(item.getFileUrl(null), w, h);
                imageObjMap.put(item.getFileUrl(null), imageObj);
            }

            // R.drawable.deletet_file is the same drawable the grid shows for a photo with no
            // path.
            mImageLoader.loadImage(imageObj, imageView, R.drawable.deletet_file);

            // ViewPager requires the page to be added to the container before instantiateItem
            // returns it.
            container.addView(view);

            return view;
        }
    }

    //MARK: - ThumbnailGridAdapter

    public class ThumbnailGridAdapter extends BaseAdapter {
        final String TAG = ThumbnailGridAdapter.class.getCanonicalName();

        /**
         * View type values have to run from 0 up to getViewTypeCount() minus one, hence 0 and 1
         * with a count of 2.
         */
        private final int TYPE_ADD_NEW = 0;
        private final int TYPE_PHOTO = 1;

        private Context mContext;
        private ArrayList<ImageVideoTransferModel> items;
        /**
         * A single shared placeholder object marks the add-new cell. indexOfAddNew finds that cell
         * by identity, and its ADD_NEW_ITEM type selects the add-new layout.
         */
        private ObjectType mAddNewPhoto = new ObjectType() {
            @Override
            public ObjTypesEnum getType() {
                return ObjTypesEnum.ADD_NEW_ITEM;
            }
        };

        /**
         * The index of the highlighted cell. It starts at 0 to match the pager's first page.
         */
        int current_position = 0;

        AlbumsThumbnailsLoader mImageLoader;

        public ThumbnailGridAdapter(Context _context) {
            mContext = _context;
            mImageLoader = new AlbumsThumbnailsLoader(mContext);
        }

        /**
         * When the list already has the maximum number of entries, the add-new cell is dropped to
         * make room. For example, with a maximum of 10, nine photos plus the placeholder make 10
         * entries, so the placeholder is removed and the tenth photo is appended.
         */
        public void addItem(ImageVideoTransferModel _photoEntry) {
            int maxSelectionCount = getScreenManager().getMaxSelectionCount();

            if (items.size() == maxSelectionCount) {
                int addNewIndex = indexOfAddNew();
                if (addNewIndex >= 0) {
                    items.remove(addNewIndex);
                }
            }

            items.add(_photoEntry);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            ImageVideoTransferModel item = getItem(position);
            // Any type other than PHOTO_ENTRY falls through to 0, which is TYPE_ADD_NEW.
            int type = 0;

            switch (item.getGalleryObject().getType()) {
                case ADD_NEW_ITEM:
                    type = TYPE_ADD_NEW;
                    break;
                case PHOTO_ENTRY:
                    type = TYPE_PHOTO;
                    break;
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public ImageVideoTransferModel getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageVideoTransferModel item = getItem(position);

            switch (item.getGalleryObject().getType()) {
                case PHOTO_ENTRY:
                    ViewHolder holder = null;
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.tumbnail_grid_item, parent, false);
                        holder = new ViewHolder();
                            holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.tumb_image_view);
                        holder.thumbnailImageViewMasc = (ImageView) convertView.findViewById(R.id.tumb_image_view_masc);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    updateViewItem(item.getGalleryObject(), holder, position);
                    break;
                case ADD_NEW_ITEM:
                    // The add-new cell has no per-item content, so it is only inflated when no
                    // recycled view is available.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.add_new_photo_item, parent, false);
                        BaseHolder baseHolder = new BaseHolder();
                        baseHolder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.tumb_image_view);
                        convertView.setTag(baseHolder);
                    }
                    break;
            }

            return convertView;
        }

        /**
         * Removes the model by equality after calling its remove. Then, because a slot has been
         * freed, it re-adds the add-new cell if it is missing. For example, with a maximum of 10
         * and 10 photos, one removal leaves 9 photos plus add-new.
         */
        public void removeItem(ImageVideoTransferModel _photoEntry) {
            _photoEntry.remove();
            items.remove(_photoEntry);
            if (indexOfAddNew() < 0) {
                ImageVideoTransferModel item = new ImageVideoTransferModel();
                item.setGalleryObject(mAddNewPhoto);
                items.add(item);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the index of the placeholder by identity, or -1 when there is none.
         */
        private int indexOfAddNew() {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getGalleryObject() == mAddNewPhoto) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Keeps the list passed in rather than copying it; null becomes an empty list. A
         * placeholder is appended when the list is below the maximum. For example, 3 selected with
         * a maximum of 10 gives 4 cells, and an empty list gives only the add-new cell.
         */
        public void setItems(ArrayList<ImageVideoTransferModel> _items) {
            if (_items == null) {
                items = new ArrayList<>();
            } else {
                items = _items;
            }

            if (items.size() < getScreenManager().getMaxSelectionCount()) {
                ImageVideoTransferModel item = new ImageVideoTransferModel();
                item.setGalleryObject(mAddNewPhoto);
                items.add(item);
            }
        }

        class BaseHolder {
            protected ImageView thumbnailImageView;
        }

        class ViewHolder extends  BaseHolder {
            private  ImageView thumbnailImageViewMasc;
        }

        /**
         * Does nothing if the position is unchanged. Otherwise only the old and new cells are
         * redrawn, so the highlight mask moves without a full grid refresh.
         */
        public void setSelectedItemPosition(int _position) {
                    if(current_position != _position) {
                        int oldPos = current_position;
                        current_position = _position;
                        updateItem(oldPos);
                        updateItem(current_position);
                    }
                }

        /**
         * Redraws only photo cells that are currently on screen. A cell that is off screen has no
         * child view and is drawn by getView when it scrolls into view. Any exception falls back
         * to a full notifyDataSetChanged.
         */
        public void updateItem(int _position){
            ImageVideoTransferModel item = getItem(_position);
            if (item == null) {
                return;
            }
            switch (item.getGalleryObject().getType()) {
                case PHOTO_ENTRY:
                    PhotoEntry photoEntry = (PhotoEntry) item.getGalleryObject();
                    if (photoEntry.path != null) {
                        if (photoEntry.path.equals(((PhotoEntry)item.getGalleryObject()).path)) {
                            try {
                            // This local shadows the field: it is the index among the visible
                            // children, not the highlight. For example, with first visible
                            // position 4, adapter position 6 maps to child 2.
                            int current_position = _position - mGridView.getFirstVisiblePosition();

                                View child = mGridView.getChildAt(current_position);
                                if (child != null) {
                                    ViewHolder holder = (ViewHolder) child.getTag();
                                    updateViewItem(photoEntry, holder, _position);
                                }
                            } catch (Exception e) {
                                notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Loads the thumbnail when the photo has a path and shows R.drawable.deletet_file
         * otherwise. The mask is visible only on the highlighted cell.
         */
        private void updateViewItem(ObjectType _objectType, ViewHolder holder, int position) {
            PhotoEntry item = (PhotoEntry) _objectType;
            if(item == null) {
                return;
            }
            if (item.path != null) {
                mImageLoader.loadImage(item, holder.thumbnailImageView, R.drawable.deletet_file);
            } else {
                holder.thumbnailImageView.setImageResource(R.drawable.deletet_file);
            }
            if(current_position == position) {
                holder.thumbnailImageViewMasc.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnailImageViewMasc.setVisibility(View.GONE);
            }
        }
    }

}
