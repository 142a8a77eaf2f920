/*
 * Runs a Wi-Fi peer-to-peer exchange that copies this device's chat history to a nearby device, or
 * stores history received from one. openConnection starts discovery and announces the local
 * number. Incoming buffers are matched against short control strings ("0", "1", "2", "finish",
 * "<number>/<version>") or parsed as JSON. The sending side first sends one JSON payload holding
 * group conversations, all text messages and a total count. When that transfer completes, it sends
 * each media message as its own JSON buffer. A single shared instance keeps the message lists,
 * progress counters and UI listeners between these callbacks.
 */
package com.zalrebex.project.screens.P2PConnection;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.utils.P2PUtils;
import com.zalrebex.project.utils.ProjectUtils;

import transport.core.Connection;
import transport.core.ConnectionBuilder;
import transport.core.ConnectionFactory;
import transport.frames.IncomingTransfer;
import transport.frames.Transfer;
import transport.core.modules.wlan.WlanModule;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2PConnectionService {
    /**
     * Plain-text end marker, compared for exact equality with an incoming buffer; it raises
     * onDownloadComplete only while the transfer fragment is attached.
     */
    public static final String P2P_DOWNLOAD_FINISHED_FLAG = "finish";
    public static final String LOG = "P2PLog";

    /**
     * Lazily created by getInstance, so every screen shares the same peer list, message lists and
     * listeners.
     */
    private static P2PConnectionService thisConnectionClassReference = null;
    /**
     * Status codes handed to ConnectionStatus: receiving "1" reports CONNECTED (2) and receiving
     * "0" reports ABORT (0).
     */
    static int FLAG_CONNECTION_CONNECTING = 1;
    static int FLAG_CONNECTION_CONNECTED = 2;
    static int FLAG_CONNECTION_ABORT = 0;

    /**
     * Peers whose number announcement passed the version check. The list is modified inside
     * runOnUiThread blocks and passed whole to onRemotePeerListUpdate.
     */
    private volatile ArrayList<Model> remotePeerNames;
    /**
     * Becomes true only after some peer's number is accepted; until then an incoming "2" is
     * ignored.
     */
    private AtomicBoolean numberComingBoolean;
    /**
     * Outgoing text messages, filled by getZangiMessages. Their count plus the media count is the
     * total shown on the transfer screen.
     */
    private volatile List<ZangiMessage> zangiMessagesTXT;
    /**
     * Outgoing non-text messages. Each one is sent as a separate buffer after the bulk payload
     * completes.
     */
    private volatile List<ZangiMessage> zangiMessagesMEDIA;
    private Activity activity = null;

    private UploadDownloadListener uploadDownloadListener;
    private ConnectionTimeError connectionTimeError;
    private onRemotePeer onRemotePeer;
    private onProgress onProgress;
    private onDownloadComplete onDownloadComplete;
    private SendingUtils sendingUtils;
    private ConnectionStatus connectionStatus;

    /**
     * Outgoing bulk payload with keys "conversations", "messages" and "messageCount". It is
     * serialized to JSON when a peer sends "1".
     */
    private Map<String, Object> hashMap;
    private OnTransferFragment onTransferFragment;

    /**
     * Receiving-side progress counter, raised once per stored text message and once per stored
     * media message.
     */
    private int tempProgress;
    /**
     * True while the transfer fragment is shown. It also decides whether the first JSON buffer is
     * the bulk payload or a single media message.
     */
    private boolean fragementAttached;
    /**
     * Set when the connected peer disappears or a number announcement cannot be parsed. It stops
     * the media loop from starting while the fragment is attached.
     */
    private boolean isRemovedRemotePeer;
    /**
     * Decoder for every incoming buffer; outgoing text is encoded with String.getBytes() in
     * getByteBuffer.
     */
    private Charset charset;
    public onWifiStateChange onWifiStateChange;
    /**
     * Peer of the current exchange. It is set on "1" or on any JSON buffer and compared with peers
     * reported as removed.
     */
    private ConnectionBuilder connectedRemotePeer;
    /**
     * Discovery and connection factory, replaced on each openConnection and stopped by stop or by
     * removal of the connected peer.
     */
    private volatile ConnectionFactory localPeer;
    Connection incomingConnection;
    private volatile WlanModule wlanModule;


    /**
     * Creates only the charset, peer list and payload map. The message lists and the counter flag
     * stay null until openConnection runs.
     */
    private P2PConnectionService() {
        charset = Charset.forName("UTF-8");
        isRemovedRemotePeer = false;
        remotePeerNames = new ArrayList<>();
        hashMap = new HashMap<>();
    }

    /**
     * Returns the one shared instance, creating it on first call.
     */
    public static P2PConnectionService getInstance() {
        if (thisConnectionClassReference == null) {
            thisConnectionClassReference = new P2PConnectionService();
        }
        return thisConnectionClassReference;
    }


    /**
     * Loads all messages for P2P on a background thread and splits them into the text and media
     * lists. It stores the converted text messages and the total count in hashMap. Because this
     * runs asynchronously, those keys may not exist yet right after openConnection returns.
     */
    private synchronized void getZangiMessages() {
        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... voids) {
                List<ZangiMessage> allMessages = Engine.getInstance().getStorageService().getAllMessagesForP2P();
                // Guards against a call before openConnection has created the lists; nothing is
                // split or stored in that case.
                if (zangiMessagesTXT == null || zangiMessagesMEDIA == null) {
                    return null;
                }
                // Text messages go to one list and every other type goes to media. With 5 texts
                // and 3 images, TXT has 5 entries, MEDIA has 3, and messageCount is 8.
                for (int i = 0; i < allMessages.size(); i++) {
                    if (allMessages.get(i).getMessageType() == MessageType.text) {
                        zangiMessagesTXT.add(allMessages.get(i));
                    } else {
                        zangiMessagesMEDIA.add(allMessages.get(i));
                    }
                }

                // Only text messages are embedded in the bulk payload; media is streamed one
                // message per buffer after it.
                List<ZangiMessageP2P> messagesForP2P = P2PUtils.convertZMToZMPP2P(zangiMessagesTXT);
                hashMap.put("messages", messagesForP2P);
                hashMap.put("messageCount", zangiMessagesTXT.size() + zangiMessagesMEDIA.size());

                return hashMap;
            }

            @Override
            protected void onPostExecute(Map<String, Object> tempHashMap) {
                // The task fills and returns the same hashMap, so this assignment matters only in
                // the null case, which leaves the existing map untouched.
                if (tempHashMap != null) {
                    hashMap = tempHashMap;
                }
            }
        }.execute();
    }


    /**
     * The local registered number, formatted for the locale. It is used both in announcements and
     * to skip announcements that contain it.
     */
    private synchronized String myCurrentPhoneNumber() {
        return ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
    }


    /**
     * Turns one received media-stream message into a stored message. The message is written with
     * its file data, a placeholder info record and, for location messages, a saved map image. Any
     * exception, such as a non-numeric seen flag, is logged and the message is dropped.
     */
    private synchronized void storeMessages(ZangiMessageP2P value) {
        if (value == null) return;
        try {
            ZangiMessage messageXO = new ZangiMessage();
            // A message with no chat id is filed under its sender.
            messageXO.setChat(value.getChat() == null ? value.getFrom() : value.getChat());
            messageXO.setFileSize(value.getFileSize());
            // A sender such as "123/abc" becomes from and to "123"; without a slash, the chat id
            // (or the sender if chat is null) fills both fields.
            if (value.getFrom().contains("/")) {
                messageXO.setFrom(value.getFrom().split("/")[0]);
                messageXO.setTo(value.getFrom().split("/")[0]);
            } else {
                messageXO.setFrom(value.getChat() == null ? value.getFrom() : value.getChat());
                messageXO.setTo(value.getChat() == null ? value.getFrom() : value.getChat());
            }
            messageXO.setIncoming(value.getIsRecived() == 1 ? true : false);
            messageXO.setMsg(value.getMsg());
            messageXO.setMsgId(value.getMsgId());
            // Image messages get neither byte data nor msgInfo here. Voice messages get waveform
            // bytes, and every other type keeps msgInfo as text.
            if (value.getMsgType().equalsIgnoreCase("image") || value.getMsgType().equalsIgnoreCase("voice")) {
                if (value.getMsgType().equalsIgnoreCase("voice")) {
                    // A voice msgInfo shorter than two bytes cannot hold a JSON array, so
                    // generated amplitudes are used instead of parsing it.
                    if (value.getMsgInfo().getBytes().length < 2) {
                        messageXO.setByteData(ZangiEngineUtils.getFictiveAmplitudesArray());
                    } else {
                        messageXO.setByteData(ZangiEngineUtils.jsonToByteArray(value.getMsgInfo()));
                    }
                }
            } else {
                messageXO.setMsgInfo(value.getMsgInfo());
            }
            messageXO.setMsgType(value.getMsgType());
            messageXO.setSeen(Integer.parseInt(value.getSeen()) == 1 ? true : false);
            messageXO.setTime(value.getTime());
            // Image, file and voice messages, in either direction, have their received data
            // written through P2PUtils.write, which returns the message to store.
            if (messageXO.isIncoming() && (messageXO.getMessageType() == MessageType.image || messageXO.getMessageType() == MessageType.file || messageXO.getMessageType() == MessageType.voice)) {
                messageXO = P2PUtils.write(value.getData(), value.getMsgId(), messageXO.getMessageType().getValue(), messageXO);
            } else if (!messageXO.isIncoming() && (messageXO.getMessageType() == MessageType.image || messageXO.getMessageType() == MessageType.file || messageXO.getMessageType() == MessageType.voice)) {
                messageXO = P2PUtils.write(value.getData(), value.getMsgId(), messageXO.getMessageType().getValue(), messageXO);
            }
            // Only outgoing messages carry a status: delivery flag "1" maps to delivery, and any
            // other number maps to serverRecived.
            if (!messageXO.isIncoming()) {
                messageXO.setStatus(Integer.parseInt(value.getDelivery()) == 1 ? MessageStatus.delivery : MessageStatus.serverRecived);
            }
            // The location image is saved on the application executor so that storing the message
            // does not wait for it.
            if (messageXO.getMessageType() == MessageType.location) {
                ZangiMessage temp = messageXO;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ZangiEngine.getInstance().getStorageService().saveLocationImage(temp);
                    }
                };
                MainApplication.Companion.getMainExecutor().execute(r);
            }
            // The info record is stored with -1 in its smile, link and width fields before the
            // message that refers to it by id.
            ZangiMessageInfo messageInfo = new ZangiMessageInfo();
            messageInfo.setHasSmile(-1);
            messageInfo.setHasLink(-1);
            messageInfo.setMsgId(messageXO.getMsgId());
            messageInfo.setlWidth(-1);
            messageInfo.setWidth(-1);
            ZangiEngine.getInstance().getStorageService().addMessageInfo(messageInfo);
            messageXO.setZangiMessageInfo(messageInfo);
            Log.i(LOG, "Storing zangi message " + value.toString());
            ZangiEngine.getInstance().getStorageService().addMessage(messageXO);

        } catch (Exception e) {
            Log.i(LOG, "Storing time crash " + e.getMessage());
        }

    }

    /**
     * Encodes with the platform default charset, which is UTF-8 on Android and so matches the
     * UTF-8 decoder used for incoming buffers.
     */
    synchronized ByteBuffer getByteBuffer(String data) {
        ByteBuffer myByteBuffer = ByteBuffer.wrap(data.getBytes());
        return myByteBuffer;
    }

    /**
     * Starts a new session by resetting per-session state, building the conversations part of the
     * payload and loading messages. It then starts discovery on a new thread. setActivity and the
     * listeners should be set first, because most callbacks call activity and the listeners
     * without null checks.
     */
    public void openConnection() {
        try {
            // Any Wi-Fi state report, connected or not, stops the service.
            setOnWifiStateChange(isNetworkConnected -> {
                stop();
            });
            // Fresh lists, flags and counter for each session, so a second run does not add to the
            // previous session's messages or progress.
            numberComingBoolean = new AtomicBoolean();
            numberComingBoolean.set(false);
            zangiMessagesTXT = new ArrayList<>();
            zangiMessagesMEDIA = new ArrayList<>();

            onTransferFragment = new OnTransferFragment();

            tempProgress = 0;
            fragementAttached = false;

            List<Conversation> conversation = Engine.getInstance().getStorageService().getConversations();

            // Only group conversations are converted and sent; one-to-one chats are rebuilt from
            // each message's sender and chat fields on the receiver.
            List<Conversation> temp = P2PUtils.getGroupConversations(conversation);
            List<ConversationP2P> tempConverstaion = P2PUtils.convertZCtoZCP2P(temp);

            hashMap.put("conversations", tempConverstaion);

            // Peers from an earlier session are forgotten before discovery restarts.
            remotePeerNames.clear();

            // Discovery uses only the WLAN module, and the factory runs its work on a
            // single-thread executor.
            wlanModule = new WlanModule("wlanModule");
            localPeer = new ConnectionFactory(Collections.singletonList(wlanModule), Executors.newSingleThreadExecutor());
            // Passing false tells the progress listener that the service is running again.
            if (onProgress != null) {
                onProgress.onProgressServiceStop(false);
            }
            Log.i(LOG, "Starting P2P Service");
            getZangiMessages();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Registers three callbacks: discovery announces this device, removal
                        // updates the list and may end the exchange, and a connection installs the
                        // handler for incoming data.
                        localPeer.start(new ConnectionFactory.PeerDiscoveredListener() {
                            @Override
                            public void onPeerDiscovered(final ConnectionBuilder remotePeer) {
                                // The announcement is "<local number>/1", where 1 is the protocol
                                // version compared on the other side. It is sent without chaining
                                // media sending.
                                sendData(remotePeer, myCurrentPhoneNumber() + "/" + 1, false);
                            }
                        }, new ConnectionFactory.PeerRemovedListener() {
                            @Override
                            public void onPeerRemoved(ConnectionBuilder remotePeer) {
                                // Every list entry with the removed peer's id is dropped,
                                // iterating backwards so removals do not shift unvisited indices.
                                activity.runOnUiThread(() -> {
                                    for (int i = remotePeerNames.size() - 1; i >= 0; i--) {
                                        if (remotePeerNames.get(i).getRemotePeer().getPeerId().equals(remotePeer.getPeerId())) {
                                            remotePeerNames.remove(i);
                                        }
                                    }
                                    onRemotePeer.onRemotePeerListUpdate(remotePeerNames);
                                });

                                // Losing the peer of the current exchange while the transfer
                                // fragment is shown stops discovery and reports a connection
                                // error. It also sets isRemovedRemotePeer.
                                if (connectedRemotePeer != null) {
                                    try {
                                        if (remotePeer.getPeerId().equals(connectedRemotePeer.getPeerId()) && connectionTimeError != null && fragementAttached) {
                                            localPeer.stop();
                                            Log.i(LOG, "Stoping Stoping Stoping Stoping Stoping " + localPeer.getState().toString());

                                            activity.runOnUiThread(() -> {
                                                connectionTimeError.connectionTimeError();
                                                isRemovedRemotePeer = true;
                                            });
                                        }
                                    } catch (Exception e) {
                                        Log.i(LOG, "Peer remove exception");
                                    }
                                }
                            }
                        }, new ConnectionFactory.ConnectionListener() {
                            @Override
                            public void onConnection(final ConnectionBuilder remotePeer, Connection connection) {
                                // Every incoming connection replaces this field and receives the
                                // same data handler, which dispatches on the decoded text.
                                incomingConnection = connection;
                                incomingConnection.setTransferListener(new Connection.TransferListener() {
                                    @Override
                                    public void onTransferAvailable(Connection connection, IncomingTransfer transfer) {
                                        transfer.setDataListener(new IncomingTransfer.CompleteDataListener() {
                                            @Override
                                            public void onData(IncomingTransfer transfer, ByteBuffer data) {

                                                // Each buffer arrives whole through
                                                // CompleteDataListener and is decoded to one string
                                                // before dispatch.
                                                final String valuesJson = charset.decode(data).toString();

                                                Log.i(LOG, "Incoming Transfer Handler " + valuesJson);

                                                // The single-character signals are tested before the
                                                // JSON check, and "finish" and announcements only
                                                // after it, so control strings are never stored as
                                                // messages.
                                                if (valuesJson.equals("2")) {
                                                    activity.runOnUiThread(() -> {
                                                        // "2" is forwarded as a receive confirmation for the
                                                        // peer's number, but only once some announcement has
                                                        // been accepted.
                                                        if (numberComingBoolean.get()) {
                                                            onRemotePeer.onConfirmReceiveData(remotePeer, P2PUtils.getNumberFromRemotePeer(remotePeer));
                                                        }
                                                    });
                                                } else if (valuesJson.equals("1")) {

                                                    // "1" makes this device the sender. It shows the
                                                    // transfer screen with the outgoing total and then
                                                    // sends the bulk payload.
                                                    connectedRemotePeer = remotePeer;
                                                    activity.runOnUiThread(() -> {
                                                        connectionStatus.connectionStatus(FLAG_CONNECTION_CONNECTED);
                                                        onTransferFragment.setTransferArrayLength(zangiMessagesTXT.size() + zangiMessagesMEDIA.size());
                                                        onTransferFragment.setContactNumber(P2PUtils.getNumberFromRemotePeer(remotePeer));
                                                        onTransferFragment.setRemotePeer(remotePeer);
                                                        onTransferFragment.setIncoming(false);
                                                        // Hides the search views and adds the transfer
                                                        // fragment. commitAllowingStateLoss lets the commit
                                                        // go ahead even after the activity has saved its
                                                        // state.
                                                        androidx.fragment.app.FragmentTransaction fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                                                        activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                        activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                        fragmentManager.add(R.id.data_transfer_container, onTransferFragment);
                                                        fragmentManager.commitAllowingStateLoss();
                                                        fragementAttached = true;
                                                    });
                                                    // The callback is installed before sendData so the
                                                    // completion listener of the bulk payload finds it
                                                    // and starts streaming media.
                                                    setSendingUtils(() -> {
                                                        Thread zangiMessageSenderThread = new Thread(() -> {
                                                            // Media sending starts unless the connected peer was
                                                            // removed while the fragment is attached.
                                                            if (zangiMessagesMEDIA != null && (!isRemovedRemotePeer || !fragementAttached)) {
                                                                Log.i(LOG, "Starting transfer media");

                                                                // One new connection is built for the whole media
                                                                // loop instead of one per message.
                                                                Connection connectionSender = remotePeer.build();

                                                                // Upload progress continues after the text part.
                                                                // With 5 texts and 3 media, the reported values are
                                                                // 6, 7 and 8 against a total of 8.
                                                                int tempTransferCounterProgress = 0;
                                                                if (zangiMessagesTXT != null) {
                                                                    tempTransferCounterProgress = zangiMessagesTXT.size() + 1;
                                                                }

                                                                for (int i = 0; i < zangiMessagesMEDIA.size(); ++i) {
                                                                    Log.i(LOG, "Now sending media " + zangiMessagesMEDIA.get(i).getMessageType().toString() + " Upload state " + tempTransferCounterProgress);
                                                                    final String value = P2PUtils.toJson(P2PUtils.convertZMToZMPP2P(zangiMessagesMEDIA.get(i)));
                                                                    connectionSender.sendBuffer(getByteBuffer(value));
                                                                    // The lambda needs an effectively final copy,
                                                                    // because the loop counter changes after each
                                                                    // message.
                                                                    int finalTempTransferCounterProgress = tempTransferCounterProgress;

                                                                    activity.runOnUiThread(() -> {
                                                                        if (fragementAttached) {
                                                                            uploadDownloadListener.onUpload(finalTempTransferCounterProgress);
                                                                        }
                                                                    });
                                                                    tempTransferCounterProgress++;
                                                                }
                                                            }
                                                        }, "Sending Messages Thread");
                                                        zangiMessageSenderThread.start();
                                                    });
                                                    // The true flag makes the completion of this
                                                    // bulk-payload transfer call
                                                    // readyForSendingMediaData.
                                                    sendData(remotePeer, P2PUtils.hashMaptoJsonString(hashMap), true);

                                                } else if (valuesJson.equals("0")) {
                                                    // "0" reports an aborted transfer to the status
                                                    // listener.
                                                    activity.runOnUiThread(() -> {
                                                        connectionStatus.connectionStatus(FLAG_CONNECTION_ABORT);
                                                        Log.i(LOG, "Transfer aborted by user");
                                                    });
                                                } else if (P2PUtils.isJSONValid(valuesJson)) {

                                                    // Any valid JSON buffer marks this peer as the
                                                    // partner of the exchange.
                                                    connectedRemotePeer = remotePeer;
                                                    // A one-element array lets the UI lambda read the
                                                    // parsed model while the else branch can still clear
                                                    // the slot.
                                                    JsonModel[] stringJsonModelHashMap = {P2PUtils.reverseParserJsontoHashMap(valuesJson)};
                                                    // The first JSON that parses as a bulk payload,
                                                    // before the fragment is attached, opens the
                                                    // receiving screen with the sender's total. Its
                                                    // conversations and texts are then stored on this
                                                    // thread.
                                                    if (stringJsonModelHashMap[0] != null && !fragementAttached) {
                                                        activity.runOnUiThread(() -> {
                                                            onTransferFragment.setContactNumber(P2PUtils.getNumberFromRemotePeer(remotePeer));
                                                            onTransferFragment.setIncoming(true);
                                                            onTransferFragment.setRemotePeer(remotePeer);
                                                            onTransferFragment.setTransferArrayLength(stringJsonModelHashMap[0].getMessageCount());

                                                            androidx.fragment.app.FragmentTransaction fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                                                            activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                            activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                            fragmentManager.add(R.id.data_transfer_container, onTransferFragment);
                                                            fragmentManager.commit();

                                                            fragementAttached = true;
                                                        });
                                                        storeConversationsAndZMText(stringJsonModelHashMap[0]);
                                                    } else {

                                                        // Later JSON buffers are single media messages: each
                                                        // raises the download counter by one and is stored
                                                        // through storeMessages.
                                                        stringJsonModelHashMap[0] = null;
                                                        tempProgress++;

                                                        activity.runOnUiThread(() -> {
                                                            try {
                                                                if (uploadDownloadListener != null && fragementAttached) {
                                                                    uploadDownloadListener.onDownload(tempProgress);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                        storeMessages(P2PUtils.reverseParserJsontoZangiMessageP2P(valuesJson));
                                                    }

                                                } else {
                                                    // The end marker matters only while the transfer
                                                    // screen is attached and a completion listener is
                                                    // set.
                                                    if (valuesJson.equals(P2P_DOWNLOAD_FINISHED_FLAG)) {
                                                        if (fragementAttached) {
                                                            if (onDownloadComplete != null) {
                                                                activity.runOnUiThread(() -> onDownloadComplete.onDownloadComplete());
                                                                Log.i(LOG, "Reciving Finish");

                                                            }
                                                        }
                                                    } else if (!valuesJson.contains(myCurrentPhoneNumber())) {
                                                        // Any other non-JSON text that lacks the local
                                                        // number is treated as a peer announcement.
                                                        try {
                                                            // Expected format: "<number>/<protocol version>"
                                                            String[] versionNufferArr = valuesJson.split("/");
                                                            // Index 1 holds the peer's protocol version. Text
                                                            // without a slash or with a non-numeric version
                                                            // throws, and that throw leads to the error branch
                                                            // below.
                                                            int sendVersionNumber = Integer.parseInt(versionNufferArr[1]);
                                                            // The local protocol version, matching the "/1" sent
                                                            // in announcements.
                                                            int ourVersionNumber = Integer.parseInt("1");
                                                            // Only a newer remote version is rejected, so a peer
                                                            // at version 1 or lower is accepted. For "555/2" the
                                                            // version error is shown; for "555/1" the peer "555"
                                                            // is listed.
                                                            if (sendVersionNumber > ourVersionNumber) {
                                                                activity.runOnUiThread(() -> {
                                                                    onRemotePeer.onVersionError();
                                                                });
                                                            } else {
                                                                activity.runOnUiThread(() -> {
                                                                    // The same peer can be added again if it announces
                                                                    // twice; entries are removed only through
                                                                    // onPeerRemoved.
                                                                    remotePeerNames.add(new Model(remotePeer, versionNufferArr[0]));
                                                                    numberComingBoolean.set(true);
                                                                    onRemotePeer.onRemotePeerListUpdate(remotePeerNames);
                                                                });
                                                            }

                                                        } catch (Exception e) {

                                                            // A malformed announcement is reported as a
                                                            // connection error and sets isRemovedRemotePeer,
                                                            // unless no activity is set.
                                                            Log.i(LOG, "Number Checking time exception");
                                                            if (activity == null) return;
                                                            activity.runOnUiThread(() -> {
                                                                try {
                                                                    connectionTimeError.connectionTimeError();
                                                                    isRemovedRemotePeer = true;
                                                                } catch (Exception ex) {
                                                                    Log.i("connectionTimeError interface error", ex.getMessage());
                                                                }

                                                            });
                                                        }

                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } catch (Throwable e) {
                        Log.i(LOG, e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one string on a new thread over a connection built for this call. When
     * readyForMediaSending is true and a SendingUtils is set, completion of the transfer starts
     * media streaming. Failures are logged only.
     */
    public synchronized void sendData(final ConnectionBuilder remotePeer, final String data, final boolean readyForMediaSending) {
        new Thread(() -> {
            try {
                Connection connection = remotePeer.build();
                Log.i(LOG, "Connection with " + remotePeer.getPeerId() + " " + connection.isConnected());
                // The completion listener fires after the whole buffer is sent, which orders the
                // media buffers after the bulk payload.
                connection.sendBuffer(getByteBuffer(data)).setCompleteListener(new Transfer.CompleteListener() {

                    @Override
                    public void onComplete(Transfer transfer) {
                        if (sendingUtils != null) {
                            if (readyForMediaSending) {
                                sendingUtils.readyForSendingMediaData();
                                Log.i(LOG, "Complete to sending hashmap");
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.i(LOG, "Sending data exception " + e.getMessage());
            }
        }).start();
    }

    /**
     * Used for all UI-thread callbacks and for finding views and the fragment manager.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setConnectionTimeError(ConnectionTimeError connectionTimeError) {
        this.connectionTimeError = connectionTimeError;
    }

    public void setOnDownloadComplete(onDownloadComplete onDownloadComplete) {
        this.onDownloadComplete = onDownloadComplete;
    }

    public void setOnProgress(onProgress onProgress) {
        this.onProgress = onProgress;
    }

    public void setOnRemotePeer(onRemotePeer onRemotePeer) {
        this.onRemotePeer = onRemotePeer;
    }

    /**
     * Replaced by openConnection with a listener that stops the service.
     */
    public void setOnWifiStateChange(P2PConnectionService.onWifiStateChange onWifiStateChange) {
        this.onWifiStateChange = onWifiStateChange;
    }

    /**
     * Set by the "1" handler; sendData calls it after a bulk-payload transfer completes.
     */
    public void setSendingUtils(SendingUtils sendingUtils) {
        this.sendingUtils = sendingUtils;
    }

    public void setUploadDownloadListener(UploadDownloadListener uploadDownloadListener) {
        this.uploadDownloadListener = uploadDownloadListener;
    }


    /**
     * Marks the fragment as detached at once, so later progress and completion callbacks are
     * skipped. It then stops discovery on a new thread and reports true to the progress listener
     * whether stopping succeeds or throws.
     */
    public void stop() {
        fragementAttached = false;
        new Thread(() -> {
            try {
                if (localPeer != null) {
                    localPeer.stop();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (onProgress != null) {
                                onProgress.onProgressServiceStop(true);
                            }
                        });
                    }
                    Log.i(LOG, "Stop P2P Service");
                }
            } catch (Exception e) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (onProgress != null) {
                            onProgress.onProgressServiceStop(true);
                        }
                    });
                }
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Callbacks for the peer list screen: list changes, confirmation of a peer's "2" signal, and a
     * newer remote protocol version.
     */
    public interface onRemotePeer {
        void onRemotePeerListUpdate(ArrayList<Model> modelRemotePeers);

        void onConfirmReceiveData(ConnectionBuilder peer, String number);

        void onVersionError();
    }

    /**
     * Receives false when a session starts and true once stop has run.
     */
    public interface onProgress {
        void onProgressServiceStop(boolean isServiceStop);
    }

    public interface onDownloadComplete {
        void onDownloadComplete();
    }

    /**
     * Hook that starts the media loop, called when the bulk payload transfer completes.
     */
    public interface SendingUtils {
        void readyForSendingMediaData();
    }

    /**
     * Receives the FLAG_CONNECTION_* codes.
     */
    public interface ConnectionStatus {
        void connectionStatus(int status);
    }

    /**
     * Called when the connected peer is removed or an announcement cannot be parsed.
     */
    public interface ConnectionTimeError {
        void connectionTimeError();
    }

    /**
     * The listener installed by openConnection ignores the flag and stops the service.
     */
    public interface onWifiStateChange {
        void onWifiStateChange(boolean isNetworkConnected);
    }

    /**
     * Stores the bulk payload: group conversations with their members first, then every text
     * message. The download counter rises once per text message. Conversations without a uid are
     * skipped, and a null message list ends the method after the conversations are stored.
     */
    public synchronized void storeConversationsAndZMText(final JsonModel value) {


        if (value.getConversations() != null) {
            for (ConversationP2P temp : value.getConversations()) {
                if (temp.getUid() == null) {
                    continue;
                }
                // Reuses the stored conversation for this group uid or creates one, then sets its
                // id to the uid.
                Conversation conversation = Engine.getInstance().getStorageService().createOrGetConversationForGroup(temp.getUid());
                conversation.setConversationJid(temp.getUid());

                // The status is first set to the group name and later replaced by the uid, so the
                // stored status is the uid.
                ZangiGroup zangiGroup = new ZangiGroup();
                zangiGroup.setFiledName(temp.getName());
                zangiGroup.setFiledStatus(temp.getName());
                zangiGroup.setFiledId(conversation.getGroupId());
                // Each decoded member number is added with the plain MEMBER role and linked to the
                // group by uid and id.
                List<String> memberNames = P2PUtils.getGroupMemberNumbersDecode(temp.getMembers());
                for (int i = 0; i < memberNames.size(); i++) {
                    ChatMember member = new ChatMember(memberNames.get(i), MemberRole.MEMBER);
                    member.setGroupUid(temp.getUid());
                    member.setGroupId(zangiGroup.getFiledId());
                    zangiGroup.addMember(member);
                }
                zangiGroup.setFiledUid(temp.getUid());
                zangiGroup.setFiledStatus(temp.getUid());
                conversation.setZangiGroup(zangiGroup);
                Engine.getInstance().getStorageService().updatetGroupTable(zangiGroup);
                Engine.getInstance().getStorageService().updateConversation(conversation);

            }
        }

        // A payload with conversations but no message list still stores the groups.
        if (value.getMessages() == null) {
            return;
        }
        List<ZangiMessageP2P> zangiMessageP2PS = value.getMessages();

        for (int i = 0; i < zangiMessageP2PS.size(); i++) {
            ZangiMessageP2P p2pMessage = zangiMessageP2PS.get(i);
            ZangiMessage messageXO = new ZangiMessage();
            messageXO.setFileSize(p2pMessage.getFileSize());
            // Unlike storeMessages, the part after the slash becomes the chat id: "123/abc" gives
            // from and to "123" and chat "abc".
            if (p2pMessage.getFrom().contains("/")) {
                messageXO.setFrom(p2pMessage.getFrom().split("/")[0]);
                messageXO.setTo(p2pMessage.getFrom().split("/")[0]);
                messageXO.setChat(p2pMessage.getFrom().split("/")[1]);
            } else {
                messageXO.setFrom(p2pMessage.getChat() == null ? p2pMessage.getFrom() : p2pMessage.getChat());
                messageXO.setTo(p2pMessage.getChat() == null ? p2pMessage.getFrom() : p2pMessage.getChat());
                messageXO.setChat(p2pMessage.getChat() == null ? p2pMessage.getFrom() : p2pMessage.getChat());
            }

            // The counter rises before each text is stored. With 5 texts, the UI is handed 1 to 5,
            // and media then continues from 6.
            tempProgress++;
            activity.runOnUiThread(() -> {

                try {
                    if (uploadDownloadListener != null && fragementAttached) {
                        uploadDownloadListener.onDownload(tempProgress);
                    }
                } catch (Exception e) {
                    Log.i(LOG, "Exception uploadDownloadListener" + e.getMessage());
                }
            });


            // The received flag 1 marks the message as incoming; any other value makes it
            // outgoing.
            messageXO.setIncoming(p2pMessage.getIsRecived() == 1 ? true : false);
            messageXO.setMsg(p2pMessage.getMsg());
            messageXO.setMsgId(p2pMessage.getMsgId());
            messageXO.setMsgType(p2pMessage.getMsgType());
            // The seen and delivery fields are numeric strings, and 1 means true or delivered.
            messageXO.setSeen(Integer.parseInt(p2pMessage.getSeen()) == 1 ? true : false);
            messageXO.setTime(p2pMessage.getTime());
            if (!messageXO.isIncoming()) {
                messageXO.setStatus(Integer.parseInt(p2pMessage.getDelivery()) == 1 ? MessageStatus.delivery : MessageStatus.serverRecived);
            }
            // Text messages get the same -1 placeholder info record as media, stored before the
            // message that refers to it.
            ZangiMessageInfo messageInfo = new ZangiMessageInfo();
            messageInfo.setHasSmile(-1);
            messageInfo.setHasLink(-1);
            messageInfo.setMsgId(messageXO.getMsgId());
            messageInfo.setlWidth(-1);
            messageInfo.setWidth(-1);
            ZangiEngine.getInstance().getStorageService().addMessageInfo(messageInfo);
            messageXO.setZangiMessageInfo(messageInfo);
            Log.i(LOG, "Storing zangi message " + p2pMessage.toString());
            ZangiEngine.getInstance().getStorageService().addMessage(messageXO);
        }
    }

}
