/*
 * Finds documents and other listed file types on external storage and lets the user send one into
 * the current conversation. loadGalleryPhotosAlbums shows a cancellable loading dialog and, on a
 * worker thread, calls getPlayList, which resets the shared fileList field and walks the storage
 * root. scanDirectory recurses into folders, and addSongToList appends each file whose name ends
 * in a listed extension. The finished list goes to a new adapter on the main thread. A tap rejects
 * files at or above the size limit; otherwise it sends the file and closes the screen.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.project.utils.ProgressDialogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DocumentListFragment extends BaseScreen{
    private final static String TAG = DocumentListFragment.class.getCanonicalName();

    private ListView fileThumbGrid;
    private DocumentListAdapter listAdapter;
    private GalleryScreenManager mScreenManager;
    /**
     * Accumulator that the recursive scan appends to, so scanDirectory and addSongToList need no
     * list parameter.
     */
    private ArrayList<ZangiFileInfo> fileList = new ArrayList<ZangiFileInfo>();
    /**
     * Storage root with a trailing slash, computed once when the fragment is constructed.
     */
    final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * Matched with a case-sensitive endsWith, so "report.PDF" is not listed; order only decides
     * which pattern matches first, and each file is added at most once.
     */
    private String[] filePatterns = new String[]{".docx", ".doc", ".rtf", ".pdf", ".csv", ".txt", ".pptx", ".ppt", ".xls", ".xlsx", ".apk", ".dmg", ".exe", ".zip", ".rar"};
    private Handler handler = new Handler(Looper.getMainLooper());
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface _dialog) {
            back();
        }
    };

    /**
     * For "notes.txt" of 1,200 bytes this adds name "notes", type "txt", size 1200 and the full
     * path. A name like ".txt", whose only dot is first, keeps the whole name with an empty type.
     * Files matching no pattern are ignored.
     */
    private void addSongToList(File f) {
        for ( String filePattern : filePatterns) {
            if (f.getName().endsWith(filePattern)) {
                ZangiFileInfo fileInfo = new ZangiFileInfo();
                String timeTrackName = f.getName();
                int namePoint = timeTrackName.lastIndexOf(".");
                if (namePoint > 0) {
                    String fileName = timeTrackName.substring(0, namePoint);
                    String type = timeTrackName.substring(namePoint + 1);

                    fileInfo.setFileName(fileName);
                    fileInfo.setFilePath(f.getPath());
                    fileInfo.setFileSize(f.length());
                    fileInfo.setFileType(type);
                } else {
                    fileInfo.setFileName(timeTrackName);
                    fileInfo.setFilePath(f.getPath());
                    fileInfo.setFileSize(f.length());
                    fileInfo.setFileType("");
                }
                // fileList is a field; getPlayList replaces it with a new list at the start of
                // each scan.
                fileList.add(fileInfo);
                break;
            }
        }
    }

    /**
     * Lists the entries of root by running "ls -a" as a shell process and turning each output line
     * into a File under root; with -a the output also includes hidden names such as "." and "..".
     * On any exception the stack trace is printed and the files read so far are returned.
     */
    private List<File> listFiles(String root) {
        List<File> foundFiles = new ArrayList<File>(100);
        try {
            Process p = Runtime.getRuntime().exec("ls -a " + root);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            String line = null;
            while ((line = in.readLine()) != null) {
                File file = new File(root + "/" + line);
                foundFiles.add(file);
            }
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return foundFiles;
    }

    /**
     * Depth-first walk: a null directory, an unreadable one (listFiles returns null) or an empty
     * one ends that branch. Unlike getPlayList, it also descends into hidden subfolders.
     */
    private void scanDirectory(File directory) {
        if (directory == null)
            return;
        File[] files = directory.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanDirectory(file);
            } else {
                addSongToList(file);
            }
        }
    }

    /**
     * Copies the chosen file's type, path, name and size into transfer parameters; with no current
     * conversation it only logs and sends nothing.
     */
    private void sendFile(ZangiFileInfo _fileInfo) {
        Conversation currChat = getMessagingService().getCurrChat();
        if (currChat == null) {
            Log.e(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }

        FileTransferModelParametrs parametrs = new FileTransferModelParametrs();
        parametrs.setFileType(_fileInfo.getFileType());
        parametrs.setFileUrl(_fileInfo.getFilePath());
        parametrs.setFileName(_fileInfo.getFileName());
        parametrs.setFileSize(_fileInfo.getFileSize());
        FileTransferModel transferModel = new FileTransferModel();
        transferModel.setFileParametrs(parametrs);
        transferModel.setConversationId(currChat.getConversationId());
        transferModel.createMessageToDBAndSendFile();
    }

    /**
     * Scans from the storage root: hidden top-level folders (names starting with ".") are skipped,
     * other folders are scanned recursively, and top-level files are matched directly. The
     * returned list is the same object as fileList, so a later scan starts a fresh list rather
     * than clearing this one.
     */
    public ArrayList<ZangiFileInfo> getPlayList() {
        System.out.println(MEDIA_PATH);
        fileList = new ArrayList<ZangiFileInfo>();
        if (MEDIA_PATH != null) {
            File home = new File(MEDIA_PATH);
            File[] listFiles = home.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    System.out.println(file.getAbsolutePath());
                    if (file.isDirectory()) {
                        if(!file.getName().startsWith(".")){
                            scanDirectory(file);
                        }
                    } else {
                        addSongToList(file);
                    }
                }
            }
        }
        return fileList;
    }

    public GalleryScreenManager getScreenManager() {
        return mScreenManager;
    }

    public void loadGalleryPhotosAlbums() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.showDialog(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The whole storage walk runs here on the worker thread, which is why the dialog
                // is posted to the main thread first.
                final ArrayList<ZangiFileInfo> filesList = getPlayList();
                // Stops before touching the views when the fragment has no activity any more,
                // since the adapter needs one as its context.
                if (getActivity() == null || DocumentListFragment.this == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list's adapter and the click handler's listAdapter are swapped
                        // together on the UI thread, and the dialog is dismissed afterwards.
                        listAdapter = new DocumentListAdapter(getActivity(), filesList);
                        fileThumbGrid.setAdapter(listAdapter);
                        ProgressDialogUtils.dismissCurrentDialog();
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, null);
        fileThumbGrid = (ListView) view.findViewById(R.id.blocked_contact_list);
        fileThumbGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // 300 × 1024 × 1024 = 314,572,800 bytes; sizes come from File.length(), and a file
                // of exactly that size is rejected with the screen left open.
                ZangiFileInfo zangiFileInfo = (ZangiFileInfo) listAdapter.getItem(position);
                // 300 MB upload limit
                if (zangiFileInfo.getFileSize() >= 314572800L) {
                    showCustomAlertText(getString(R.string.file_size_is_too_big));
                    return;
                }
                sendFile(zangiFileInfo);
                back();
            }
        });
        // The title and bottom bar are updated only when setScreenManager was called before the
        // view is created.
        loadGalleryPhotosAlbums();
        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.file_title);
            getScreenManager().setBottomSelectionViewVisibility(false);
        }
        return view;
    }

    public void setScreenManager(GalleryScreenManager _screenManager) {
        mScreenManager = _screenManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
