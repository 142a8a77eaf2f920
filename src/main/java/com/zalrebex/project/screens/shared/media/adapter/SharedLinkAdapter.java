/*
 * Backs a RecyclerView list of link messages, one row per message built from its first link.
 * onBindViewHolder writes the link's title or URI and its host into the row. It then picks a
 * preview image from the memory cache, a saved file, the message's remote image URL or, if none of
 * these exist, a letter tile that generateLinkTailBitmap draws from the message text and saves to
 * disk. Taps and long presses go to the BaseClickListeners callback with the bound position, and
 * rows whose message is in the caller-supplied selection list get the selected background.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.links.MessageLink;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.CacheManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.screens.shared.media.utils.SharedMediaManager;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class SharedLinkAdapter extends RecyclerView.Adapter<SharedLinkAdapter.SharedLinkHolder> {

    private static final String TAG = SharedLinkAdapter.class.getCanonicalName();
    private Context mContext;
    private List<ZangiMessage> linkMessages = new ArrayList<ZangiMessage>();
    private List<ZangiMessage> selectedMssagesList = new ArrayList<>();
    private int selectedItemColor;
    private int defaultItemsColor;
    private int imageCornerRadius = ProjectUtils.dpToPx(5);
    private BaseClickListeners baseClickListeners;
    private LinkImageLoader linkImageLoader;
    public String searchKey = "";

    public SharedLinkAdapter(Context _context, BaseClickListeners baseClickListeners) {
        mContext = _context;
        // Reads the saved preview JPEGs for rows whose local file already exists.
        linkImageLoader = new LinkImageLoader(_context, true);
        this.baseClickListeners = baseClickListeners;
        initColors(_context);
    }

    /**
     * Draws a 90 dp letter tile from the message text and writes it to localPath as a JPEG at
     * quality 85. It then marks the message info as "isTailPhoto", saves the message through the
     * storage service and shows the file in the row. If the write fails, the exception is only
     * printed, but the message is still marked and the URI is still set.
     */
    private void generateLinkTailBitmap(SharedLinkHolder holder, ZangiMessage message, String localPath) {
        InitialsAvatarBitmap ia = new InitialsAvatarBitmap(mContext, true);
        String title = message.getMsg();
        if (!TextUtils.isEmpty(title)) {
            title = message.getMsg().replace("https://www.", "")
                    .replace("https://", "")
                    .replace("http://www.", "")
                    .replace("http://", "");
        }
        Bitmap bm = ia.getLetterTile(title, mContext.getResources().getColor(R.color.letter_background_color), ProjectUtils.dpToPx(90));
        if (bm != null) {
            try {
                // The directory is created on demand because localPath lies inside it.
                File dir = new File(PathManager.INSTANCE.getLINK_IMAGE_DIR());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(localPath);
                FileOutputStream fOut = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
            Uri u = Uri.fromFile(new File(localPath));
            message.setMsgInfo("isTailPhoto");
            Engine.getInstance().getStorageService().updateMessage(message);
            holder.linkSimpleDraweeView.setImageURI(u);
            linkImageLoader.addBitmapToCache(localPath, bm);
        }
    }

    /**
     * Resolves both row backgrounds once, using the theme-aware overload from API 23 on.
     */
    private void initColors(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            selectedItemColor = context.getResources().getColor(R.color.shared_media_selected_background_color,context.getTheme());
            defaultItemsColor = context.getResources().getColor(R.color.background_color,context.getTheme());
        } else {
            selectedItemColor = context.getResources().getColor(R.color.shared_media_selected_background_color);
            defaultItemsColor = context.getResources().getColor(R.color.background_color);
        }
    }

    public List<ZangiMessage> getData() {
        return linkMessages;
    }

    public ZangiMessage getItem(int position) {
        return linkMessages.get(position);
    }

    @Override
    public int getItemCount() {
        // Never null, because setData swaps a null list for an empty one.
        return linkMessages.size();
    }

    public int getItemPosition(String key) {
        for (int i = 0; i < linkMessages.size(); i++) {
            ZangiMessage message = linkMessages.get(i);
            if (message.getMsgId().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }

    /**
     * Keeps the caller's list itself, not a copy, and issues no notify.
     */
    public void setData(List<ZangiMessage> oList) {
        if (null == oList) {
            linkMessages = new ArrayList<ZangiMessage>();
        } else {
            linkMessages = oList;
        }
    }

    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }

    @Override
    public void onBindViewHolder(final SharedLinkHolder holder, final int position) {
        final ZangiMessage message = linkMessages.get(position);
        // Only the first link is shown. A message with no links makes get(0) throw.
        MessageLink link = message.getMessageLinks().get(0);
        String title = link.getTitle();
        String description;
        // A non-null title wins even when it is empty; otherwise a non-empty URI is used, else
        // blank text. For example, a null title with a URI set shows the URI.
        if (title != null) {
            description = link.getTitle();
        } else if (link.getUri() != null && !link.getUri().isEmpty()) {
            description = link.getUri();
        } else {
            description = "";
        }

        String host = "";
        // host stays empty if the URI fails to parse. getHost itself can return null for a URI
        // without an authority, which leaves the domain view blank.
        try {
            host = new URI(link.getUri()).getHost();
        } catch (URISyntaxException e) {
            Log.d(TAG,"Ex = "+e.toString());
        }

        holder.desc.setText(description);
        holder.domain.setText(host);

        String iurl = message.getImageUrl();
        // Same path that generateLinkTailBitmap writes to, so a tile made once is found by the
        // File check below on later binds.
        final String localPath = PathManager.INSTANCE.getLINK_IMAGE_DIR()+message.getMsgId()+".jpg";
        // The memory-cache key joins the image URL and the message text; a null URL becomes the
        // text "null" in the key.
        String imageCacheKey = message.getImageUrl() + message.getMsg();
        Bitmap b = CacheManager.INSTANCE.getBitmapFromMemCache(imageCacheKey);
        // Sources in priority order: cached bitmap, saved file, remote URL unless it is null or
        // the "NONE" marker, then a newly generated tile.
        if (b != null) {
            holder.linkSimpleDraweeView.setImageBitmap(b);
        } else if (new File(localPath).exists()) {
            linkImageLoader.loadImage(localPath, holder.linkSimpleDraweeView, 0);
        } else if (!(message.getImageUrl() == null) && !message.getImageUrl().equals("NONE")) {
            holder.linkSimpleDraweeView.setImageURI(Uri.parse(iurl));
        } else {
            generateLinkTailBitmap(holder, message, localPath);
        }

        // A non-empty extra other than "NONE" replaces the description set above.
        if (null != message.getExtra() && !TextUtils.isEmpty(message.getExtra()) && !(message.getExtra().equals("NONE"))) {
            holder.desc.setText(message.getExtra());
        }


        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link.getUri()));
            mContext.startActivity(intent);
        });

        // A view keeps only its latest click listener, so this one handles taps and forwards the
        // holder view and the position captured at bind time.
        holder.itemView.setOnClickListener(view -> {
            baseClickListeners.OnClickListener(holder.itemView, position);
        });

        holder.itemView.setOnLongClickListener(view -> {
            baseClickListeners.OnLongClickListener(holder.itemView, position);
            return true;
        });


        if (selectedMssagesList.contains(message)) {
            holder.itemView.setBackgroundColor(selectedItemColor);
        } else {
            holder.itemView.setBackgroundColor(defaultItemsColor);
        }
        // Runs last so the highlighting applies to whichever description text ended up in the
        // view.
        SharedMediaManager.INSTANCE.highlightingTextIfNeeded(mContext, holder.desc, message, searchKey);
    }

    @Override
    public SharedLinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.shared_media_link_item, parent, false);
        return new SharedLinkHolder(view);
    }

    class SharedLinkHolder extends RecyclerView.ViewHolder {
        android.widget.ImageView linkSimpleDraweeView;
        TextView desc;
        TextView domain;

        SharedLinkHolder(View v) {
            super(v);
            linkSimpleDraweeView = v.findViewById(R.id.link_simple_drawee_view);
            desc = v.findViewById(R.id.link_description);
            domain = v.findViewById(R.id.link_domain);
        }
    }

    /**
     * ImageLoader subclass whose processBitmap decodes a local file path into a bitmap.
     */
    private class LinkImageLoader extends ImageLoader {
        private boolean mCache = false;

        LinkImageLoader(Context context, boolean isHistory) {
            super(context, isHistory);
        }

        void addBitmapToCache(String dataString, Bitmap bitmap) {
            // Caching also needs the mCache flag, which starts false.
            if (bitmap != null && mImageCache != null && mCache) {
                mImageCache.addBitmapToCache(dataString, bitmap);
            }
        }

        @Override
        protected Bitmap processBitmap(Object data) {
            String imageUrl = (String) data;
            return BitmapFactory.decodeFile(imageUrl); }
    }
}
