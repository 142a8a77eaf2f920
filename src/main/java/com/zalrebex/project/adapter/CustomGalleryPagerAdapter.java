/*
 * Pages through a list of image file paths in a ViewPager, one pager_item page per path.
 * instantiateItem resolves each path through ZangiFileUtils, loads it into the page's ImageView
 * with the injected ImageLoader and adds the page to the pager; destroyItem recycles that page's
 * bitmap and drawing cache and removes it. Since getItemPosition reports every page as gone,
 * removeItem and any other notifyDataSetChanged rebuild all pages. Only the three-argument
 * constructor sets the paths and the pager used by cleanAdapter and destroyItem; the one-argument
 * constructor leaves both null, so setFilePath must run before the pager asks for getCount.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.utils.ImageLoader;

import java.util.ArrayList;

public class CustomGalleryPagerAdapter extends PagerAdapter {
    private ViewPager mPagerView;
    Context mContext;
    LayoutInflater mLayoutInflater;
    ArrayList<String> filePath;
    private ImageLoader imageLoader;

    public CustomGalleryPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CustomGalleryPagerAdapter(Context context, ArrayList<String> filePathList, ViewPager pager) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        filePath = filePathList;
        mPagerView = pager;
    }

    public int getItemPosition(Object object) {
        // POSITION_NONE
        return -2;
    }

    @Override
    public int getCount() {
        return filePath.size();
    }

    private int getDisplayHeight() {
        Display display = ((WindowManager) MainApplication.Companion.getMainContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getHeight();
    }

    public void cleanAdapter() {
        mPagerView.clearDisappearingChildren();
        mPagerView.removeAllViews();
    }

    /**
     * Assumes the page root is a ViewGroup whose first child is the ImageView. Recycling frees the
     * bitmap's pixel memory, so that bitmap can no longer be drawn anywhere.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            ViewGroup viewPagerContainer = ((ViewGroup) object);
            ImageView imageView = null;
            if (viewPagerContainer != null) {
                imageView = ((ImageView) viewPagerContainer.getChildAt(0));
                if (imageView != null) {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
            boolean isImageViewGetDrawingCache = imageView != null && imageView.getDrawingCache() != null;
            if (imageView != null) {
                if (isImageViewGetDrawingCache) {
                    imageView.getDrawingCache().recycle();
                }
                imageView.destroyDrawingCache();
                // Detaches the drawable from the view so it no longer calls back into it.
                imageView.getDrawable().setCallback(null);
            }
            mPagerView.clearDisappearingChildren();
            ((View) object).destroyDrawingCache();
            // The ImageView is taken out of the page before the page leaves the container.
            if (imageView != null && viewPagerContainer != null) {
                viewPagerContainer.removeView(imageView);
                container.removeView((View) object);
            } else {
                container.removeView((View) object);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages must have a LinearLayout root, or this cast throws ClassCastException.
        return view == ((LinearLayout) object);
    }

    /**
     * A page is added at index 0 and returned only when the path is present, resolves to a
     * non-null path and an ImageLoader has been set; otherwise nothing is added and null is
     * returned.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        if (filePath.size() > 0 && filePath.get(position) != null) {
            String path = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(Uri.parse(filePath.get(position)));
            if (imageLoader != null && path != null) {
                imageLoader.loadImage(path, imageView, R.drawable.chat_default_avatar);
                ((ViewPager) container).addView(itemView, 0);
                return itemView;
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setFilePath(ArrayList<String> filePath) {
        this.filePath = filePath;
    }

    /**
     * Shifts later paths down by one; the POSITION_NONE answer from getItemPosition makes the
     * pager rebuild pages for the new indices.
     */
    public void removeItem(int i_pos) {
        filePath.remove(i_pos);
        notifyDataSetChanged();
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
