/*
 * Lets the user pick a music track from the device's media store and send it into the current
 * conversation. onCreateView wires the list's click handler and starts getAudioFiles. That method
 * queries the media store on a worker thread while a cancellable loading dialog runs on the main
 * thread, then installs the list adapter there. A tap reads the track from that adapter and
 * rejects it at or above the size limit. Otherwise it builds transfer parameters, sends the track
 * and closes the screen; cancelling the dialog also closes the screen.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.DocumentListAdapter;
import com.zalrebex.project.core.FileWorker.FileTransferModel;
import com.zalrebex.project.core.FileWorker.FileTransferModelParametrs;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.items.AudioItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.utils.ProgressDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioFileListFragment extends BaseScreen {
    private final static String TAG = AudioFileListFragment.class.getCanonicalName();

    private ListView fileThumbGrid;
    private GalleryScreenManager mScreenManager;
    private DocumentListAdapter listAdapter;
    /**
     * Bound to the main looper, so runnables posted from the loader thread run on the UI thread,
     * where the dialog and the list may be touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lets the user leave the screen by cancelling the loading dialog that getAudioFiles shows.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface _dialog) {
            back();
        }
    };

    /**
     * Builds a file info by splitting the display name at the last dot: "song.mp3" gives name
     * "song" and type "mp3", and "a.b.mp3" gives "a.b" and "mp3". A name with no dot, or whose
     * only dot is its first character such as ".mp3", keeps the whole name and gets an empty type.
     * Long.valueOf throws if the stored size string is not a decimal number.
     */
    private ZangiFileInfo addSongToList(AudioItem file) {
        ZangiFileInfo fileInfo = new ZangiFileInfo();
        String timeTrackName = file.getDisplayName();
        int namePoint = timeTrackName.lastIndexOf(".");
        if (namePoint > 0) {
            String fileName = timeTrackName.substring(0, namePoint);
            String type = timeTrackName.substring(namePoint + 1);

            fileInfo.setFileName(fileName);
            fileInfo.setFilePath(file.getData());
            fileInfo.setFileSize(Long.valueOf(file.getFileSize()));
            fileInfo.setFileType(type);
        } else {
            fileInfo.setFileName(timeTrackName);
            fileInfo.setFilePath(file.getData());
            fileInfo.setFileSize(Long.valueOf(file.getFileSize()));
            fileInfo.setFileType("");
        }
        return fileInfo;
    }

    /**
     * Same name split as addSongToList, but it fills the transfer parameters used by sendFile and
     * stores the track's data path as the file URL.
     */
    private FileTransferModelParametrs createTransferModelParametrs(AudioItem file) {
        String timeTrackName = file.getDisplayName();
        FileTransferModelParametrs parametrs = new FileTransferModelParametrs();
        parametrs.setFileName(timeTrackName);
        int namePoint = timeTrackName.lastIndexOf(".");
        if (namePoint > 0) {
            String fileName = timeTrackName.substring(0, namePoint);
            String type = timeTrackName.substring(namePoint + 1);

            parametrs.setFileName(fileName);
            parametrs.setFileUrl(file.getData());
            parametrs.setFileSize(Long.valueOf(file.getFileSize()));
            parametrs.setFileType(type);
        } else {
            parametrs.setFileName(timeTrackName);
            parametrs.setFileUrl(file.getData());
            parametrs.setFileSize(Long.valueOf(file.getFileSize()));
            parametrs.setFileType("");
        }
        return parametrs;
    }

    /**
     * Loads music tracks off the main thread; showing the dialog and swapping the adapter are both
     * posted to handler because views may only be changed on the UI thread.
     */
    private void getAudioFiles() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.showDialog(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                String[] projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                };

                // The selection keeps only rows flagged as music; the columns are read by index
                // below, so the projection order (0 id through 6 size) must match the setters.
                Cursor cursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                final List<AudioItem> songs = new ArrayList<AudioItem>();
                // Each row becomes one AudioItem, with every value kept as a string.
                while (cursor.moveToNext()) {
                    AudioItem song = new AudioItem();
                    song.setId(cursor.getString(0));
                    song.setArtist(cursor.getString(1));
                    song.setTitle(cursor.getString(2));
                    song.setData(cursor.getString(3));
                    song.setDisplayName(cursor.getString(4));
                    song.setDuration(cursor.getString(5));
                    song.setFileSize(cursor.getString(6));

                    songs.add(song);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // listAdapter is assigned here, on the UI thread, together with the list's
                        // adapter, so the click handler reads items from the adapter the list
                        // shows.
                        listAdapter = new DocumentListAdapter(getActivity(), songs);
                        fileThumbGrid.setAdapter(listAdapter);
                        ProgressDialogUtils.dismissCurrentDialog();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Without a current conversation the track is only logged and nothing is sent; otherwise the
     * parameters and the conversation id are handed to a new transfer model.
     */
    private void sendFile(AudioItem audioFile) {
        Conversation currChat = getMessagingService().getCurrChat();
        if (currChat == null) {
            Log.e(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }

        FileTransferModelParametrs parametrs = createTransferModelParametrs(audioFile);

        FileTransferModel transferModel = new FileTransferModel();
        transferModel.setFileParametrs(parametrs);
        transferModel.setConversationId(currChat.getConversationId());
        transferModel.createMessageToDBAndSendFile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_file_list_fragment, null);
        fileThumbGrid = (ListView) view.findViewById(R.id.audio_file_list);
        fileThumbGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // 200 × 1024 × 1024 = 209,715,200 bytes; because the test is >=, a track of
                // exactly that size is also rejected and the screen stays open.
                AudioItem audioFile = (AudioItem) listAdapter.getItem(position);
                // 200 MB upload limit
                if (Long.valueOf(audioFile.getFileSize()) >= 209715200L) {
                    showCustomAlertText("File is too big");
                    return;
                }
                // A sent track closes the screen; a rejected one returns early and leaves it open.
                sendFile(audioFile);
                back();
            }
        });

        // Loading starts on every view creation; the title and bottom bar change only if
        // setScreenManager was called before this point.
        getAudioFiles();
        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.audio_title);
            getScreenManager().setBottomSelectionViewVisibility(false);
        }
        return view;
    }

    public GalleryScreenManager getScreenManager() {
        return mScreenManager;
    }

    public void setScreenManager(GalleryScreenManager _screenManager) {
        mScreenManager = _screenManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
