/*
 * Singleton that reads a video's metadata, derives its send size and expected byte count, and
 * copies its samples into a new MP4 on one background thread. scheduleVideoConvert records an info
 * in queued and hands it to a single-thread executor, so conversions run in submission order;
 * convert moves it from queued to current. The cancel methods only set an info's cancelled flag,
 * which the copy loop polls between samples, and convert ends by telling the listener, if set,
 * onCancel, onFinish or onFail.
 */
package com.zalrebex.project.core.utils.videoconvert;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.zalrebex.project.core.utils.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prepares videos for sending, one at a time: reads a video's size, rotation, bit rate and length,
 * works out the size to send it at (its longer side at most MAX_SIDE), and writes the converted
 * copy to the info's cachePath (its tracks rewritten into a new MP4 container).
 */
public class VideoConverter {
    private static final String TAG = VideoConverter.class.getSimpleName();
    private static final int MAX_SIDE = 640;
    private static final int RESULT_BITRATE = 900_000;
    private static VideoConverter instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set and cleared only inside convert on the worker thread; volatile so isConverting and the
     * cancel methods on other threads see the latest value.
     */
    private volatile VideoConvertInfo current;
    private final Queue<VideoConvertInfo> queued = new ConcurrentLinkedQueue<>();

    public static synchronized VideoConverter getInstance() {
        if (instance == null) instance = new VideoConverter();
        return instance;
    }

    /** Reads the video's properties into info and computes its result size. */
    public void processOpenVideo(VideoConvertInfo info, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.originalWidth = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.originalHeight = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            info.bitrate = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            info.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Log.e(TAG, "processOpenVideo " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // If the metadata read failed, the sizes keep their prior values (0 on a new info).
        // Example: 1920x1080 gives longer 1920, scale 640/1920 ≈ 0.333 and a result of 640x360,
        // while 480x360 keeps scale 1.
        int longer = Math.max(info.originalWidth, info.originalHeight);
        float scale = longer > MAX_SIDE ? (float) MAX_SIDE / longer : 1f;
        info.resultWidth = Math.round(info.originalWidth * scale);
        info.resultHeight = Math.round(info.originalHeight * scale);
    }

    private static int parse(String value) {
        try {
            // Missing and non-numeric metadata both become 0, so one bad field does not stop the
            // others being read.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The expected size in bytes of the converted video. */
    public long calculateEstimatedSize(VideoConvertInfo info) {
        // Uses the source bit rate when known, else RESULT_BITRATE; duration is in milliseconds.
        // Example: 2,000,000 bps / 8 = 250,000 bytes a second, times 10,000 ms / 1000, gives
        // 2,500,000 bytes.
        int bitrate = info.bitrate > 0 ? info.bitrate : RESULT_BITRATE;
        return (long) bitrate / 8 * info.duration / 1000;
    }

    /** Converts in the background; the info's listener is told how it ended. */
    public void scheduleVideoConvert(VideoConvertInfo info) {
        // Adding to queued before submitting lets a cancel reach the info before the worker starts
        // it; a cancelled queued info still goes through convert, which copies nothing and reports
        // onCancel.
        queued.add(info);
        executor.execute(() -> convert(info));
    }

    /** True while a video is being converted. */
    public boolean isConverting() {
        return current != null;
    }

    /** Cancels the conversion of that message's video, or the running one when msg is null. */
    public void cancelVideoConvert(Object msg) {
        VideoConvertInfo running = current;
        // Matching is by identity of the message object; a null msg cancels only the running
        // conversion and leaves queued ones alone.
        if (running != null && (msg == null || msg == running.msg)) running.cancelled = true;
        if (msg == null) return;
        for (VideoConvertInfo waiting : queued) {
            if (waiting.msg == msg) waiting.cancelled = true;
        }
    }

    /** Cancels the conversion of the message with that id, running or queued. */
    public void cancelVideoConvertWithId(String msgId) {
        VideoConvertInfo running = current;
        // Unlike cancelVideoConvert, a null id cancels nothing; matching is by equal message id,
        // and infos without a message are skipped.
        if (running != null && running.msg != null && msgId != null && msgId.equals(running.msg.getMsgId())) running.cancelled = true;
        if (msgId == null) return;
        for (VideoConvertInfo waiting : queued) {
            if (waiting.msg != null && msgId.equals(waiting.msg.getMsgId())) waiting.cancelled = true;
        }
    }

    private void convert(VideoConvertInfo info) {
        current = info;
        queued.remove(info);
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean ok = false;
        try {
            extractor.setDataSource(info.originalPath);
            muxer = new MediaMuxer(info.cachePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] tracks = new int[trackCount];
            // Every source track is selected and given a muxer track; tracks maps each source
            // index to its muxer index for the write loop.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
            }
            // The tracks and the orientation hint must be set before start, since MediaMuxer
            // rejects them afterwards.
            muxer.setOrientationHint(info.rotation);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Copies each sample unchanged; readSampleData returns a negative size at the end of
            // the stream, which ends the loop.
            while (!info.cancelled) {
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) break;
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, bufferInfo);
                extractor.advance();
            }
            muxer.stop();
            ok = !info.cancelled;
        } catch (Exception e) {
            Log.e(TAG, "convert " + e.getMessage());
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            // Cleared before the listener runs, so isConverting is already false inside its
            // callbacks, even after an exception.
            current = null;
        }
        VideoConvertInfo.VideoConvertListener listener = info.getListener();
        if (listener == null) return;
        // cancelled is checked first, so a cancel wins over both success and an error.
        if (info.cancelled) listener.onCancel();
        else if (ok) listener.onFinish();
        else listener.onFail();
    }
}
