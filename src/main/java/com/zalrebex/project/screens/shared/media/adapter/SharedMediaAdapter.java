/*
 * Backs a RecyclerView grid of shared image, video, GIF and voice messages. getItemViewType lets
 * onCreateViewHolder show the play badge for video and hide the thumbnail for voice once per
 * holder. onBindViewHolder loads thumbnails through Glide using the activity in the public weak
 * reference. The adapter keeps the caller's list by reference, so removeMessages and updateItem
 * edit that same list and notify the view. Selection is shown as an overlay driven by the
 * caller-supplied selection list.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sms.Giphy;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.screens.utils.SharedMediaThumbnailLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SharedMediaAdapter extends RecyclerView.Adapter<SharedMediaAdapter.SharedMediaHolder> {
    private List<ZangiMessage> mediaMessages = new ArrayList<ZangiMessage>();
    /**
     * The caller must set this before image or video rows are bound. The activity is held weakly,
     * and Glide loads are skipped once it has been cleared.
     */
    public WeakReference<FragmentActivity> activity;
    private SharedMediaThumbnailLoader imageLoader;
    private List<ZangiMessage> selectedMssagesList = new ArrayList<>();
    /**
     * View type returned for valid GIFs. onCreateViewHolder has no branch for it, so these rows
     * keep the plain grid cell.
     */
    private static final int MESSAGE_TYPE_GIF = 27;
    private BaseClickListeners baseClickListeners;

    public SharedMediaAdapter(Context context, BaseClickListeners baseClickListeners) {
        imageLoader = new SharedMediaThumbnailLoader(context);
        this.baseClickListeners = baseClickListeners;
    }

    public List<ZangiMessage> getData() {
        return mediaMessages;
    }

    public ZangiMessage getItem(int position) {
        return mediaMessages.get(position);
    }

    @Override
    public int getItemCount() {
        return null == mediaMessages ? 0 : mediaMessages.size();
    }

    public int getItemPosition(String key) {
        for (int i = 0; i < mediaMessages.size(); i++) {
            ZangiMessage message = mediaMessages.get(i);
            if (message.getMsgId().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Valid GIFs get their own type, which keeps them out of the video holder pool whose
        // holders show the play badge. Every other row uses its message type's value.
        ZangiMessage message = mediaMessages.get(position);
        if (message.isGif() && message.isValidGif()) {
            return MESSAGE_TYPE_GIF;
        }

        return mediaMessages.get(position).getMessageType().getValue();
    }

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }

    /**
     * Removes every message whose id appears in deletedMsgList. The iterator lets the list shrink
     * during the scan, and the inner break stops after the first matching id. The cost is list
     * size times id count comparisons, followed by a full redraw. The list must be modifiable
     * because it is the one passed to setData.
     */
    public void removeMessages(List<String> deletedMsgList) {
        Iterator<ZangiMessage> iterator = mediaMessages.iterator();
        while (iterator.hasNext()) {
            ZangiMessage zm = iterator.next();
            for (String id : deletedMsgList) {
                if (zm.getMsgId().equals(id)) {
                    iterator.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setData(List<ZangiMessage> currentContactFileMessages) {
        // Keeps the caller's list by reference, with no filtering and no notify.
        mediaMessages = currentContactFileMessages;
    }

    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }

    /**
     * Updates the element in the list that matches the provided message ID
     * @param messageId id of message to update
     */
    public void updateItem(String messageId) {
        // The id must be present, since a -1 position makes remove throw. The stored message is
        // fetched fresh and put back at the same index, so only that row is rebound.
        int position = getItemPosition(messageId);
        ZangiMessage message = Engine.getInstance().getStorageService().getMessageById(messageId);
        mediaMessages.remove(position);
        mediaMessages.add(position, message);
        notifyItemChanged(position);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(final SharedMediaHolder holder, final int position) {
        final ZangiMessage message = mediaMessages.get(position);
        switch (message.getMessageType()) {
            case video:
            case image: {
                // isGif alone picks this branch, while the GIF view type also requires isValidGif,
                // so a GIF row can sit in a holder made for its message type.
                if (message.isGif()) {
                    String thumbPath = "";
                    if (message.getExtra() != null) {
                        // The GIF file path is derived from the message extra.
                        thumbPath = Giphy.Companion.gifPath(message.getExtra());
                        // Autoplay defaults to true when the preference is unset, but stays false
                        // if the activity is gone, which also shows the paused badge.
                        boolean autoPlay = false;
                        if (activity.get() != null) {
                            autoPlay = activity.get().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                                    .getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);
                        }
                        if (!TextUtils.isEmpty(thumbPath)) {
                            if (activity.get() != null) {
                                File file = new File(thumbPath);
                                if (autoPlay) {
                                    // With autoplay, the file loads as an animated GIF with
                                    // automatic disk caching; otherwise only a still bitmap is
                                    // shown.
                                    Glide.with(activity.get()).asGif().apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).load(file).into(holder.gridThumbnail);
                                } else {
                                    Glide.with(activity.get()).asBitmap().apply(new RequestOptions()).load(file).into(holder.gridThumbnail);
                                }
                            }
                        }
                        if (!autoPlay) {
                            holder.gifIsNotPlayImgView.setVisibility(View.VISIBLE);
                        } else {
                            holder.gifIsNotPlayImgView.setVisibility(View.GONE);
                        }
                    } else {
                        // With no extra, any earlier Glide request on this recycled view is
                        // cleared so it does not show another row's image.
                        Glide.with(holder.gridThumbnail).clear(holder.gridThumbnail);
                        holder.gifIsNotPlayImgView.setVisibility(View.GONE);
                    }
                    break;
                }

                if (activity.get() != null) {
                    String path = message.getFilePath();
                    File file = new File(path);
                    // Prefers the full file when it exists and is non-empty; a missing or
                    // zero-byte file falls back to the thumbnail path.
                    path = file.exists() && file.length() > 0 ? message.getFilePath() : message.getThumbPath();
                    Glide.with(activity.get()).asBitmap().apply(new RequestOptions()).load(path).into(holder.gridThumbnail);
                }
                break;
            }
            case voice: {
                // Voice rows show a fixed icon instead of a loaded thumbnail.
                holder.gridThumbnail.setImageResource(R.drawable.voice_msg_media);
                break;
            }
            default:
                break;
        }

        // The whole cell is the click target, but the callback receives the thumbnail view and the
        // position captured at bind time.
        holder.shared_media_layout.setOnClickListener(view -> {
            baseClickListeners.OnClickListener(holder.gridThumbnail, position);
        });

        holder.shared_media_layout.setOnLongClickListener(view -> {
            baseClickListeners.OnLongClickListener(holder.gridThumbnail, position);
            return true;
        });

        // The overlay is set both ways so recycled cells do not keep a stale selection mark.
        if (selectedMssagesList.contains(message)) {
            holder.selectedItemLear.setVisibility(View.VISIBLE);
        } else {
            holder.selectedItemLear.setVisibility(View.GONE);
        }
    }

    @Override
    public SharedMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.shared_media_grid_item, parent, false);

        SharedMediaHolder vh = new SharedMediaHolder(v);

        // Done once per holder because RecyclerView reuses holders only within the same view type.
        if (viewType == MessageType.video.getValue()) {
            vh.playButton.setVisibility(View.VISIBLE);
        } else if (viewType == MessageType.voice.getValue()) {
            vh.gridThumbnail.setVisibility(View.GONE);
        }

        return vh;
    }

    class SharedMediaHolder extends RecyclerView.ViewHolder {
        ImageView gridThumbnail;
        ImageView playButton;
        LinearLayout selectedItemLear;
        android.widget.RelativeLayout shared_media_layout;
        ImageView gifIsNotPlayImgView;

        SharedMediaHolder(View v) {
            super(v);
            shared_media_layout = v.findViewById(R.id.shared_media_layout);
            gridThumbnail = v.findViewById(R.id.grid_thumbnail);
            playButton = v.findViewById(R.id.play_button);
            selectedItemLear = v.findViewById(R.id.selected_item_leyer);
            gifIsNotPlayImgView = v.findViewById(R.id.gif_Is_Not_Play);
        }
    }


}
