/*
 * Receives content that other apps share through ACTION_SEND or ACTION_SEND_MULTIPLE intents,
 * turns it into outgoing message objects and opens the forward screen with them. onCreate reads
 * the intent's ClipData, then runs handleIntent once storage permission is held or granted, and
 * finishes if it is refused. handleIntent sorts each shared item by MIME type, URI text and
 * extension, copies files into app storage and fills a ZangiMessage; vCard shares go to
 * shareVcard, which parses them into contact messages. A single message is kept in the
 * newZangiMessage field, which sendFileMessageAfterShare reads later, so it must be set before
 * share runs. Lists of messages reach the forward screen through ForwardMessageFragment's static
 * setter, not through intent extras.
 */
package com.zalrebex.project.screens;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainActivity;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.managers.LoginManager;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.ForwardMessageActivity;
import com.zalrebex.project.screens.sms.ForwardMessageFragment;
import com.zalrebex.project.utils.ProjectUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppModeNotifierActivity {
    public static final String TAG = ShareActivity.class.getName();
    /**
     * Message built by the ACTION_SEND branch. checkGif changes it in place and
     * sendFileMessageAfterShare puts it into the forward intent, so it must be assigned before
     * either of them is called.
     */
    private ZangiMessage newZangiMessage;
    /**
     * Local path of the single shared item. checkGif may replace it, and
     * copyInputStreamToOutputStream overwrites it with its target path or with null on failure.
     */
    private String filePath;
    /**
     * MIME type that the content resolver reports for the single stream URI. It is turned from
     * null into "" before any contains or substring test, because the intent's declared type and
     * this one can differ and both are checked.
     */
    private String fileType = null;
    /**
     * Text after the last dot of the copied path. An audio share is only accepted as a voice
     * message when this contains "m4a".
     */
    private String extension = "";
    /**
     * Only set on API levels above 15. share looks at it only when there is no stream URI, to
     * decide whether a text share is sent at all.
     */
    ClipData clipData;

    /**
     * Adjusts newZangiMessage for a GIF and returns the path to use. It needs fileType to have at
     * least nine characters for substring(0, 9); both callers check the length first. An "id"
     * extra, when present, becomes the remote path and extra directly. Otherwise the file is moved
     * under the incoming directory if needed and keyed by its name without the extension.
     */
    private String checkGif(String filePath, String fileType) {
        if (fileType.substring(0, 9).equals("image/gif")) {
            String id = getIntent().getStringExtra("id");
            if (id != null) {
                newZangiMessage.setExt("gif");
                newZangiMessage.setFileRemotePath(id);
                newZangiMessage.setExtra(id);
            } else {
                // A file outside the incoming directory is copied there first. The new path is
                // built by joining the directory string and the file name directly.
                if (!filePath.contains(PathManager.INSTANCE.getINCOMING_DIR())) {
                    copyFileInOtherDirectory(filePath, PathManager.INSTANCE.getINCOMING_DIR());
                    File tempFile = new File(filePath);
                    File newFile = new File(PathManager.INSTANCE.getINCOMING_DIR() + tempFile.getName());
                    // If the copy failed, the file does not exist here and the message keeps no
                    // GIF fields. filePath stays at the original location.
                    if (newFile.exists()) {
                        filePath = newFile.getAbsolutePath();
                        // Cuts the last four characters, so "clip.gif" gives the key "clip". The
                        // key is used both as the remote path and as the thumbnail file name.
                        String nameWithOutExt = newFile.getName().substring(0, newFile.getName().length() - 4);
                        newZangiMessage.setExt("gif");
                        newZangiMessage.setFileRemotePath(nameWithOutExt);
                        newZangiMessage.setExtra(nameWithOutExt);

                        // A thumbnail is only generated when TEMP_DIR + key + ".jpg" is missing,
                        // so sharing the same GIF again reuses the earlier one.
                        File f = new File(PathManager.INSTANCE.getTEMP_DIR() + nameWithOutExt + ".jpg");
                        if (!f.exists()) {
                            Bitmap thumbnail = newZangiMessage.getThumbnail(MainApplication.Companion.getMainContext());
                            if (thumbnail != null) {
                                try {
                                    ZangiFileUtils.writeBitmapToFile(PathManager.INSTANCE.getTEMP_DIR(), thumbnail);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                } else {
                    // The file is already under the incoming directory, so the same keying and
                    // thumbnail steps run without a copy.
                    File f = new File(filePath);
                    if (f.exists()) {
                        String nameWithOutExt = f.getName().substring(0, f.getName().length() - 4);

                        newZangiMessage.setExt("gif");
                        newZangiMessage.setFileRemotePath(nameWithOutExt);
                        newZangiMessage.setExtra(nameWithOutExt);

                        f = new File(PathManager.INSTANCE.getTEMP_DIR() + nameWithOutExt + ".jpg");
                        if (!f.exists()) {
                            Bitmap thumbnail = newZangiMessage.getThumbnail(MainApplication.Companion.getMainContext());

                            if (thumbnail != null) {
                                try {
                                    ZangiFileUtils.writeBitmapToFile(PathManager.INSTANCE.getTEMP_DIR(), thumbnail);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        return filePath;
    }
    /**
     * Case-sensitive suffix test on five image extensions, so "photo.jpg" matches and "photo.JPG"
     * does not. It is the last image test in the multi-share classification.
     */
    public static boolean containsEndsWidthUri(String string) {
        return string.endsWith(".jpg") || string.endsWith(".png") || string.endsWith(".jpeg") || string.endsWith(".bmp") || string.endsWith(".gif");
    }

    /**
     * Creates the parent folders and an empty destination, then moves the whole source, from byte
     * 0 to its size, through file channels. If opening the input fails, the output is never
     * opened. IOException goes to the caller.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel    = null;
        FileChannel outChannel = null;
        if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();
        if (!dst.exists()) dst.createNewFile();
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Keeps the source file name inside pathTo. An existing file with that name is left as is and
     * not overwritten. Every exception is swallowed, so callers find out the result by checking
     * whether the destination exists.
     */
    private void copyFileInOtherDirectory(String pathFrom, String pathTo) {
        try {
            File src = new File(pathFrom);
            File dst = new File(pathTo, src.getName());

            if (!dst.exists()) {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a content URI into the app's files directory, naming the copy after the URI's last
     * path segment, through a 1 KB buffer. The result goes into the filePath field, not a return
     * value.
     */
    private void copyInputStreamToOutputStream(Uri uri) {
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            String segment = uri.getLastPathSegment();
            String fileName = segment == null ? null : new File(segment).getName();
            // filePath is set before the stream opens, so any later failure must reset it, which
            // the catch does.
            filePath = Engine.getInstance().getMainContext().getFilesDir().getPath() + fileName;
            is = (FileInputStream) getContentResolver().openInputStream(uri);
            os = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the video branch that the copy failed. That branch then sends the message
            // with a null path.
            filePath = null;
        } finally {

            try {
                if (is != null) is.close();
                if (os != null) {
                    // The output is flushed before closing so buffered bytes reach the file. The
                    // input is closed first, and a failure there skips closing the output.
                    os.flush();
                    os.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns everything after the last dot; null gives "". With no dot, lastIndexOf is -1 and the
     * whole path comes back, e.g. "/a/song.m4a" gives "m4a" and "/a/song" gives "/a/song".
     */
    public static String getFileExt(String path) {
        if (path == null) return "";
        int start = path.lastIndexOf(".");
        return path.substring(start + 1, path.length());
    }

    /**
     * Builds messages from the launching intent. It returns with nothing sent when there is no
     * intent or action, and it ignores actions other than the two send actions.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        Uri uri = null;
        if (intent == null || intent.getAction() == null) return;
        String type = intent.getType();
        if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<ZangiMessage> messageList = new ArrayList<>();
            try {
                // Items that are not Uri objects are parsed from their string form below.
                ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (uriList != null && !uriList.isEmpty()) {
                    for (int i = 0; i < uriList.size(); i++) {
                        Object object = uriList.get(i);
                        if (!(object instanceof Uri)) {
                            object = Uri.parse(object.toString());
                        }
                        Uri objectUri = (Uri) object;
                        // Items that cannot be copied into app storage are skipped and not sent.
                        String path = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(objectUri);
                        if (path == null) {
                            continue;
                        }

                        ZangiMessage localZangiMessage = new ZangiMessage();
                        String fileType = getContentResolver().getType(objectUri);
                        if (fileType == null)
                            fileType = "";
                        if ((type != null && type.startsWith("image/")) || objectUri.toString().contains("image") || fileType.contains("image") || containsEndsWidthUri(objectUri.toString())) {
                            localZangiMessage.setMessageType(MessageType.image);
                        } else if ((type != null && type.startsWith("video/")) || objectUri.toString().contains("video") || fileType.contains("video")) {
                            localZangiMessage.setMessageType(MessageType.video);
                        } else if (type != null && type.startsWith("text/x-vcard")) {
                            // A vCard drops the list built so far and hands the whole intent to
                            // shareVcard, which reads every stream URI again.
                            shareVcard(intent);
                            return;
                        } else {
                            // A generic file gets its file info serialized to JSON as msgInfo. If
                            // serialization fails, the method returns with nothing sent and the
                            // activity still open.
                            if (!TextUtils.isEmpty(path)) {
                                localZangiMessage.setMessageType(MessageType.file);
                                ZangiFileInfo fileInfo = ZangiFileUtils.generateZangiFileInfo(new File(path));
                                String msgInfo = null;
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    msgInfo = mapper.writeValueAsString(fileInfo);
                                } catch (JsonProcessingException e) {
                                    Log.e(TAG, "cant serialize fileInfo !!!!");
                                    e.printStackTrace();
                                    return;
                                }
                                localZangiMessage.setMsg(fileInfo.getFileName());
                                localZangiMessage.setExt(fileInfo.getFileType());
                                localZangiMessage.setFileSize(fileInfo.getFileSize());
                                localZangiMessage.setMsgInfo(msgInfo);
                                localZangiMessage.setZangiFileInfo(fileInfo);
                            }
                        }
                        // The path is set for every type, including images and videos that get no
                        // other fields here.
                        localZangiMessage.setFilePath(path);
                        messageList.add(localZangiMessage);
                    }
                }
                // Runs even if every item was skipped, so the forward screen can open with an
                // empty list.
                sendFileMessagesListAfterShare(messageList);
            } catch (Exception e) {
                // Any exception in the loop is logged and the activity finishes two seconds later
                // through the main handler.
                String msg = e.getMessage();
                Log.e(TAG, msg);
                MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
            // Null for plain text shares, which carry EXTRA_TEXT instead of a stream.
            uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without a declared MIME type, a single share does nothing.
            if (type != null && !TextUtils.isEmpty(type)) {
                if (getContentResolver() != null && uri != null) {
                    fileType = getContentResolver().getType(uri);
                }
                if (fileType == null)
                    fileType = "";
                String path = null;
                if (uri != null) {
                    path = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(uri);
                    // When there is no stream, path is null and getFileExt returns "", which keeps
                    // the audio branch from matching.
                    extension = getFileExt(path);
                }
                if ((type.startsWith("image/")) || fileType.contains("image")) {
                    newZangiMessage = new ZangiMessage();
                    newZangiMessage.setMessageType(MessageType.image);
                    filePath = path;
                    // The GIF check tries the declared type first and the resolver type second.
                    // For example, "image/gif" goes to checkGif, while "image/png" keeps the
                    // copied path. The length test keeps substring(0, 9) in range.
                    if ((type.length() >= 9) && type.substring(0, 9).equals("image/gif")) {
                        filePath = checkGif(filePath, type);
                    } else {
                        if ((fileType.length() >= 9) && fileType.substring(0, 9).equals("image/gif")) {
                            filePath = checkGif(filePath, fileType);
                        }
                    }
                    newZangiMessage.setFilePath(filePath);

                    share(uri, newZangiMessage, clipData);
                } else if ((type.startsWith("audio/") || fileType.contains("audio")) && extension.contains("m4a")) {
                    newZangiMessage = new ZangiMessage();
                    newZangiMessage.setMessageType(MessageType.voice);
                    filePath = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(uri);
                    newZangiMessage.setFilePath(filePath);
                    // The duration is read in milliseconds by preparing a MediaPlayer. On failure
                    // it stays 0, and the player is released in every case.
                    MediaPlayer mp = new MediaPlayer();
                    long duration = 0;
                    try {
                        mp.setDataSource(filePath);
                        mp.prepare();
                        duration = mp.getDuration();
                    } catch (Exception ex) {
                        String msg = ex.getMessage();
                        Log.d(TAG, msg);
                    } finally {
                        mp.release();
                    }
                    // The voice message text holds the rounded duration as a string.
                    newZangiMessage.setMsg(String.valueOf(ProjectUtils.roundDuration(duration)));
                    share(uri, newZangiMessage, clipData);
                } else if ((type.startsWith("video/")) || fileType.contains("video")) {
                    newZangiMessage = new ZangiMessage();
                    newZangiMessage.setMessageType(MessageType.video);
                    filePath = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(uri);
                    // If the copied path does not exist but the URI's own path is a real file,
                    // that path is used instead.
                    if (!TextUtils.isEmpty(filePath)) {
                        if (!new File(filePath).exists()) {
                            if (uri != null && uri.getPath() != null && new File(uri.getPath()).exists()) {
                                filePath = uri.getPath();
                            }
                        }
                    }
                    // filePath is only null here when the storage copy returned null. In that case
                    // the stream is copied into the files directory, which may again leave it
                    // null.
                    if (filePath == null) {
                        copyInputStreamToOutputStream(uri);
                    }
                    newZangiMessage.setFilePath(filePath);
                    share(uri, newZangiMessage, clipData);
                } else if (type.startsWith("text/x-vcard")) {
                    shareVcard(intent);
                } else if ((uri == null) && type.startsWith("text/plain")) {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    newZangiMessage = new ZangiMessage();
                    if (text == null) {
                        // Missing text still produces a file-typed message, with no path, that is
                        // passed to share.
                        newZangiMessage.setMessageType(MessageType.file);
                    } else if (text.contains("Mobile:")) {
                        String name = null;
                        String number = null;
                        String[] arr = text.split("\n");
                        for (String i : arr) {
                            if (i.contains("Name:")) {
                                name = i.replace("Name:", "");
                            } else if (i.contains("Mobile:")) {
                                number = i.replace("Mobile:", "");
                            }
                        }
                        newZangiMessage.setMessageType(MessageType.contact);
                        if (name != null) {
                            newZangiMessage.setMsg(name);
                        } else {
                            newZangiMessage.setMsg("");
                        }
                        // The number is normalized to E.164 without the plus using the device zip
                        // code, then looked up among local contacts. If there is no match, the
                        // contact flag is false.
                        String fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
                        Contact contact = ContactsManager.INSTANCE.getContactByNumber(fullNumber);
                        Boolean isZangi = contact != null ? contact.isZangi() : false;
                        ContactMessageInfo info = new ContactMessageInfo(fullNumber, number, "", "mobile", isZangi);
                        ObjectMapper map = new ObjectMapper();
                        List<ContactMessageInfo> listContact = new ArrayList<>();
                        listContact.add(info);

                        try {
                            // msgInfo is a JSON array with one entry. If serialization fails, a
                            // plain text message with the original text is sent instead.
                            newZangiMessage.setMsgInfo(map.writeValueAsString(listContact));
                        } catch (JsonProcessingException e) {
                            newZangiMessage = new ZangiMessage();
                            newZangiMessage.setMessageType(MessageType.text);
                            newZangiMessage.setMsg(text);
                        }
                    } else {
                        newZangiMessage = new ZangiMessage();
                        newZangiMessage.setMessageType(MessageType.text);
                        newZangiMessage.setMsg(text);
                    }
                    // With no stream URI, share only sends when clipData was captured. Otherwise
                    // nothing is forwarded and the activity stays open.
                    share(uri, newZangiMessage, clipData);
                } else if (uri != null) {
                    newZangiMessage = new ZangiMessage();
                    newZangiMessage.setMessageType(MessageType.file);
                    if (path == null || TextUtils.isEmpty(path)) return;
                    ZangiFileInfo fileInfo = ZangiFileUtils.generateZangiFileInfo(new File(path));
                    newZangiMessage.setFilePath(path);
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        // Size, name, extension and info are set only after serialization
                        // succeeds. On failure the activity finishes two seconds later and nothing
                        // is sent.
                        String msgInfo = mapper.writeValueAsString(fileInfo);
                        newZangiMessage.setFileSize(fileInfo.getFileSize());
                        newZangiMessage.setMsg(fileInfo.getFileName());
                        newZangiMessage.setExt(fileInfo.getFileType());
                        newZangiMessage.setMsgInfo(msgInfo);
                        newZangiMessage.setZangiFileInfo(fileInfo);
                        share(uri, newZangiMessage, clipData);
                    } catch (JsonProcessingException e) {
                        Log.e(TAG, "cant serialize fileInfo !!!!");
                        e.printStackTrace();
                        MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 2000);
                        return;
                    }

                }
            }
        }
    }

    /**
     * Marks that the conversation comes from a share. With auto-login it puts newZangiMessage into
     * the forward intent under the send-file title. Without it, only MainActivity is opened in a
     * new task and the message is not passed on.
     */
    private void sendFileMessageAfterShare() {
        ConversationManager.INSTANCE.setFromShareActivity(true);
        if (LoginManager.INSTANCE.getAutoLogin()) {
            ArrayList<ZangiMessage> messageList = new ArrayList<>();
            messageList.add(newZangiMessage);
            Intent intent = new Intent(ShareActivity.this, ForwardMessageActivity.class);
            intent.putExtra(Constants.FORWARD_MESSAGE_OBJECT, newZangiMessage);
            intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title_send_file);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Unlike the other two senders, this one does not check auto-login. The list is handed over
     * through ForwardMessageFragment's static setter, so the forward screen has to read it from
     * there.
     */
    private void sendFileMessagesListAfterShare(ArrayList<ZangiMessage> messagesList) {
        ConversationManager.INSTANCE.setFromShareActivity(true);
            Intent intent = new Intent(ShareActivity.this, ForwardMessageActivity.class);
            intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
            ForwardMessageFragment.Companion.setMessageList(messagesList);
            startActivity(intent);

    }

    /**
     * Same login rule as sendFileMessageAfterShare, but the message list goes through the static
     * setter instead of an intent extra.
     */
    private void sendTextMessageAfterShare(ArrayList<ZangiMessage> messageList) {
        ConversationManager.INSTANCE.setFromShareActivity(true);
        if (LoginManager.INSTANCE.getAutoLogin()) {
            Intent intent = new Intent(ShareActivity.this, ForwardMessageActivity.class);
            intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title_send_file);
            ForwardMessageFragment.Companion.setMessageList(messageList);
            startActivity(intent);//ForwardMessageActivity

        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * A stream URI leads to the single-message path, which reads the newZangiMessage field and not
     * localZangiMessage. Without a URI, ClipData leads to the list path. If both are null, nothing
     * is sent.
     */
    private void share(Uri objectUri, ZangiMessage localZangiMessage, ClipData clipData) {
        ArrayList<ZangiMessage> messageList = new ArrayList<>();
        if (objectUri != null) {
            sendFileMessageAfterShare();
        } else if (clipData != null) {
            messageList.add(localZangiMessage);
            sendTextMessageAfterShare(messageList);
        }
    }

    /**
     * Collects one vCard's fields between BEGIN and END.
     */
    private class ContactData {
        String name;
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();
    }

    /**
     * Parses each stream URI as vCard text, one line at a time, and collects one contact message
     * per distinct display name. The list is forwarded once all URIs have been read.
     */
    private void shareVcard(Intent intent) {
        ArrayList<ZangiMessage> messageList = new ArrayList<>();
        ArrayList<Uri> uriList = getUriListFromIntent(intent);
        for (Uri uri : uriList) {
            if (uri == null) continue;
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String line;
                String encoding = null;
                ContactData data = null;

                while ((line = reader.readLine()) != null) {
                    // A line such as "TEL;TYPE=CELL:5551234" splits into a key and a value. Lines
                    // with no colon or more than one colon give a part count other than two and
                    // are skipped, so values that contain colons are lost.
                    String part[] = line.split(":");

                    if (part.length != 2) {
                        continue;
                    }

                    if (part[0].equals("BEGIN") && part[1].equals("VCARD")) {
                        data = new ContactData();
                    } else if (part[0].equals("END") && part[1].equals("VCARD")) {
                        // END clears the card before the data check, so the END line itself adds
                        // nothing.
                        data = null;
                    }

                    if (data != null) {
                        // && binds tighter than ||, so an FN line is always taken while an ORG
                        // line is only used when no name is set yet.
                        if (part[0].startsWith("FN") || part[0].startsWith("ORG") && TextUtils.isEmpty(data.name)) {
                            String charset = null;
                            // Key parameters are split on ";" and then "=". For example,
                            // "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE" sets both charset and
                            // encoding.
                            String[] pCharset = part[0].split(";");
                            for (String c : pCharset) {
                                String pc[] = c.split("=");
                                if (pc.length == 2) {
                                    if (pc[0].equals("CHARSET")) {
                                        charset = pc[1];
                                    } else if (pc[0].equals("ENCODING")) {
                                        encoding = pc[1];
                                    }
                                }
                            }
                            data.name = part[1];

                            if (encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                                // In quoted-printable, a trailing "=" marks a soft line break. The
                                // next raw line is appended, and lines read here are never parsed
                                // as properties.
                                while (data.name.endsWith("=")) {
                                    data.name = data.name.substring(0, data.name.length() - 1);
                                    String nextLine = reader.readLine();
                                    if (nextLine == null) {
                                        break;
                                    }
                                    data.name += nextLine;
                                }
                                byte[] bs = ProjectUtils.decodeName(data.name.getBytes());
                                // The decoded bytes are read with the declared charset, or UTF-8
                                // if none is given. A null or empty decode keeps the raw name.
                                if (bs != null && bs.length != 0) {
                                    data.name = new String(bs, charset != null ? charset : "UTF-8");
                                }
                            }
                        } else if (part[0].startsWith("TEL")) {
                            // Only digits are kept, and a number that ends up empty is dropped.
                            String phone = ProjectUtils.stripExceptNumbers(part[1], true);
                            if (phone.length() > 0) {
                                data.numbers.add(phone);
                            }
                        } else if (part[0].startsWith("EMAIL")) {
                            data.emails.add(part[1]);
                        }

                        // This runs after every property line, so a message is made as soon as a
                        // name and a number are both known. Later lines of the same card, and
                        // other cards with the same name, fail the name check and add nothing. As
                        // a result only the first number is used.
                        if (data.name != null && data.numbers != null && data.numbers.size() > 0) {
                            boolean b = true;
                            if (messageList.size() > 0) {
                                for (int i = 0; i < messageList.size(); i++) {
                                    if (messageList.get(i).getMsg().equals(data.name)) {
                                        b = false;
                                        break;
                                    }
                                }
                            }
                            if (b) {
                                ZangiMessage zangiMessage = new ZangiMessage();
                                zangiMessage.setMessageType(MessageType.contact);
                                zangiMessage.setMsg(data.name);
                                String number = data.numbers.get(0);
                                List<ContactMessageInfo> listContact = new ArrayList<>();
                                // The number is normalized and matched to a local contact, and
                                // each of that contact's numbers becomes one entry. With no match,
                                // msgInfo is the empty JSON array "[]".
                                number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);
                                Contact contact = ContactsManager.INSTANCE.getContactByNumber(number);
                                List<ContactNumber> contactNumbers = contact != null ? contact.getContactNumbers() : null;
                                if (contactNumbers != null && contactNumbers.size() > 0) {
                                    for (int i = 0; i < contactNumbers.size(); i++) {
                                        ContactNumber phoneNumber = contactNumbers.get(i);
                                        ContactMessageInfo info = new ContactMessageInfo();
                                        info.setFullNumber(phoneNumber.getFullNumber());
                                        info.setNumber(phoneNumber.getNumber());
                                        info.setType(phoneNumber.getLabel());
                                        info.setEmail(phoneNumber.getEmail());
                                        // The stored flag is an int, and only 1 counts as true.
                                        info.setZangi(phoneNumber.isZangi() == 1 ? true : false);
                                        listContact.add(info);
                                    }
                                }
                                ObjectMapper map = new ObjectMapper();
                                // A serialization failure jumps to the outer catch. That stops
                                // reading this URI but keeps the messages already collected.
                                zangiMessage.setMsgInfo(map.writeValueAsString(listContact));
                                messageList.add(zangiMessage);
                            }

                        } else if (data.name != null && data.emails != null && data.emails.size() > 0) {
                            boolean b = true;
                            if (messageList.size() > 0) {
                                for (int i = 0; i < messageList.size(); i++) {
                                    if (messageList.get(i).getMsg().equals(data.name)) {
                                        b = false;
                                        break;
                                    }
                                }
                            }
                            if (b) {
                                ZangiMessage zangiMessage = new ZangiMessage();
                                zangiMessage.setMessageType(MessageType.contact);
                                zangiMessage.setMsg(data.name);
                                List<ContactMessageInfo> listContact = new ArrayList<>();
                                Contact emailContact = ContactsManager.INSTANCE.getContactByNumber(data.emails.get(0));
                                List<ContactNumber> contactNumbers = emailContact != null ? emailContact.getContactNumbers() : null;
                                if (contactNumbers != null && contactNumbers.size() > 0) {
                                    for (int i = 0; i < contactNumbers.size(); i++) {
                                        ContactNumber phoneNumber = contactNumbers.get(i);
                                        ContactMessageInfo info = new ContactMessageInfo();
                                        info.setFullNumber(phoneNumber.getFullNumber());
                                        info.setNumber(phoneNumber.getNumber());
                                        info.setType(phoneNumber.getLabel());
                                        info.setEmail(phoneNumber.getEmail());
                                        info.setZangi(phoneNumber.isZangi() == 1 ? true : false);
                                        listContact.add(info);
                                    }
                                }
                                ObjectMapper map = new ObjectMapper();
                                zangiMessage.setMsgInfo(map.writeValueAsString(listContact));
                                messageList.add(zangiMessage);
                            }
                        }
                    }
                    // the encoding only applies to the name line it was declared on
                    encoding = null;
                }
                // A failure while closing also schedules finish, under the same log text as parse
                // failures.
                try {
                    reader.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "cant serialize contactInfo !!!!");
                    e.printStackTrace();
                    MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }
            } catch (Exception e) {
                Log.e(TAG, "cant serialize contactInfo !!!!");
                e.printStackTrace();
                MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 2000);
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The list is sent whenever at least one URI was present, even if no contact was parsed.
        if (uriList.size() > 0) {
            sendFileMessagesListAfterShare(messageList);
        }
    }

    /**
     * Tries a single EXTRA_STREAM Uri first. If the extra is a list, the cast throws and the list
     * is read instead. A missing extra with other extras present adds a single null, which
     * shareVcard skips. Missing extras throw in both attempts and give an empty list.
     */
    private ArrayList<Uri> getUriListFromIntent(Intent intent) {
        ArrayList<Uri> uriList = new ArrayList<>();
        try {
            uriList.add((Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
        } catch (Exception e) {
            try {
                ArrayList<Parcelable> Uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Parcelable p : Uris) {
                    Uri uri = p instanceof Uri ? (Uri) p : Uri.parse(p.toString());
                    uriList.add(uri);
                }
            } catch (Exception ex) {
            }
        }
        return uriList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getClipData needs API 16, which is the first level above ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            clipData = getIntent().getClipData();
        }
        // When the storage permission is already held, handleIntent runs directly. Otherwise the
        // callback handles the result, running handleIntent when it is granted and finishing when
        // it is refused.
        if (ZangiPermissionUtils.hasPermission(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, (permission, isPermissionGranted) -> {
            if( isPermissionGranted) {
                handleIntent();
            } else finish();
        })){
            handleIntent();
        };
    }
}
