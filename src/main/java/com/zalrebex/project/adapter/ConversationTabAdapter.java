/*
 * Supplies the pages of a swipeable emoji, sticker and GIF panel, building one fragment per
 * ISmileItem according to its smile type. Each fragment gets a listener that forwards its clicks
 * or long presses to the single public delegate, and events are dropped while that delegate is
 * null. Because getItemPosition reports every page as gone, each notifyDataSetChanged makes the
 * pager rebuild all pages from the current items list. The GIF page is also remembered through a
 * weak reference so its animation can be started and stopped from outside.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.screens.gifs.GifLibraryFragment;
import com.zalrebex.project.screens.sms.SmileGridFragment;
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem;
import com.zalrebex.project.screens.sms.smile.model.SmileItem;
import com.zalrebex.project.screens.stikers.RecentStickersFragment;
import com.zalrebex.project.screens.stikers.StickerExtendedView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConversationTabAdapter extends FragmentStatePagerAdapter implements SmileGridFragment.SmileGridFragmentDelegate {
    private final Context mContext;
    private List<ISmileItem> items = new ArrayList<ISmileItem>();
    /**
     * Points at the most recently built GIF page; weak so it does not keep a destroyed fragment
     * alive, and replaced each time getItem builds a GIF page.
     */
    WeakReference<GifLibraryFragment> gifLibraryFragment;

    public interface ConversationTabAdapterDelegate {
        void onSmileItemClick(SpannableStringBuilder smile);

        void onStickerCilck(String name);

        void onGifLongPress(GiphyResult gifResult);
    }

    public ConversationTabAdapterDelegate delegate;

    public ConversationTabAdapter(Context _context, FragmentManager _fragmentManager) {
        super(_fragmentManager);
        mContext = _context;
    }

    /**
     * Unlike addItems and setItems, this notifies the pager right away.
     */
    public void addItem(ISmileItem _item) {
        items.add(_item);
        this.notifyDataSetChanged();
    }

    public void addItems(List<ISmileItem> _items) {
        items.addAll(_items);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE
        return -2;
    }

    /**
     * Returns null when the item at position is null or its type matches no case; an index outside
     * the list throws from List.get.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        ISmileItem smileItem = items.get(position);

        if (smileItem != null) {
            switch (smileItem.getSmileType()) {
                case EMOJI:
                    // The adapter itself becomes the emoji grid's delegate, so its taps come back
                    // through onSmileItemClick below.
                    result = SmileGridFragment.instantiate(getContext(), SmileGridFragment.class.getName());
                    ((SmileGridFragment) result).delegate = this;
                    break;
                case RECENT:
                    result = Fragment.instantiate(getContext(), RecentStickersFragment.class.getName());
                    ((RecentStickersFragment) result).delegate = new RecentStickersFragment.RecentStickersFragmentDelegate() {
                        @Override
                        public void onStickerCilck(String stickerId) {
                            if (delegate != null) {
                                delegate.onStickerCilck(stickerId);
                            }
                        }
                    };
                    break;
                case BUCKET:
                    Bucket bucket = ((SmileItem) smileItem).getBucket();
                    // The bucket key is converted to long and then narrowed to int, so a key
                    // outside int range keeps only its low 32 bits.
                    result = StickerExtendedView.newInstance((int) (long) bucket.getKey(), bucket);
                    ((StickerExtendedView) result).delegate = new StickerExtendedView.StickerExtendedViewDelegate() {
                        @Override
                        public void onStickerCilck(String stickerId) {
                            if (delegate != null) {
                                delegate.onStickerCilck(stickerId);
                            }
                        }
                    };
                    break;

                case GIF:
                    result = Fragment.instantiate(getContext(), GifLibraryFragment.class.getName());
                    // Recorded before returning so startGifAnimation and stopGifAnimation can
                    // reach this page.
                    gifLibraryFragment = new WeakReference<GifLibraryFragment>((GifLibraryFragment) result);
                    ((GifLibraryFragment) result).setDelegate(new GifLibraryFragment.GifLibraryFragmentDelegate() {
                        @Override
                        public void onGifLongPress(GiphyResult gifResult) {
                            if (delegate != null) {
                                delegate.onGifLongPress(gifResult);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the live list, so changes made through it do not notify the pager.
     */
    public List<ISmileItem> getItems() {
        return items;
    }

    @Override
    public void onSmileItemClick(SpannableStringBuilder smile) {
        if (delegate != null) {
            delegate.onSmileItemClick(smile);
        }
    }

    public void remove(int position) {
        items.remove(position);
        this.notifyDataSetChanged();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the pager;
     * notifying is left to the caller.
     */
    public void setItems(List<ISmileItem> _items) {
        items = new ArrayList<ISmileItem>(_items);
    }

    /**
     * Does nothing when no GIF page has been built yet or the fragment has already been collected.
     */
    public void startGifAnimation() {
        if (gifLibraryFragment != null && gifLibraryFragment.get() != null) {
            gifLibraryFragment.get().startGifAnimation();
        }
    }

    public void stopGifAnimation() {
        if (gifLibraryFragment != null && gifLibraryFragment.get() != null) {
            gifLibraryFragment.get().stopGifAnimation();
        }
    }
}
