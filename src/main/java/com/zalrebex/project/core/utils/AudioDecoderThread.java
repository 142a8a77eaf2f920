/*
 * Decodes an AAC voice message into PCM bytes and hands them to an AudioDecoderCallBack, caching
 * the result in an .ampl file beside the source so later calls skip decoding. startPlay derives
 * the cache path and, if the file exists, reads it on the shared AsyncTask pool. Otherwise it
 * opens a MediaExtractor on the first audio track, builds an AAC-LC decoder format with
 * makeAACCodecSpecificData, and starts a thread running AACDecoderAndPlay. That loop collects
 * output chunks until end of stream or stop(), then getBytesFromByteBuffer joins them, writes the
 * cache and calls the listener. mExtractor and mDecoder are set up in startPlay and released by
 * the decode thread.
 */
package com.zalrebex.project.core.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;

import com.zalrebex.project.core.interfaces.AudioDecoderCallBack;
import com.zalrebex.project.core.model.sms.ZangiMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioDecoderThread {

    private static final String TAG = AudioDecoderThread.class.getCanonicalName();
    /**
     * Wait in microseconds for each dequeue call, so the loop polls in 1 ms steps and can notice
     * stop() without blocking long.
     */
    private final static int TIMEOUT_US = 1000;

    private MediaExtractor mExtractor;
    private MediaCodec mDecoder;
    /**
     * Written by stop() on another thread and read by the decode loop; volatile so the loop sees
     * the change at its next iteration.
     */
    private volatile boolean eosReceived;

    private ZangiMessage mMsg;
    private AudioDecoderCallBack mListener;

    /**
     * Taken from the selected track; stays 0 when no audio track is found, which makes
     * makeAACCodecSpecificData return null.
     */
    private int mSampleRate = 0;
    private String voiceMessagePath;
    /**
     * The message path with its last extension replaced, for example /x/voice.m4a becomes
     * /x/voice.ampl.
     */
    private String voiceMessageAmplitudesPath;

    private Runnable AACDecoderAndPlayRunnable = new Runnable() {
        @Override
        public void run() {
            AACDecoderAndPlay();
        }
    };

    AudioDecoderThread(ZangiMessage message, AudioDecoderCallBack listener) {
        mListener = listener;
        mMsg = message;
    }

    /**
     * Each iteration does one input step and one output step, so feeding and draining advance
     * together. Chunks are kept in memory until the loop ends. The decoder and extractor are then
     * stopped, released and set to null.
     */
    private void AACDecoderAndPlay() {
        ByteBuffer[] codecInputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mDecoder.getOutputBuffers();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        ArrayList<byte[]> byteBuferList = new ArrayList<byte[]>();

        while (!eosReceived) {
            final int inputIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer buffer = codecInputBuffers[inputIndex];
                final int sampleSize = mExtractor.readSampleData(buffer, 0);
                // A negative size means no more samples; an empty buffer flagged END_OF_STREAM
                // lets the decoder flush and later mark its last output with the same flag.
                if (sampleSize < 0) {
                    Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mDecoder.queueInputBuffer(inputIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                    // Advance only after queuing, because getSampleTime above must describe the
                    // sample just read.
                    mExtractor.advance();// advance to the next sample
                }
            }

                final int result = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
                switch (result) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat newFormat = mDecoder.getOutputFormat();
                        Log.d(TAG, "New format " + newFormat);
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d(TAG, "dequeueOutputBuffer timed out!");
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        // After this event the array fetched at the start no longer matches the
                        // codec's buffers, so it is fetched again before any index is used.
                        codecOutputBuffers = mDecoder.getOutputBuffers();
                        break;
                    default:
                        // Any other result is a non-negative output index; the bytes are copied
                        // out before the buffer goes back to the codec, which may reuse it.
                        final ByteBuffer outBuffer = codecOutputBuffers[result];
                        final byte[] chunk = new byte[info.size];
                        outBuffer.get(chunk); // Read the buffer all at once
                        outBuffer.clear(); // reset the buffer before releasing it
                        // Empty outputs, such as a bare end-of-stream buffer, are not stored.
                        if (chunk.length > 0) {
                            byteBuferList.add(chunk);
                        }
                        mDecoder.releaseOutputBuffer(result, false);
                        break;
                }
                // info holds the flags of the last dequeued buffer, so this exits once the
                // end-of-stream output arrives; stop() ends the loop through the while condition
                // instead.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
        }

        // Also runs after an early stop(), so whatever was decoded up to then is passed on.
        getBytesFromByteBuffer(byteBuferList);
        byteBuferList.clear();

        mDecoder.stop();
        mDecoder.release();
        mDecoder = null;
        mExtractor.release();
        mExtractor = null;
    }

    /**
     * Concatenates the chunks in order. The first pass sums lengths: chunks of 4096 and 2048 bytes
     * give a 6144-byte buffer. The second pass copies them in. The array is written to the cache
     * only when that file is absent, and is then passed to the listener.
     */
    private void getBytesFromByteBuffer(ArrayList<byte[]> byteBuferList) {
        if (byteBuferList == null) {
            return;
        }

        int encodedDataLen = 0;

        for (byte[] bb : byteBuferList) {
            encodedDataLen += bb.length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(encodedDataLen);

        for (byte[] bb : byteBuferList) {
            byteBuffer.put(bb);
        }

        File amplFile = new File(voiceMessageAmplitudesPath);

        if (!amplFile.exists()) {
            try {
                amplFile.createNewFile();

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(amplFile));
                bos.write(byteBuffer.array());
                bos.flush();
                bos.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.w(TAG, "can not create AMPLITUDES file");
            } catch (IOException e) {
                Log.w(TAG, "can not close stream while writing AMPLITUDES file");
                e.printStackTrace();
            }

        }

        mListener.updateDecocdedAudio(mMsg, byteBuffer.array());
    }

    /**
     * Builds a decoder format whose csd-0 is the two-byte MPEG-4 AudioSpecificConfig: 5 bits
     * object type, 4 bits frequency index, 4 bits channel configuration. Returns null for a rate
     * not in the table. For AAC-LC (2), 44100 Hz (index 4) and 1 channel: the first byte is
     * (2<<3)|(4>>1) = 18, and the second is ((4<<7)&0x80)|(1<<3) = 8.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig) {
        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };

        // Search the Sampling Frequencies
        int sampleIndex = -1;
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                Log.d(TAG, "kSamplingFreq " + samplingFreq[i] + " i : " + i);
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        // The second byte carries the index's low bit in bit 7 and the channel configuration in
        // bits 6 to 3.
        csd.position(1);
        csd.put((byte) ((byte) ((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
        // Sets the limit to 2 and the position to 0, so both bytes are read.
        csd.flip();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);
        format.setByteBuffer("csd-0", csd); // add csd-0
        for (int k = 0; k < csd.capacity(); ++k) {
            Log.d(TAG, "csd : " + (int) (csd.array()[k]));
        }

        return format;
    }

    public ByteBuffer[] getArray() {
        return mDecoder.getInputBuffers();
    }

    /**
     * vmPath must contain a dot, because lastIndexOf(".") is used as the substring end.
     */
    void startPlay(String vmPath) {
        voiceMessagePath = vmPath;
        voiceMessageAmplitudesPath = voiceMessagePath.substring(0, voiceMessagePath.lastIndexOf("."))
                + ".ampl";

        final File amplFile = new File(voiceMessageAmplitudesPath);

        if (amplFile.exists()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    int size = (int) amplFile.length();
                    byte[] bytes = new byte[size];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(amplFile));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Cached bytes reach the listener on the pool thread with no decoding.
                    mListener.updateDecocdedAudio(mMsg, bytes);
                }
            });
            return;
        }

        // Reset so a stop() from an earlier run does not end the new loop at once.
        eosReceived = false;
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(vmPath);
        } catch (IOException e) {
            e.printStackTrace();
            mExtractor.release();
            mExtractor = null;
            return;
        }

        int channelCount = 0;
        // Only the first track whose MIME starts with audio/ is selected. Its csd-0 is only
        // logged, and a new one is built from its rate and channel count.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                mExtractor.selectTrack(i);
                Log.d(TAG, "format : " + format);
                ByteBuffer csd = format.getByteBuffer("csd-0");
                for (int k = 0; k < csd.capacity(); ++k) {
                    Log.d(TAG, "csd : " + (int) (csd.array()[k]));
                }

                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                break;
            }
        }

        // The profile is always AAC-LC; a sample rate outside the table yields null and setup ends
        // with the extractor released.
        MediaFormat format = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate,
                channelCount);

        if (format == null) {
            mExtractor.release();
            mExtractor = null;
            return;
        }
        // create the actual decoder, using the mime to select
        try {
            mDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDecoder.configure(format, null, null, 0);
        // check we have a valid codec instance
        if (mDecoder == null) {
            Log.d(TAG, "Can't find video info!");
            return;
        }
        mDecoder.start();

        // Decoding runs off the caller's thread, which returns at once.
        new Thread(AACDecoderAndPlayRunnable).start();
    }

    /**
     * Only requests an end: the loop sees the flag at its next iteration, then still delivers
     * collected data and releases resources.
     */
    public void stop() {
        eosReceived = true;
    }

}
