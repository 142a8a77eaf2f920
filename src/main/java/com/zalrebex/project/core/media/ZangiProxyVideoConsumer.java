/*
 * Receives remote video from a native proxy consumer through a callback object, posts each frame
 * as a message to a handler on a dedicated looper thread, and draws it with an OpenGL YUV
 * renderer. startPreview starts that looper thread and blocks until it has set the renderer and
 * preview. stopCallback quits the looper and drops the preview. A watchdog thread, started by the
 * first frame, compares the time since the last frame with two timeouts and posts poor-connection
 * or video-off messages. The handler turns these messages into delegate notifications and updates
 * isPoorConnection based on the active session.
 */
package com.zalrebex.project.core.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.events.InviteEventArgs;
import com.zalrebex.project.core.events.ZangiMediaPluginEventArgs;
import com.zalrebex.project.core.events.ZangiMediaPluginEventTypes;
import com.zalrebex.project.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.project.core.media.video.YUVFrame;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.SignallingSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.ProxyVideoConsumer;
import com.zalrebex.project.core.wrapper.ProxyVideoConsumerCallback;

import java.lang.ref.WeakReference;

/**
 * mValid, mPaused, mPrepared, mStarted and mId are inherited from ZangiProxyPlugin, since this
 * class does not declare them.
 */
public class ZangiProxyVideoConsumer extends ZangiProxyPlugin {
	
		private static final String TAG = ZangiProxyVideoConsumer.class.getCanonicalName();
	
		/**
		 * Receives the video received, not received and poor connection notifications. It is held
		 * weakly, so it does not keep the listener reachable.
		 */
		public WeakReference<IZangiProxyVideoConsumer> delegate = null;
	
	    /**
	     * mRenderer and mPreview are set to the same object by the preview thread. A non-null
	     * mPreview is what lets frames be posted and drawn, and stopCallback clears it.
	     */
	    private NativeGL20RendererYUV mRenderer;
	    private GLSurfaceView mPreview;
	    private MemberHandler mHandler;
	    /**
	     * Looper of the current preview thread; quitting it ends that thread's loop.
	     */
	    private Looper mLooper;
	    private Thread videoWatchDog = null;
	    private final Object videoWatchDogSync = new Object();
	    /**
	     * Written on every incoming frame and read by the watchdog thread without a lock, hence
	     * volatile.
	     */
	    private volatile long lastVideoFrameTime;
	
	    /**
	     * Timeouts in milliseconds: 11000 for video off and 6000 for poor connection.
	     */
	    private final int VIDEO_OFF_TIME_OUT = 1000 * 11;
	    private final int POOR_CONNECTION_TIME_OUT = 1000 * 6;
	    /**
	     * Message codes for the handler. Any other what value, such as the 0 that obtainMessage()
	     * leaves by default, is handled as a frame carried in obj.
	     */
	    private final int VIDEO_OFF = 1;
	    private final int DRAW_FRAME = 33;
	    private final int POOR_CONNECTION = 11;
	    /**
	     * Read and written on the handler thread. A drawn frame clears it only while a session is
	     * active.
	     */
	    private boolean isPoorConnection = false;
	
	    /**
	     * Strong reference that keeps the callback alive; the callback points back to this
	     * consumer only weakly.
	     */
	    private final MyProxyVideoConsumerCallback mCallback;
	
	    public ZangiProxyVideoConsumer(ProxyVideoConsumer consumer) {
	        super(consumer);
	        mCallback = new MyProxyVideoConsumerCallback(this);
	        consumer.setCallback(mCallback);
	    }
	
	    private void broadcastInviteEvent(InviteEventArgs event) {
	        ZangiEngine.getInstance().getSignallingService().getSignalingManager().actionInviteEvent(event, 0);
	    }
	
	    /**
	     * Records the frame time before the validity and preview checks, so the watchdog sees
	     * traffic even when frames are dropped. A null frame, from the stream-id path, becomes a
	     * DRAW_FRAME message.
	     */
	    private void bufferCopiedCallback(final YUVFrame frame) {
	        synchronized (this) {
	            lastVideoFrameTime = System.currentTimeMillis();
	        }
	        // The watchdog sets this field back to null when it reports video off, so the next
	        // frame starts a new one.
	        if (videoWatchDog == null) {
	            videoWatchDog = new VideoWatchDogThread(ZangiProxyVideoConsumer.this);
	            videoWatchDog.start();
	        }
	        if (!mValid) {
	            Log.e(TAG, "Invalid state");
	            return;
	        }
	
	        // Without a preview the frame is dropped after its time is recorded.
	        if (mPreview == null) {
	            return;
	        }
	        // Post the buffer
	        if (mHandler != null) {
	            if (frame != null) {
	                // The message keeps what = 0, so MemberHandler takes its default branch and
	                // casts obj to YUVFrame.
	                Message m = mHandler.obtainMessage();
	                m.obj = frame;
	                mHandler.sendMessage(m);
	            }
	            else {
	                mHandler.sendEmptyMessage(DRAW_FRAME);
	            }
	        }
	    }
	
	    /**
	     * Synchronized on this consumer, like drawFrame and stopCallback, so clearing cannot
	     * overlap a draw or a stop.
	     */
	    private synchronized void clearFrame() {
	        if (mRenderer != null && mPreview != null) {
	            mRenderer.clearFrame();
	        }
	    }
	
	
	
	    /**
	     * Returns -1 when the plugin is invalid, otherwise 0.
	     */
	    private int consumeCallback() {
	        if (!mValid) {
	            Log.e(TAG, "Invalid state1");
	            return -1;
	        }
	
	        if (mPreview == null) {
	        }
	        return 0;
	
	    }
	
	
	    private synchronized void drawFrame(final YUVFrame videoFrame) {
	        if ((mRenderer != null) && (mPreview != null)) {
	            mRenderer.drawFrame(videoFrame);
	        }
	    }
	
	    /**
	     * pauseCallback, prepareCallback and startCallback always return 0, so the callback always
	     * broadcasts the OK event type for them.
	     */
	    private int pauseCallback() {
	        Log.d(TAG, "pauseCallback");
	
	        mPaused = true;
	        return 0;
	    }
	
	
	    private int prepareCallback(int width, int height, int fps) {
	        Log.d(TAG, "prepareCallback(" + width + "," + height + "," + fps + ")");
	        mPrepared = true;
	        return 0;
	    }
	
	
	    private int startCallback() {
	        Log.d(TAG, "startCallback");
	        mStarted = true;
	        return 0;
	    }
	
	    /**
	     * The handler clears the frame only if the active session's remote video is not paused.
	     */
	    public void clearView() {
	        if (mHandler != null) {
	            mHandler.sendEmptyMessage(VIDEO_OFF);
	        }
	    }
	
	    public void initMedia() {
	        ProjectWrapper.setVideoHandler(mCallback);
	    }
	
	    @Override
	    public void invalidate() {
	        super.invalidate();
	        System.gc();
	    }
	
	    public boolean isVideoOn() {
	        return mCallback.isVideoOn();
	    }
	
	    /**
	     * Resetting the callback flag makes the next frame notify onVideoDataRecive again. The
	     * notify wakes the watchdog, which waits on its own monitor, so it recomputes the elapsed
	     * time at once.
	     */
	    public void setVideoOff() {
	        mCallback.setVideoOff();
	        if (mHandler != null) {
	            mHandler.sendEmptyMessage(VIDEO_OFF);
	            Thread watchDog = videoWatchDog;
	            if (watchDog != null) {
	                synchronized (watchDog) {
	                    watchDog.notify();
	                }
	            }
	        }
	    }
	
	    /**
	     * Synchronizing on t before start() means the thread's synchronized notify block cannot
	     * run until wait() releases the monitor, so the notify cannot be missed. A preview already
	     * present only logs.
	     */
	    public final void startPreview(final Context c, final NativeGL20RendererYUV myNativeGL) {
	        if (mPreview == null) {
	            // Quits a looper left from an earlier preview thread before a new one is started.
	            if (mLooper != null) {
	                mLooper.quit();
	                mLooper = null;
	            }
	            Thread t = new PreviewThread(this, c, myNativeGL);
	            t.setPriority(Thread.MAX_PRIORITY);
	            synchronized (t) {
	                t.start();
	                try {
	                    t.wait();
	                } catch (InterruptedException e) {
	                    Log.e(TAG, e.getMessage(), e);
	                }
	            }
	        }
	        else {
	            Log.e(TAG, "Invalid state2");
	        }
	        Log.e(TAG, "mPreview = " + mPreview);
	    } 

	    /**
	     * Quitting the looper makes the preview thread leave Looper.loop() and drop its handler.
	     * Nulling mPreview makes later frames return early.
	     */
	    public synchronized int stopCallback() {
	        Log.d(TAG, "stopCallback");
	
	        mStarted = false;
	        if (mLooper != null) {
	            mLooper.quit();
	            mLooper = null;
	        }
	        mPreview = null;
	        return 0;
	    }
	
	    /**
	     * Bridges native callbacks to the consumer through a weak reference. When the consumer has
	     * been collected, each callback returns 0 and does nothing. pause, prepare, start and stop
	     * broadcast an OK or NOK event chosen by the return code.
	     */
	    private static final class MyProxyVideoConsumerCallback extends ProxyVideoConsumerCallback {
	
	        private WeakReference<ZangiProxyVideoConsumer> myConsumer;
	        /**
	         * False until the first frame arrives. setVideoOff resets it, either directly or from
	         * the handler on VIDEO_OFF.
	         */
	        private boolean isVideoOn;
	
	        MyProxyVideoConsumerCallback(ZangiProxyVideoConsumer myProxyConsumer) {
	            this.myConsumer = new WeakReference<ZangiProxyVideoConsumer>(myProxyConsumer);
	            isVideoOn = false;
	        }
	
	        @Override
	        public int consume() {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return 0;
	            return consumer.consumeCallback();
	        }
	
	        boolean isVideoOn() {
	            return isVideoOn;
	        }
	
	        @Override
	        public int pause() {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return 0;
	            int ret = consumer.pauseCallback();
	            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.mId, ZangiMediaType.Video, ret == 0 ? ZangiMediaPluginEventTypes.PAUSED_OK : ZangiMediaPluginEventTypes.PAUSED_NOK));
	            return ret;
	        }
	
	        @Override
	        public  int prepare(int width, int height, int fps) {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return 0;
	            int ret = consumer.prepareCallback(width, height, fps);
	            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.mId, ZangiMediaType.Video, ret == 0 ? ZangiMediaPluginEventTypes.PREPARED_OK : ZangiMediaPluginEventTypes.PREPARED_NOK));
	            return ret;
	        }
	
	        void setVideoOff() {
	            isVideoOn = false;
	        }
	
	        @Override
	        public int start() {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return 0;
	            int ret = consumer.startCallback();
	            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.mId, ZangiMediaType.Video, ret == 0 ? ZangiMediaPluginEventTypes.STARTED_OK : ZangiMediaPluginEventTypes.STARTED_NOK));
	            return ret;
	        }
	
	        @Override
	        public int stop() {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return 0;
	            int ret = consumer.stopCallback();
	            ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.mId, ZangiMediaType.Video, ret == 0 ? ZangiMediaPluginEventTypes.STOPPED_OK : ZangiMediaPluginEventTypes.STOPPED_NOK));
	            return ret;
	        }
	
	
	        @Override
	        public void videoHandler(byte[] data, int w, int h) {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return;
	            if (!isVideoOn) {
	                SignallingSession activeSession = AVSession.getActiveSession();
	                if (activeSession != null && activeSession.getId() != null && consumer.delegate != null) {
	                    consumer.delegate.get().onVideoDataRecive();
	                }
	                isVideoOn = true;
	            }
	            YUVFrame buf = new YUVFrame(data, w, h);
	            consumer.bufferCopiedCallback(buf);
	        }
	
	        @Override
	        public void videoHandler(int streamId) {
	            ZangiProxyVideoConsumer consumer = myConsumer.get();
	            if (consumer == null) return;
	            // Unlike the byte-array path, this only requires an active session, not its id.
	            if (!isVideoOn && AVSession.getActiveSession() != null) {
	                if (consumer.delegate != null) {
	                    consumer.delegate.get().onVideoDataRecive();
	                }
	                isVideoOn = true;
	            }
	            consumer.bufferCopiedCallback(null);
	        }
	    }
	
	    /**
	     * Polls elapsed time since the last frame and exits after reporting video off.
	     */
	    private static final class VideoWatchDogThread extends Thread {
	
	        private WeakReference<ZangiProxyVideoConsumer> proxyVideoConsumer;
	
	        VideoWatchDogThread(ZangiProxyVideoConsumer consumer) {
	            super("VideoConsumer VideoWatchDogThread");
	            this.proxyVideoConsumer = new WeakReference<ZangiProxyVideoConsumer>(consumer);
	        }
	
	        @Override
	        public void run() {
	            ZangiProxyVideoConsumer consumer = proxyVideoConsumer.get();
	            if (consumer == null) return;
	            try {
	                synchronized (this) {
	                    // The first check comes after a full 11000 ms, unless setVideoOff wakes it
	                    // earlier.
	                    this.wait(consumer.VIDEO_OFF_TIME_OUT);
	                }
	                while (true) {
	                    synchronized (this) {
	                        // Example: if the last frame was 7000 ms ago, POOR_CONNECTION is
	                        // posted and the thread waits 7001 ms. If no frame arrives meanwhile,
	                        // the next check sees about 14001 ms and reports video off. If a frame
	                        // came 100 ms before waking, nothing is posted and it waits 101 ms.
	                        long session = System.currentTimeMillis() - consumer.lastVideoFrameTime;
	                        if (session > consumer.VIDEO_OFF_TIME_OUT) {
	                            consumer.videoWatchDog = null;
	                            if (consumer.mHandler != null) {
	                                consumer.mHandler.sendEmptyMessage(consumer.VIDEO_OFF);
	                            }
	                            break;
	                        }
	                        // A negative gap, from the clock going backwards, becomes exactly
	                        // 11000. That is neither above nor below the timeout, so no message is
	                        // sent and the thread waits 11001 ms.
	                        if (session < 0) {
	                            session = consumer.VIDEO_OFF_TIME_OUT;
	                        }
	                        if (session < consumer.VIDEO_OFF_TIME_OUT && session > consumer.POOR_CONNECTION_TIME_OUT && consumer.mHandler != null) {
	                            consumer.mHandler.sendEmptyMessage(consumer.POOR_CONNECTION);
	                        }
	                        this.wait(session + 1);
	                    }
	                }
	            }
	            catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	
	
	    /**
	     * Runs on the preview thread's looper, so every draw and state change happens on that one
	     * thread.
	     */
	    private static final class MemberHandler extends Handler {
	
	        private WeakReference<ZangiProxyVideoConsumer> proxyVideoConsumer;
	
	        MemberHandler(ZangiProxyVideoConsumer consumer) {
	            this.proxyVideoConsumer = new WeakReference<ZangiProxyVideoConsumer>(consumer);
	        }
	
	        @Override
	        public void handleMessage(Message msg) {
	            ZangiProxyVideoConsumer consumer = proxyVideoConsumer.get();
	            if (consumer == null) return;
	            AVSession session = AVSession.getActiveSession();
	            // Any message that comes while the remote side has paused video marks the link as
	            // poor. The next drawn frame then reports recovery.
	            if (session != null) {
	                if (session.isRemoteVideoPause() && !consumer.isPoorConnection) {
	                    consumer.isPoorConnection = true;
	                }
	            }
	            // With no active session, VIDEO_OFF does nothing. With paused remote video, it
	            // only marks the link as poor.
	            if (msg.what == consumer.VIDEO_OFF) {
	                if (session != null) {
	                    if (!session.isRemoteVideoPause()) {
	                        consumer.clearFrame();
	                        consumer.mCallback.setVideoOff();
	                        if (consumer.delegate != null) {
	                            consumer.delegate.get().onVideoDataNotRecive();
	                        }
	                    }
	                    else {
	                        consumer.isPoorConnection = true;
	                    }
	                }
	            }
	            else if (msg.what == consumer.DRAW_FRAME) {
	                // The first frame after a poor link, or while the session reports remote video
	                // off, notifies the delegate that video is back.
	                if (consumer.isPoorConnection || (session != null && !session.isRemoteVideoOn())) {
	                    if (session != null) {
	                        if (consumer.delegate != null) {
	                            consumer.delegate.get().onVideoDataRecive();
	                        }
	                        consumer.isPoorConnection = false;
	                    }
	                }
	                // Stream-id frames carry no buffer, so the renderer is called with null.
	                consumer.drawFrame(null);
	            }
	            else if (msg.what == consumer.POOR_CONNECTION) {
	                if (session != null) {
	                    consumer.isPoorConnection = true;
	                    if (!session.isRemoteVideoPause()) {
	                        if (consumer.delegate != null) {
	                            consumer.delegate.get().onPoorConnection();
	                        }
	                    }
	                }
	                Log.i(TAG, "POOR_CONNECTION!!!!!!!!! broadcast");
	            }
	            else {
	                // Frames posted by bufferCopiedCallback arrive here with what = 0.
	                if (consumer.isPoorConnection || (session != null && !session.isRemoteVideoOn())) {
	                    if (session != null) {
	                        if (consumer.delegate != null) {
	                            consumer.delegate.get().onVideoDataRecive();
	                        }
	                        consumer.isPoorConnection = false;
	                    }
	                }
	                consumer.drawFrame((YUVFrame) msg.obj);
	            }
	        }
	    }
	
	    /**
	     * Owns the looper on which MemberHandler runs. Its references are weak, so the thread does
	     * not keep the consumer, context or renderer alive.
	     */
	    private static final class PreviewThread extends Thread {
	
	        private WeakReference<ZangiProxyVideoConsumer> proxyVideoConsumer;
	        private WeakReference<Context> c;
	        private WeakReference<NativeGL20RendererYUV> myNativeGL;
	
	        PreviewThread(ZangiProxyVideoConsumer consumer, Context c, NativeGL20RendererYUV nativeGL) {
	            super("VideoConsumer PreviewThread");
	            this.proxyVideoConsumer = new WeakReference<ZangiProxyVideoConsumer>(consumer);
	            this.c = new WeakReference<Context>(c);
	            this.myNativeGL = new WeakReference<NativeGL20RendererYUV>(nativeGL);
	        }
	
	        @Override
	        public void run() {
	            ZangiProxyVideoConsumer consumer = proxyVideoConsumer.get();
	            if (consumer == null) return;
	            Context context = c.get();
	            if (context == null) return;
	            // prepare() must come before myLooper(), which otherwise returns null for this
	            // thread.
	            Looper.prepare();
	            consumer.mLooper = Looper.myLooper();
	            // This notify releases startPreview from its wait on this thread object.
	            synchronized (this) {
	                consumer.mRenderer = myNativeGL.get();
	                // The renderer is assigned to a GLSurfaceView field, so it is a GLSurfaceView
	                // subtype.
	                consumer.mPreview = consumer.mRenderer;
	                notify();
	            }
	            MemberHandler handler = new MemberHandler(consumer);
	            // mHandler is set after startPreview has been released, so frames that arrive in
	            // between find it null and are not posted.
	            synchronized (consumer) {
	                consumer.mHandler = handler;
	            }
	            // This blocks until stopCallback or startPreview quits the looper. mHandler is
	            // then cleared so later posts are skipped, unless a newer preview thread has
	            // already replaced it.
	            Looper.loop();
	            synchronized (consumer) {
	                if (consumer.mHandler == handler) {
	                    consumer.mHandler = null;
	                }
	            }
	            Log.d(TAG, "VideoConsumer::Looper::exit");
	        }
	    }
	}
