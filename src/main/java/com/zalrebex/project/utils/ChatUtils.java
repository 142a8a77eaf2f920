/*
 * Measures text with a Paint, builds downsampled thumbnails, turns a time into the start of its
 * day, finds or builds a contact number, and sends media or documents to a conversation. Each send
 * method fills its own transfer model and ends in send, which stamps the conversation and reply id
 * on the model and hands it off. Documents and audio go through sendFile, which also records the
 * file's name, type and size. A picked cloud file is first copied into the temp folder and then
 * takes that same document path.
 */
package com.zalrebex.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.FileTransferModel;
import com.zalrebex.project.core.FileWorker.FileTransferModelParametrs;
import com.zalrebex.project.core.FileWorker.ImageTransferModel;
import com.zalrebex.project.core.FileWorker.TransferModel;
import com.zalrebex.project.core.FileWorker.VideoTransferModel;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Helpers of the chat screens: text measuring, gallery thumbnails, and sending a picked file to a
 * chat.
 */
public class ChatUtils {
    private static final String TAG = ChatUtils.class.getCanonicalName();
    /**
     * Target edge in pixels for image thumbnails; the sampling loop halves the picture only while
     * both sides stay at or above this.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Width rounded up to a whole pixel; a null text or paint gives 0.
     */
    public static int getTextWidth(String text, Paint paint) {
        if (text == null || paint == null) {
            return 0;
        }
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * Only the paint's font metrics are used, not the text. Ascent is negative, so descent minus
     * ascent is the full line height, rounded up.
     */
    public static int getTextHeight(String text, Paint paint) {
        if (paint == null) {
            return 0;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    /** A small picture of an image or of a video's first frame. */
    public static Bitmap createThumbnails(String path, boolean isVideo) {
        if (path == null) {
            return null;
        }
        if (isVideo) {
            // Videos take the platform's mini thumbnail of a frame instead of the sampling below.
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while one more halving still leaves both sides at least 256. For
        // 1000x800, sample 2 gives 500x400 and sample 4 would give 250x200, so the loop stops at
        // 2.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The start (00:00:00.000) of the day the time falls on. */
    public static long setTodayTimeStump(long time) {
        // Uses the device's default time zone, so the same instant can map to different day starts
        // in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The stored number, or a new one holding just the number or e-mail. */
    public static ContactNumber createSingleZangiNumber(String number, String email) {
        if (number != null) {
            // A stored number is returned as is, so the given email is not applied to it.
            ContactNumber stored = ZangiEngine.getInstance().getStorageService().getContactNumber(number, null);
            if (stored != null) {
                return stored;
            }
        }
        // With no stored match, or a null number, a bare object is built; number and full number
        // both get the raw value.
        ContactNumber contactNumber = new ContactNumber();
        contactNumber.setNumber(number);
        contactNumber.setFullNumber(number);
        contactNumber.setEmail(email);
        return contactNumber;
    }

    public static void sendImage(Conversation conversation, String path) {
        ImageTransferModel model = new ImageTransferModel();
        model.setImageUrl(path);
        send(model, conversation, null);
    }

    public static void sendVideo(Conversation conversation, String path) {
        VideoTransferModel model = new VideoTransferModel();
        model.setVideoUrl(path);
        send(model, conversation, null);
    }

    public static void sendAudio(Conversation conversation, String path, String fileName, String extension) {
        sendDocument(conversation, path, fileName, extension);
    }

    public static void sendDocument(Conversation conversation, String path, String fileName, String extension) {
        sendFile(conversation, path, fileName, extension, null);
    }

    /**
     * A file picked from a cloud provider is only reachable through its uri: it is copied into the
     * app's temp folder first, then sent as a document, as a reply when one is open.
     */
    public static void sendFileFromGoogleDrive(Context context, Conversation conversation, Uri uri, String fileName,
                                               String extension, ZangiMessage replyMessage) {
        // The millisecond prefix keeps two copies of a same-named file apart: "report" with "pdf"
        // becomes "<millis>_report.pdf".
        File copy = new File(PathManager.INSTANCE.getTEMP_DIR(), System.currentTimeMillis() + "_" + fileName + "." + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // A null stream means the resolver could not open the uri, and nothing is sent.
            if (in == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Any read or write failure is logged, and nothing is sent.
            Log.e(TAG, "cannot copy " + uri + ": " + e.getMessage());
            return;
        }
        // Sends the local copy rather than the uri, with the reply message's id when a reply is
        // open.
        sendFile(conversation, copy.getAbsolutePath(), fileName, extension, replyMessage != null ? replyMessage.getMsgId() : null);
    }

    private static void sendFile(Conversation conversation, String path, String fileName, String extension, String replyId) {
        FileTransferModelParametrs parametrs = new FileTransferModelParametrs();
        parametrs.setFileName(fileName);
        parametrs.setFileType(extension != null ? extension : "");
        parametrs.setFileUrl(path);
        // File.length() gives 0 for a path that does not exist, so such a file is recorded with
        // size 0.
        parametrs.setFileSize(new File(path).length());
        FileTransferModel model = new FileTransferModel();
        model.setFileParametrs(parametrs);
        send(model, conversation, replyId);
    }

    /**
     * Without a conversation the model is dropped silently; nothing is stored or sent.
     */
    private static void send(TransferModel model, Conversation conversation, String replyId) {
        if (conversation == null) {
            return;
        }
        model.setConversationId(conversation.getConversationId());
        model.setReplyId(replyId);
        // The ids are stamped first; this last call hands the filled model over to create the
        // message and send the file.
        model.createMessageToDBAndSendFile();
    }
}
