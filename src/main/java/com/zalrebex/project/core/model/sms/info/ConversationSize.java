/*
 * Keeps a per-conversation tally of media storage, summing message file sizes into image, video,
 * file and voice buckets keyed by a jid and persisted through the engine's storage service. A
 * tally is built from scratch by create or update, which walk the messages storage returns for the
 * jid. The recalculate overloads instead adjust a stored tally by one message's size as messages
 * are added or removed. getList gathers a tally for every jid storage knows, creating missing
 * ones, and returns the non-empty ones largest first; getTotalSize sums such a list. In-place
 * changes are written back with updateConversationSize.
 */
package com.zalrebex.project.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationSize implements Serializable {

    private static final String TAG = ConversationSize.class.getSimpleName();

    /**
     * Row id as read from the cursor; the size-only constructors never set it, so it stays 0 on
     * objects built from them.
     */
    private long id;
    /**
     * Each bucket holds the summed getFileSize values of one message type; recalculate clamps
     * removals at 0, and on add resets a negative bucket to 0 first.
     */
    private long imagesSize;
    private long videosSize;
    private long filesSize;
    private long voiceSize;
    /**
     * Conversation key used for every storage lookup and recount; left null by the public
     * four-size constructor.
     */
    private String jid;

    /**
     * Builds a tally from the cursor's current row, looking each column up by name, so the cursor
     * must already be positioned on a row. The id column is read with getInt and widened from int
     * to long.
     */
    public ConversationSize(Cursor cursor) {
        int _idIndex = cursor.getColumnIndex("t_c_size_field_id");
        int _jidIndex = cursor.getColumnIndex("t_c_size_jid");
        int _imagesSizeIndex = cursor.getColumnIndex("t_c_images_size");
        int _videosSizeIndex = cursor.getColumnIndex("t_c_videos_size");
        int _filesSizeIndex = cursor.getColumnIndex("t_c_files_size");
        int _voiceSizeIndex = cursor.getColumnIndex("t_c_voice_size");
        setId(cursor.getInt(_idIndex));
        setJid(cursor.getString(_jidIndex));
        setImagesSize(cursor.getLong(_imagesSizeIndex));
        setVideosSize(cursor.getLong(_videosSizeIndex));
        setFilesSize(cursor.getLong(_filesSizeIndex));
        setVoiceSize(cursor.getLong(_voiceSizeIndex));
    }

    /**
     * Inserts a new tally into storage; in-place changes go through updateConversationSize
     * instead.
     */
    private static void addConversationSize(ConversationSize _conversationSize) {
        ZangiEngine.getInstance().getStorageService().addConversationSize(_conversationSize);
    }

    /**
     * Chooses between a first count and a recount: with no stored tally for the jid it creates and
     * inserts one, otherwise it recounts the stored one in place. The recalculate overloads run it
     * on a new thread.
     */
    private static void calculate(String _jid) {
        Log.i(TAG, "CALCULATE : " + _jid);
        ConversationSize cacheObject = ZangiEngine.getInstance().getStorageService().getConversationSizeByJid(_jid);
        if (cacheObject == null) {
            create(_jid);
        } else {
            update(cacheObject);
        }
    }

    /**
     * Counts the messages storage returns for the jid (the call passes 500 and 0), adding each
     * file size to the bucket of its type and ignoring other types, then inserts and returns the
     * result. For example, two images of 100 and 250 plus one voice of 40 give imagesSize 350,
     * voiceSize 40 and a total of 390.
     */
    private static ConversationSize create(String _jid) {
        Log.i(TAG, "CREATE  : " + _jid);
        long imagesSize = 0;
        long videosSize = 0;
        long filesSize = 0;
        long voiceSize = 0;
        List<ZangiMessage> _messages = ZangiEngine.getInstance().getStorageService().getMessages(_jid, 500, 0);
        for (ZangiMessage _message : _messages) {
            switch (_message.getMessageType()) {
                case image:
                    imagesSize = imagesSize + _message.getFileSize();
                    break;
                case video:
                    videosSize = videosSize + _message.getFileSize();
                    break;
                case file:
                    filesSize = filesSize + _message.getFileSize();
                    break;
                case voice:
                    voiceSize = voiceSize + _message.getFileSize();
                default:
                    break;
            }
        }

        // The private constructor leaves id at its default 0.
        ConversationSize _conversationSize = new ConversationSize(imagesSize, videosSize, filesSize, voiceSize, _jid);
        addConversationSize(_conversationSize);
        return _conversationSize;
    }

    /**
     * Walks every jid from storage, creating and inserting a tally where none is stored. The
     * current registered user's own conversation is recounted on every call, while other stored
     * tallies are returned as they are. Tallies whose total is 0 or less are left out, and the
     * rest are sorted largest first.
     */
    public static ArrayList<ConversationSize> getList() {
        List<String> _jids = ZangiEngine.getInstance().getStorageService().getAllJids();
        final List<ConversationSize> conversationSize = new ArrayList<>();

        for (String _jid : _jids) {
            ConversationSize cacheObject = ZangiEngine.getInstance().getStorageService().getConversationSizeByJid(_jid);
            if (cacheObject == null) {
                cacheObject = create(_jid);
            }
            if (_jid.equals(ZangiEngineUtils.getCurrentRegisteredUserId())) {
                update(cacheObject);
            }
            if (cacheObject.getTotal() > 0) {
                conversationSize.add(cacheObject);
            }
        }
        Log.i(TAG, "GET LIST : " + conversationSize.toString());
        sort(conversationSize);
        // The cast holds because the list was created as an ArrayList above.
        return (ArrayList<ConversationSize>) conversationSize;
    }

    /**
     * Adds up getTotal over the list; an empty list gives 0, and a null list throws on size().
     */
    public static long getTotalSize(final List<ConversationSize> _caches) {
        long total = 0;

        for (int i = 0; i < _caches.size(); i++) {
            ConversationSize _cache = _caches.get(i);
            total += _cache.getTotal();
        }
        Log.i(TAG, "GET TOTAL SIZE : " + total);
        return total;
    }

    /**
     * Applies one message's file size to the stored tally of its chat, adding it when _add is true
     * and subtracting it otherwise. A message with no chat is ignored.
     */
    public static void recalculate(final ZangiMessage _zangiMessage, final Boolean _add) {
        if (_zangiMessage.getChat() == null)
            return;

        ConversationSize cacheObject = ZangiEngine.getInstance().getStorageService().getConversationSizeByJid(_zangiMessage.getChat());
        // With no stored tally the delta is not applied; instead the whole chat is counted from
        // storage on a new thread, and this call returns without waiting for it.
        if (cacheObject == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    calculate(_zangiMessage.getChat());
                }
            }).start();
        } else {
            switch (_zangiMessage.getMessageType()) {
                case image:
                    // On add, a negative stored bucket is first reset to 0, so -20 plus a 100
                    // message gives 100, not 80.
                    if (_add) {
                        if (cacheObject.getImagesSize() < 0) {
                            cacheObject.setImagesSize(0);
                        }
                        cacheObject.setImagesSize(cacheObject.getImagesSize() + _zangiMessage.getFileSize());
                    } else {
                        // Removal clamps at 0: a bucket of 300 minus a 500 message becomes 0
                        // rather than -200.
                        long size = cacheObject.getImagesSize() - _zangiMessage.getFileSize();
                        if (size < 0) {
                            cacheObject.setImagesSize(0);
                        } else {
                            cacheObject.setImagesSize(size);
                        }
                    }
                    break;
                case video:
                    if (_add) {
                        if (cacheObject.getVideosSize() < 0) {
                            cacheObject.setVideosSize(0);
                        }
                        cacheObject.setVideosSize(cacheObject.getVideosSize() + _zangiMessage.getFileSize());
                    } else {
                        long videos = cacheObject.getVideosSize() - _zangiMessage.getFileSize();
                        if (videos < 0) {
                            cacheObject.setVideosSize(0);
                        } else {
                            cacheObject.setVideosSize(videos);
                        }
                    }
                    break;
                case file:
                    if (_add) {
                        if (cacheObject.getFilesSize() < 0) {
                            cacheObject.setFilesSize(0);
                        }
                        cacheObject.setFilesSize(cacheObject.getFilesSize() + _zangiMessage.getFileSize());
                    } else {
                        long files = cacheObject.getFilesSize() - _zangiMessage.getFileSize();
                        if (files < 0) {
                            cacheObject.setFilesSize(0);
                        } else {
                            cacheObject.setFilesSize(files);
                        }
                    }
                    break;
                case voice:
                    if (_add) {
                        if (cacheObject.getVoiceSize() < 0) {
                            cacheObject.setVoiceSize(0);
                        }
                        cacheObject.setVoiceSize(cacheObject.getVoiceSize() + _zangiMessage.getFileSize());
                    } else {
                        long voice = cacheObject.getVoiceSize() - _zangiMessage.getFileSize();
                        if (voice < 0) {
                            cacheObject.setVoiceSize(0);
                        } else {
                            cacheObject.setVoiceSize(voice);
                        }
                    }
                    break;
                // Other message types leave the tally unchanged, though it is still written back
                // below.
                default:
                    break;
            }
            updateConversationSize(cacheObject);
        }
    }


    /**
     * Sorts the list in place by total, descending: totals 50, 900, 300 end up as 900, 300, 50. A
     * null element compares equal to anything.
     */
    private static void sort(final List<ConversationSize> conversationSize) {
        Collections.sort(conversationSize, new Comparator<ConversationSize>() {
            @Override
            public int compare(ConversationSize lhs, ConversationSize rhs) {
                if (conversationSize == null || lhs == null || rhs == null) {
                    return 0;
                } else {
                    long lhsValue = lhs.getTotal();
                    long rhsValue = rhs.getTotal();
                    if (lhsValue > rhsValue) {
                        return -1;
                    } else if (lhsValue < rhsValue) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Recounts all four buckets from the messages storage returns for the tally's jid, overwriting
     * the old values rather than adjusting them. It then writes the same object back, so its
     * existing id and row are kept, unlike create, which inserts.
     */
    private static void update(ConversationSize _conversationSize) {
        Log.i(TAG, "UPDATE : " + _conversationSize);
        long imagesSize = 0;
        long videosSize = 0;
        long filesSize = 0;
        long voiceSize = 0;

        List<ZangiMessage> _messages = ZangiEngine.getInstance().getStorageService().getMessages(_conversationSize.getJid(), 500, 0);
        for (ZangiMessage _message : _messages) {
            switch (_message.getMessageType()) {
                case image:
                    imagesSize = imagesSize + _message.getFileSize();
                    break;
                case video:
                    videosSize = videosSize + _message.getFileSize();
                    break;
                case file:
                    filesSize = filesSize + _message.getFileSize();
                    break;
                case voice:
                    voiceSize = voiceSize + _message.getFileSize();
                    break;
                default:
                    break;

            }
        }

        _conversationSize.setFilesSize(filesSize);
        _conversationSize.setVideosSize(videosSize);
        _conversationSize.setImagesSize(imagesSize);
        _conversationSize.setVoiceSize(voiceSize);
        updateConversationSize(_conversationSize);
    }

    /**
     * Writes the object's current values to its stored row; recalculate and update both finish
     * here.
     */
    public static void updateConversationSize(ConversationSize conversationSize) {
        ZangiEngine.getInstance().getStorageService().updateConversationSize(conversationSize);
    }

    public long getFilesSize() {
        return filesSize;
    }

    public long getId() {
        return id;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public String getJid() {
        return jid;
    }

    /**
     * Sum of the four buckets; a negative bucket would lower it.
     */
    public long getTotal() {
        return imagesSize + videosSize + filesSize + voiceSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    @Override
    public String toString() {
        return " ConversationSize { " +
                "id = '" + id + '\'' +
                ", jid = '" + jid + '\'' +
                ", imagesSize = '" + imagesSize + '\'' +
                ", voiceSize = '" + voiceSize + '\'' +
                ", videosSize = '" + videosSize + '\'' +
                ", filesSize = '" + filesSize + '\'' +
                ", total = " + getTotal() +
                '}';
    }

    private ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize, String jid) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
        this.jid = jid;
    }

    /**
     * Builds a detached tally with jid left null and id 0.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
    }

    /**
     * Same adjustment as the single-message overload, but the chat comes from parentMessage while
     * type and size come from message, so a child message counts against its parent's
     * conversation. Only image and video children change the tally; others just trigger the
     * write-back.
     */
    public static void recalculate(final ZangiMessage parentMessage, final ZangiMessage message, final Boolean _add) {
        if (parentMessage.getChat() == null)
            return;

        ConversationSize cacheObject = ZangiEngine.getInstance().getStorageService().getConversationSizeByJid(parentMessage.getChat());
        if (cacheObject == null) {
            // As above, a missing tally is counted from storage on a new thread and this message's
            // delta is not applied.
            new Thread(() -> calculate(parentMessage.getChat())).start();
        } else {
            switch (message.getMessageType()) {
                case image:
                    if (_add) {
                        if (cacheObject.getImagesSize() < 0) {
                            cacheObject.setImagesSize(0);
                        }
                        cacheObject.setImagesSize(cacheObject.getImagesSize() + message.getFileSize());
                    } else {
                        long size = cacheObject.getImagesSize() - message.getFileSize();
                        if (size < 0) {
                            cacheObject.setImagesSize(0);
                        } else {
                            cacheObject.setImagesSize(size);
                        }
                    }
                    break;
                case video:
                    if (_add) {
                        if (cacheObject.getVideosSize() < 0) {
                            cacheObject.setVideosSize(0);
                        }
                        cacheObject.setVideosSize(cacheObject.getVideosSize() + message.getFileSize());
                    } else {
                        long videos = cacheObject.getVideosSize() - message.getFileSize();
                        if (videos < 0) {
                            cacheObject.setVideosSize(0);
                        } else {
                            cacheObject.setVideosSize(videos);
                        }
                    }
                    break;
                default:
                    break;
            }
            updateConversationSize(cacheObject);
        }
    }
}
