package com.zalrebex.project.screens.P2PConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import transport.core.ConnectionFactory;
import transport.core.modules.wlan.WlanModule;

/**
 * Moving chats to another phone (job 79): two instances of the transport as P2PConnectionService
 * sets it up find each other on this machine; the one that discovers the other sends its
 * "number/1" greeting (sendData) and the other receives it through its incoming connection.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PTransferJobsTest {

    @Test
    public void twoPeersFindEachOtherAndExchangeData() throws Exception {
        System.setProperty("wlan.group", "239.255.42.99"); // the discovery group (WlanModule's setting)
        ConnectionFactory sender = new ConnectionFactory(Collections.singletonList(new WlanModule("wlanModule")), Executors.newSingleThreadExecutor());
        ConnectionFactory receiver = new ConnectionFactory(Collections.singletonList(new WlanModule("wlanModule")), Executors.newSingleThreadExecutor());
        CompletableFuture<String> received = new CompletableFuture<>();
        CountDownLatch sent = new CountDownLatch(1);
        try {
            receiver.start(peer -> { }, peer -> { }, (peer, connection) -> connection.setTransferListener((c, transfer) ->
                    transfer.setDataListener((t, data) -> received.complete(StandardCharsets.UTF_8.decode(data).toString()))));
            sender.start(peer -> {
                if (peer.getPeerId().equals(receiver.getLocalId())) {
                    // as P2PConnectionService.sendData
                    peer.build().sendBuffer(ByteBuffer.wrap("37491000001/1".getBytes(StandardCharsets.UTF_8)))
                            .setCompleteListener(transfer -> sent.countDown());
                }
            }, peer -> { }, (peer, connection) -> { });

            assertEquals("37491000001/1", received.get(20, TimeUnit.SECONDS));
            assertTrue(sent.await(10, TimeUnit.SECONDS));
        } finally {
            sender.stop();
            receiver.stop();
        }
    }
}
