/*
 * Backs a RecyclerView list of shared document messages. setData drops voice messages into a new
 * list, onCreateViewHolder wraps a fresh ShareDocumentItem, and onBindViewHolder fills it from the
 * message, highlights the search key in its display name and shades it when the message is in the
 * selection list. Taps and long presses go to the BaseClickListeners callback with the bound
 * position. The caller owns the selection list and the search key, and must call setData before
 * any position lookup.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.screens.shared.media.ShareDocumentItem;
import com.zalrebex.project.screens.shared.media.utils.SharedMediaManager;

import java.util.ArrayList;
import java.util.List;

public class SharedDocumentAdapter extends RecyclerView.Adapter<SharedDocumentAdapter.SharedDocumentHolder> {
    private List<ZangiMessage> documentMessages;
    /**
     * Replaced as a whole by setSelectedMssagesList and only read during bind, so after changing
     * it the caller must refresh rows for the new shading to appear.
     */
    private List<ZangiMessage> selectedMssagesList = new ArrayList<>();
    private Activity activity;
    private BaseClickListeners baseClickListeners;
    private boolean isRtl;
    private int selectedItemColor;
    private int defaultItemsColor;
    /**
     * Read at bind time, so a new key only shows on rows bound afterwards.
     */
    public String searchKey = "";

    public SharedDocumentAdapter(Activity activity, BaseClickListeners baseClickListeners, boolean isRtl) {
        this.activity = activity;
        initColors(activity);
        this.baseClickListeners = baseClickListeners;
        this.isRtl = isRtl;
    }

    /**
     * Resolves both row backgrounds once. API 23 and later use the theme-aware getColor overload;
     * older levels use the one-argument form.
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

    /**
     * Builds a new list holding every non-voice message in its original order; for example [file,
     * voice, file] yields the two files. The caller's list is not touched, and a null list throws
     * on size().
     */
    private List<ZangiMessage> removeVoiceMessagesFromSharedMedia(List<ZangiMessage> oList) {
        int oListSize = oList.size();
        ZangiMessage[] zObx = new ZangiMessage[oListSize];
        oList.toArray(zObx);
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        for (int i = 0; i < oListSize; i++) {
            ZangiMessage message = zObx[i];
            if (message.getMessageType() != MessageType.voice) {
                list.add(message);
            }
        }

        return list;
    }

    public List<ZangiMessage> getData() {
        return documentMessages;
    }

    public ZangiMessage getItem(int position) {
        return documentMessages.get(position);
    }

    @Override
    public int getItemCount() {
        // Zero until setData has run, because documentMessages starts as null.
        return null == documentMessages ? 0 : documentMessages.size();
    }

    /**
     * Linear scan that returns the index of the first message with this id, or -1. setData must
     * have run first.
     */
    public int getItemPosition(String key) {
        for (int i = 0; i < documentMessages.size(); i++) {
            ZangiMessage message = documentMessages.get(i);
            if (message.getMsgId().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }

    public void setData(List<ZangiMessage> currentContactFileMessages) {
        // The adapter keeps the filtered copy, so later changes to the caller's list do not reach
        // it. No notify is issued here.
        List<ZangiMessage> list = removeVoiceMessagesFromSharedMedia(currentContactFileMessages);
        documentMessages = list;
    }

    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }

    @Override
    public void onBindViewHolder(final SharedDocumentHolder holder, final int position) {
        ZangiMessage message = documentMessages.get(position);
        // The cast holds because onCreateViewHolder always builds the holder around a
        // ShareDocumentItem.
        ShareDocumentItem documentItem = (ShareDocumentItem) holder.itemView;
        documentItem.configureItem(message);
        SharedMediaManager.INSTANCE.highlightingTextIfNeeded(activity, documentItem.displayName, message, searchKey);

        // position is captured at bind time, so the callback gets the index from the row's last
        // bind.
        holder.itemView.setOnClickListener(v -> {
            baseClickListeners.OnClickListener(holder.itemView, position);
        });

        holder.itemView.setOnLongClickListener(v -> {
            baseClickListeners.OnLongClickListener(holder.itemView, position);
            return true;
        });

        // Both branches set a color, so a recycled view never keeps the previous row's selection
        // shade.
        if (selectedMssagesList.contains(message)) {
            holder.itemView.setBackgroundColor(selectedItemColor);
        } else {
            holder.itemView.setBackgroundColor(defaultItemsColor);
        }
    }

    @Override
    public SharedDocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShareDocumentItem documentItem = new ShareDocumentItem(activity, isRtl);
        return new SharedDocumentHolder(documentItem);
    }

    class SharedDocumentHolder extends RecyclerView.ViewHolder {
        android.widget.ImageView image;
        TextView mTitle;
        TextView size;
        TextView date;
        TextView fileType;
        TextView fileTime;

        SharedDocumentHolder(ShareDocumentItem baseSharedMediaItem) {
            super(baseSharedMediaItem);

            image = baseSharedMediaItem.imageView;
            mTitle = baseSharedMediaItem.displayName;
            size = baseSharedMediaItem.fileSize;
            date = baseSharedMediaItem.tvDate;
            fileType = baseSharedMediaItem.fileType;
            fileTime = baseSharedMediaItem.fileTime;
        }
    }
}
