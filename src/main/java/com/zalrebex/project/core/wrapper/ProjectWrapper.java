/*
 * Bridges the app's call, messaging and statistics code to the static native methods declared
 * here. Call-control methods lock or reopen file transfers through FileTransferManager. They queue
 * the matching native call on the single InviteHandlerThread, so it runs off the caller's thread
 * in posting order. They then report a SignalingEventType through the shared rtmpCallBack without
 * waiting for the queued call. The three callbacks are static fields filled by their setters, and
 * every path that reports an event dereferences rtmpCallBack without a null check, so
 * setRtmpCallBack must run first. Statistics arrive through handler methods and fan out to a
 * copy-on-write listener list.
 */
package com.zalrebex.project.core.wrapper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.FileTransferManager;
import com.zalrebex.project.core.MessageEvent;
import com.zalrebex.project.core.RtmpEvent;
import com.zalrebex.project.core.SignalingEventType;
import com.zalrebex.project.core.endtoend.SecurityKey;
import com.zalrebex.project.core.endtoend.SendKeys;
import com.zalrebex.project.core.endtoend.UserSecurityKeys;
import com.zalrebex.project.core.model.http.AudioProcessSettings;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Json;
import com.zalrebex.project.core.utils.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectWrapper {

    /**
     * Only msgCallBack is null-checked before use, in chatHandler; requestCallBack and
     * rtmpCallBack are called directly, so a call before their setters throws
     * NullPointerException.
     */
    private static MessagingCallback msgCallBack = null;
    private static RequestCallBack requestCallBack = null;
    private static RtmpCallback rtmpCallBack = null;

    /**
     * Accepts on the calling thread: the native acceptCall runs here rather than being queued.
     * When fromPush is true it is skipped and 0 is returned, yet the accepted event is reported
     * either way. InviteHandlerThread.acceptCallHandler calls this from its background thread.
     */
    public static int acceptCall_(String sdp, String sdpRtcp, String callId, String iceCandidates, boolean fromPush) {
        int res = 0;
        if (!fromPush)
            res = acceptCall(callId, sdp, sdpRtcp, iceCandidates, 2);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_accepted);
        rtmpCallBack.OnRtmpEvent(event);
        return res;
    }

    /**
     * Touches neither native code nor transfers: it only reports an outgoing-call event and
     * returns 1.
     */
    public static int callFake(String to, String sdp, String sdpRtcp, int frameCount, String callId, int networkInterface, int minigCount) {
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_outgoing_call);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Queues the native callVoip and reports the outgoing event at once; the returned 1 never
     * reflects the native result, which is only logged on the handler thread.
     */
    public static int callVoip_(String to, String sdp, String sdpRtcp, int frameCount, String callId, String iceCandidates, int sipLogin) {
        InviteHandlerThread.getHandler().callVoipHandler(to, sdp, sdpRtcp, frameCount, callId, iceCandidates, sipLogin);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_outgoing_call);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Locks all file transfers before the call is queued; they are reopened by closeCall_,
     * closeCallWoUi, declineCall_, failCall and the hangup methods.
     */
    public static int call_(String to, String sdp, String sdpRtcp, String sdpUdp, int frameCount, String callId, String iceCandidates, int sipLogin, String domain, String name, String surName, String image) {
        FileTransferManager.INSTANCE.lockAllTransfers();
        InviteHandlerThread.getHandler().callHandler(to, sdp, sdpRtcp, sdpUdp, frameCount, callId, iceCandidates, sipLogin, domain, name, surName, image);
        // The event's extra field carries the callee only when at least one of name, surName or
        // image is non-null: all three null gives null, while name alone set gives to.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_outgoing_call, (name == null && surName == null && image == null) ? null :to);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Messages arriving before setMsgCallBack, or after it is set to null, are dropped silently.
     */
    public static void chatHandler(MessageEvent event) {
        if (msgCallBack != null) {
            msgCallBack.handleMessage(event);
        }
    }

    /**
     * Same teardown as closeCall_, but reports no closed event.
     */
    public static int closeCallWoUi(String callId) {
        FileTransferManager.INSTANCE.openAllTransfers();
        InviteHandlerThread.getHandler().closeCallHandler(callId);
        return 0;
    }

    /**
     * Reports closed immediately; the native closeCall runs later on the handler thread and its
     * result is only logged, so this always returns 0.
     */
    public static int closeCall_(String callId) {
        FileTransferManager.INSTANCE.openAllTransfers();
        InviteHandlerThread.getHandler().closeCallHandler(callId);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_closed);
        rtmpCallBack.OnRtmpEvent(event);
        return 0;
    }

    /**
     * With fromPush true the native decline is skipped and only the canceled event is reported;
     * transfers are reopened in both cases.
     */
    public static int declineCall_(String callId, boolean fromPush) {
        FileTransferManager.INSTANCE.openAllTransfers();
        if (!fromPush)
            InviteHandlerThread.getHandler().declineCallHandler(callId);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_canceled);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    public static void eventHandler(RtmpEvent event) {
        rtmpCallBack.OnRtmpEvent(event);

    }

    /**
     * Picks the native teardown from the invite state: INCOMING and not connected declines, any
     * other state except NONE hangs up, and NONE sends nothing. INCOMING with connected true
     * therefore hangs up, and hangupCallHandler then reports its own closed event later, so that
     * path yields faild followed by closed.
     */
    public static int failCall(ZangiInviteSession.InviteState mState, boolean connected, String id) {
        FileTransferManager.INSTANCE.openAllTransfers();
        if (ZangiInviteSession.InviteState.INCOMING.equals(mState) && !connected)
            InviteHandlerThread.getHandler().declineCallHandler(id);
        else if (!ZangiInviteSession.InviteState.NONE.equals(mState))
            InviteHandlerThread.getHandler().hangupCallHandler(id);
        RtmpEvent event = new RtmpEvent(null, null, id, null, null, SignalingEventType.call_event_type_faild);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Falls back to an empty string when the network service has no last address, so callers get
     * "" instead of null.
     */
    public static String getIpAddress() {
        String ip = ZangiEngine.getInstance().getNetworkService().getLastIpAddress();
        Log.i("ProjectWrapper", "getIpAddress = " + ip);
        return ip == null ? "" : ip;
    }

    /**
     * Flattens a request map into TransferFilePathsInfo for the native overload that takes Object.
     */
    public static void getTransferFilePaths(HashMap<String, Object> args) {
        Object urls = args.get("urls");
        TransferFilePathsInfo transferFilePathsInfo = new TransferFilePathsInfo();
        int count =  0;
        // If "urls" is missing or not a List, the urls array is never set and urlCount stays 0.
        // Entries that are not Strings stay null in the array but still count: a list of three
        // with one Integer gives urlCount 3 and one null slot.
        if(urls instanceof List<?>) {
            List<?> list = (List<?>) urls;
            int len = list.size();
            transferFilePathsInfo.setUrls(new String[len]);
            String[] array = transferFilePathsInfo.getUrls();
            for(int i=0; i<len; ++i) {
                Object obj = list.get(i);
                if(obj instanceof String) {
                    array[i] = (String) obj;
                }
            }
            count = len;
        }
        String id = (String)args.get("id");
        String bucket = (String)args.get("bucket");
        // The cast unboxes the value, so a missing "method" entry throws NullPointerException and
        // a non-Integer one throws ClassCastException.
        int method = (int)args.get("method");
        transferFilePathsInfo.setId(id);
        transferFilePathsInfo.setBucket(bucket);
        transferFilePathsInfo.setMethod(method);
        transferFilePathsInfo.setUrlCount(count);
        getTransferFilePaths(transferFilePathsInfo);
    }


    /**
     * Reports status_close_answering right away; when mState is not NONE, the queued hangup later
     * reports closed too, so both events reach rtmpCallBack.
     */
    public static int hangupAnsweringCall(String callId, ZangiInviteSession.InviteState mState) {
        FileTransferManager.INSTANCE.openAllTransfers();
        if (!ZangiInviteSession.InviteState.NONE.equals(mState))
            InviteHandlerThread.getHandler().hangupCallHandler(callId);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.status_close_answering);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Same as hangupAnsweringCall, but status_close_call_result is the immediate event.
     */
    public static int hangupCallResult(String callId, ZangiInviteSession.InviteState mState) {
        FileTransferManager.INSTANCE.openAllTransfers();
        if (!ZangiInviteSession.InviteState.NONE.equals(mState))
            InviteHandlerThread.getHandler().hangupCallHandler(callId);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.status_close_call_result);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Queues the hangup whatever mState is and reports nothing itself; the closed event comes from
     * hangupCallHandler once the native hangup has run. Returns 0 without waiting.
     */
    public static int hangupCall_(String callId, ZangiInviteSession.InviteState mState) {
        FileTransferManager.INSTANCE.openAllTransfers();
        Log.i("ProjectWrapper", "ProjectWrapper hangupCall_");
        InviteHandlerThread.getHandler().hangupCallHandler(callId);
        return 0;
    }

    /**
     * Ends a call created by callFake: reopens transfers and reports closed with no native call.
     */
    public static int hangupFakeCall(String callId, ZangiInviteSession.InviteState mState) {
        FileTransferManager.INSTANCE.openAllTransfers();
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_closed);
        rtmpCallBack.OnRtmpEvent(event);
        return 1;
    }

    /**
     * Unlike the queued call methods, hold and prepare run the native call on the caller's thread
     * and return its result directly.
     */
    public static int holdCall_(String callId, boolean hold) {
        return holdCall(callId, hold);
    }

    /**
     * True only when the native sendPing returns a positive value; zero or negative counts as not
     * sent.
     */
    public static boolean isPingSent() {
        return sendPing() > 0;
    }

    public static int prepareCall_(String callback, String dest) {
        return prepareCall(callback, dest);
    }

    /**
     * Removing the last listener clears both strings written by statisticsAudioP2PHandler and
     * statisticsVideoP2PHandler.
     */
    public static void removeStatisticListener(UpdateStatisticListener statisticListener) {
        ProjectWrapper.statisticListener.remove(statisticListener);

        if (ProjectWrapper.statisticListener.size() == 0) {
            ZangiConfigurationService.getInstance().putString("updateP2PStatistic_video", "");
            ZangiConfigurationService.getInstance().putString("updateP2PStatistic", "");
        }
    }

    /**
     * Expects JSON with msgId, roomName and callId strings and a boolean hold; an entry of another
     * type makes its cast throw ClassCastException.
     */
    public static void sendHoldUnholdConference(String data) {
        HashMap<String, Object> resMap = Json.Companion.jsonObjectFromString(data);
        holdUnholdConferenceCall((String) resMap.get("msgId"), (String) resMap.get("roomName"), (String) resMap.get("callId"), (Boolean) resMap.get("hold"));
    }

    /**
     * Dispatches to requestCallBack before logging, so setRequestCallBack must already have run.
     */
    public static void serviceHandler(String type, String json) {
        requestCallBack.OnRequestEvent(type, json);
        Log.d("serviceHandler", type + json);
    }

    public static void setMsgCallBack(MessagingCallback msgCallBack) {
        ProjectWrapper.msgCallBack = msgCallBack;
    }

    public static void setRequestCallBack(RequestCallBack requestCallBack) {
        ProjectWrapper.requestCallBack = requestCallBack;
    }

    /**
     * Copy-on-write, so the statistics loops, including the delayed ones on the main thread,
     * iterate a snapshot while listeners are added or removed, without
     * ConcurrentModificationException.
     */
    private static List<UpdateStatisticListener> statisticListener = new CopyOnWriteArrayList<>();

    public static void addStatisticListener(UpdateStatisticListener statisticListener) {
        ProjectWrapper.statisticListener.add(statisticListener);
    }

    public static void setRtmpCallBack(RtmpCallback rtmpCallBack) {
        ProjectWrapper.rtmpCallBack = rtmpCallBack;
    }

    /**
     * Only logs the accept time; no listener is told.
     */
    public static void statisticsAcceptTimeHandler(int acceptTime) {
        Log.d("statisticsAcceptTimeHandler", String.format("statisticsAcceptTimeHandler acceptTime=%d", acceptTime));
    }

    /**
     * Waits 2000 ms on the main looper, then checks listeners at run time, not when posted. Codes
     * map as follows: 0 gives a_P2P, and 1 gives Net->a_Proxy because the first branch sets
     * a_Proxy and the second overwrites it. 2 gives a_TCP and any other code gives a_Proxy.
     */
    public static void statisticsAudioP2PHandler(int p2p) {
        Handler handler = new Handler(Looper.getMainLooper());
        final int p2pApi = p2p;
        handler.postDelayed( new Runnable() {
            public void run() {
                if (statisticListener == null || statisticListener.size() == 0)
                    return;
                String message = "";
                if (p2pApi == 0) {
                    message = "a_P2P";
                } else {
                    message = "a_Proxy";
                }
                if (p2pApi == 1) {
                    message = "Net->a_Proxy";
                } else if (p2pApi == 2) {
                    message = "a_TCP";
                }

                // The label is saved only when a listener exists at run time;
                // removeStatisticListener clears it.
                ZangiConfigurationService.getInstance().putString("updateP2PStatistic", message);

                // The loop variable shadows the field; false marks the route as audio.
                for (UpdateStatisticListener statisticListener : statisticListener) {
                    statisticListener.updateP2PStatistic(message, false);
                }
            }
        }, 2000);

    }

    /**
     * Forwards each report to listeners but logs even when there are none, unlike
     * statisticsHandler.
     */
    public static void statisticsBCHandler(int offset, int uploadByteRate, int downloadByteRate) {

        if (statisticListener != null && statisticListener.size() != 0) {
            for (UpdateStatisticListener statisticListener : statisticListener) {
                statisticListener.updateBCStatistic(offset, uploadByteRate, downloadByteRate);
            }
        }

        Log.d("statisticsBCHandler", String.format("statisticsBCHandler boundleCount=%d", offset));
    }

    /**
     * Returns before logging when no listener is registered.
     */
    public static void statisticsHandler(int remb, int REMEncSsrc, double framerateMean, double bitrateMean, double p2p, int mbHasLostFrame, int mbMaxLostFrame) {

        if (statisticListener == null)
            return;
        if (statisticListener.size() == 0)
            return;

        for (UpdateStatisticListener statisticListener : statisticListener) {
            statisticListener.updateStatistic(remb, REMEncSsrc, framerateMean, bitrateMean, p2p, mbHasLostFrame, mbMaxLostFrame);
        }

        Log.d("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", remb, REMEncSsrc, framerateMean));
    }

    /**
     * Same 2000 ms deferral as the audio version, but with no TCP case: 0 gives v_P2P, 1 gives
     * Net->v_Proxy, and 2 or any other code gives v_Proxy. Saved under the video key and passed
     * with true to mark video.
     */
    public static void statisticsVideoP2PHandler(int p2p) {
        Handler handler = new Handler(Looper.getMainLooper());
        final int p2pApi = p2p;
        handler.postDelayed( new Runnable() {
            public void run() {
                if (statisticListener == null || statisticListener.size() == 0)
                    return;
                String message = "";
                if (p2pApi == 0) {
                    message = "v_P2P";
                } else {
                    message = "v_Proxy";
                }
                if (p2pApi == 1) {
                    message = "Net->v_Proxy";
                }
                ZangiConfigurationService.getInstance().putString("updateP2PStatistic_video", message);
                for (UpdateStatisticListener statisticListener : statisticListener) {
                    statisticListener.updateP2PStatistic(message, true);
                }
            }
        }, 2000);
    }

    /**
     * Runs the native trying on the caller's thread with the same call type 2 that acceptCall_
     * passes.
     */
    public static int trying_(String callId, String sdp, String sdpRtcp, String iceCandidates) {
        return trying(callId, sdp, sdpRtcp, iceCandidates, 2);
    }

    //JNI

    public native static int acceptCall(String callId, String codecs, String videoCodecs, String ipAddress, int callType);

    public native static Object blurBitmap(Object scaleBmp, int bitmap_w, int bitmap_h, int R, int pass, int mode);

    /**
     * Private, so within the shown code it is reached only through
     * InviteHandlerThread.callHandler, which passes call_'s arguments positionally.
     */
    private static native int call(String dialNum, String callType, String codecs, String videoCodecs, int frameCount, String callId, String ipAddress, int minigCount, String email, String name, String surName, String image);

    /**
     * Private, reached only through InviteHandlerThread.callVoipHandler.
     */
    private native static int callVoip(String dialNum, String callType, String codecs, int frameCount, String callId, String ipAddress, int minigCount);

    public native static int canChangeResolution();

    public static native void changeRoles(String data);

    public native static int changeVideoResolution(int width, int height);

    public native static int checkMessageStatus(String id);

    public native static int closeCall(String callId);

    public native static int convertForMediaConverter(ByteBuffer in_buffer,  ByteBuffer out_buffer, int width, int height, int stride, int orientation, int format);

    public native static int declineCall(final String callId);

    public native static Object decryptMassage(byte[] message, int senderId, String peerId, byte[] signalingKeyBytes, int registrationId, UserSecurityKeys userSecurityKeys);

    public native static int destroyAudioProcess();

    public native static Object encryptMassage(String message, int peerId, String postedMessageId, byte[] signalingKeyBytes, int registrationId);

    public native static Object encryptMassageWithByteArray(byte[] message, int peerId, String postedMessageId, byte[] signalingKeyBytes, int registrationId);

    public native static int fileTransferAccept(String transferId, String fileId, String fileName);

    public native static int fileTransferCancel(String transferId, String fileId);

    public native static int fileTransferReject(String transferId, String fileId);

    public native static int fileTransferSendFile(String logId, String mContactName, String filePath, int duration);

    public native static int getAudio(byte[] audioData, int nRequestedCount);

    public native static int getAudioBlockCountry();

    public native static int getAudioRate();

    public native static long getEncriptionKey(boolean isOutgoing);

    public native static byte[] getIdentityKeyPairData();

    public native static byte[] getIdentityKeyPrivate();

    public native static byte[] getIdentityKeyPublic();

    public native static long getLastCallTrafficBytes();

    public native static long getLastPacketTime();

    public native static int getRegistrationId();

    public native static byte[] getSessionKeyPairData();

    public native static byte[] getSessionKeyPrivate();

    public native static byte[] getSessionKeyPublic();

    public native static int getSessionPreKeyId();

    public native static byte[] getSignedKeyPairData();

    public native static byte[] getSignedKeyPrivate();

    public native static byte[] getSignedKeyPublic();

    public native static int getSignedPreKeyId();

    public native static byte[] getSignedPreKeySignature();

    /**
     * Overload used by the HashMap version, which passes a filled TransferFilePathsInfo.
     */
    public native static int getTransferFilePaths(Object transferFilePathsInfo);

    public native static String getUrlByType(int fileType);

    public native static int getVideoBitrate();

    public native static int getVideoResoultion();

    public native static int hangupCall(String callId);

    public native static int holdCall(String callId, boolean hold);

    public static native void holdUnholdConferenceCall(String msgId, String roomName, String callId, Boolean hold);

    public native static int httpRequest(String type, String json, String msgID);

    public native static void init(String filePath, String type);

    public native static int initAudioProcess(int rate, int channel);

    public native static void initVideoSession(int mVideoHandler, int miRtpHandler);

    public native static int isConnected();

    public native static boolean isTestingMode();

    public native static boolean isWriteLogToFile();

    public native static int messageProcessEnd(String msgID);

    public native static int messageSeenAck(String ids);

    public native static void onNetChange(int networkType);

    public native static int onVideoPause(boolean paused);

    public native static int prepareCall(String callId, String to);

    public native static int reTrying();

    public native static SecurityKey receivingSession(String login, byte[] identityKey,
                                                      byte[] signedKey, byte[] ephemeralKey,
                                                      UserSecurityKeys userSecurityKeys);

    public native static int reconnect(int type);

    public native static int requestEncryptionStatus(String msgID);

    public native static int requestUsersStatus(String call_id);

    public static native void sendAddConfMember(String data);

    public native static void sendAudio(byte[] audioData, int nRequestedCount);

    public static native void sendCancelMember(String data);

    public static native int sendChangeGroupAvatar(String data);

    public static native int sendChangeGroupName(String data);

    public static native void sendChangeInitiatorConference(String data);

    public static native void sendChangeRoleAndLeave(String data);

    public native static int sendChatGroupINFO(String msgID);

    public static native void sendConfCallExistenceInGroup(String data);

    public static native int sendCreateConference(String key, boolean v);

    public native static int sendCreateGroup(String message_id);

    public static native void sendDeleteSupperGroup(String data);

    public native static int sendDeliveryForMyMessageFromOtherDevice(String data);

    public native static int sendDeliveryMessage(String ids);

    public native static int sendDtmf(String callId, String dtmfString);

    public native static int sendInviteMembersToJoinGroup(String array);

    public native static int sendJoinGroup(String key);

    public native static int sendKickMemberFromGroup(String array);

    public native static int sendLeaveFromGroup(String message_id);

    public native static int sendMessage(byte[] message, byte[] postData);

    public native static int sendMessageBatch(HashMap<String, Object> messages);

    public native static int sendMessageJoinSecret(String data);

    public native static int sendMessageLeaveSecret(String data);

    public native static int sendMessageSeen(String ids);

    public static native void sendMuteAllConference(String data);

    public static native void sendMuteConference(String data);

    public native static int sendOutSms(byte[] data);

    public native static int sendPartMessage(String data);

    public native static int sendPing();

    public native static void sendRequest(String method, String url, String data, int is_ims);

    public native static int sendStatusNumberList(String data);

    public native static int sendTyping(String number, boolean is_typing);

    public native static int sendUserStatus(String data);

    public native static int sendVideo(byte[] video, int w, int h, int key_frame, int frame_rate);

    public native static int setAppState(boolean state);

    public native static void setAudioBlockCountry(int country);

    public native static int setSpeakerphoneOn(boolean on);

    public native static int setVideoHandler(ProxyVideoConsumerCallback callback);

    public native static int start(String login, int sipPort, String name_os, String uuid, String token, String device_name, String longVers, String phoneNumber, String countryCode, String file_path, String path, String number_config, int serverPort, int udpPort, AudioProcessSettings audioProcessSettings, int extra1, int extra2, int extra3);

    public native static int startVideo();

    public native static int stop();

    public native static int stopVideo();

    public native static int trying(String callId, String sdp, String sdpRtcp, String iceCandidates, int callType);

    public static native int unRegister(boolean value);

    public static native void updateAudioSettings(AudioProcessSettings settings);

    public native static int videoOn(boolean video);

    //JNI END

    public native static byte[] CreatSession(String login, UserSecurityKeys userSecurityKeys, SendKeys sendKeys);

    public native static int CreateKeys(UserSecurityKeys userSecurityKeys);

    public native static int InitManager(String mucConfidPath, int countryCode, String phoneNumber);

    public native static void SetKeys(UserSecurityKeys userSecurityKeys);

    /**
     * One background looper thread shared by the call-control methods. The accept, call, close,
     * decline and hangup methods here each post a runnable, so native calls leave the caller's
     * thread and run one at a time in posting order.
     */
    public static class InviteHandlerThread extends HandlerThread {
        private static final String TAG = "InviteHandlerThread";

        static InviteHandlerThread ht;
        Handler mHandler = null;

        /**
         * start() must precede getLooper(), which returns null for a thread that is not yet alive
         * and otherwise blocks until the looper is ready.
         */
        InviteHandlerThread() {
            super(TAG);
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * Created lazily; after stopHandler, the next call builds a fresh thread.
         */
        static public InviteHandlerThread getHandler() {
            if (ht == null) {
                ht = new InviteHandlerThread();
            }
            return ht;
        }

        /**
         * quit() discards messages still queued, so native calls posted but not yet run never
         * execute; ht is cleared so the next getHandler starts a new thread.
         */
        static public void stopHandler() {
            if (ht != null) {
                synchronized (ht) {
                    ht.quit();
                }
                ht = null;
            }
        }

        /**
         * notify() needs this instance's monitor, which synchronized supplies; without it,
         * notify() would throw IllegalMonitorStateException.
         */
        synchronized void InviteNotify() {
            notify();
        }

        /**
         * Runs acceptCall_ on the background thread, so the accepted event reaches rtmpCallBack
         * from that thread rather than the caller's.
         */
        synchronized void acceptCallHandler(final String sdp, final String sdpRtcp, final String callId, final String iceCandidates, final boolean mFromPush) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "acceptCall_ res = " + acceptCall_(sdp, sdpRtcp, callId, iceCandidates, mFromPush));
                }
            });
        }

        /**
         * Only the native result is logged; a failure is not reported to rtmpCallBack here.
         */
        synchronized void callHandler(final String to, final String sdp, final String sdpRtcp, final String sdpUdp, final int frameCount, final String callId, final String iceCandidates, final int sipLogin, final String domain, final String name, String surName, String image) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "call_ res = " + call(to, sdp, sdpRtcp, sdpUdp, frameCount, callId, iceCandidates, sipLogin, domain, name, surName, image));
                }
            });
        }

        /**
         * Arguments go to callVoip in the same order; its result is only logged.
         */
        synchronized void callVoipHandler(final String to, final String phoneNumber, final String contactName, final int frameCount, final String callId, final String iceCandidates, final int sipLogin) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "call_ res = " + callVoip(to, phoneNumber, contactName, frameCount, callId, iceCandidates, sipLogin));
                }
            });
        }

        /**
         * Only logs the native result; callers such as closeCall_ report their own event.
         */
        synchronized void closeCallHandler(final String callId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "closeCall res = " + closeCall(callId));
                }
            });
        }

        synchronized void declineCallHandler(final String callId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "declineCall res = " + ProjectWrapper.declineCall(callId));
                }
            });
        }

        /**
         * The closed event is sent after the native hangup returns, on this thread. It is
         * hangupCall_'s only event, and failCall and the hangup-result methods get it in addition
         * to their own.
         */
        synchronized void hangupCallHandler(final String callId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "hangupCall res = " + hangupCall(callId));
                    RtmpEvent event = new RtmpEvent(null, null, callId, null, null, SignalingEventType.call_event_type_closed);
                    rtmpCallBack.OnRtmpEvent(event);
                }
            });
        }
    }

    /**
     * Null for either array is logged and dropped; json is decoded explicitly as UTF-8, while type
     * uses the platform default charset.
     */
    public static void serviceHandler(byte[] type, byte[] json) {
        if (type == null || json == null) {
            Log.e("ProjectWrapper", "Got null in serviceHandler(byte[], byte[])");
        } else {
            serviceHandler(new String(type), new String(json, Charset.forName("UTF-8")));
        }
    }
}
