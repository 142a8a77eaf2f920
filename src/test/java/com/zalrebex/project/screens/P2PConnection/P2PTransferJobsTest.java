package com.zalrebex.project.screens.P2PConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.screens.settings.MoreJobsTest;
import com.zalrebex.project.screens.sms.ChatMediaJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import com.zalrebex.project.utils.P2PUtils;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import transport.core.ConnectionBuilder;
import transport.core.ConnectionFactory;
import transport.core.modules.wlan.WlanModule;

/**
 * Moving chats to another phone over Wi-Fi: the app's transfer screen, opened by the More tab's
 * "Data transfer" row, and a second instance of the app's transport (the other phone) find each other on
 * this machine; the person taps the other phone in the list, the other phone confirms ("1") and the app
 * sends its chats there.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PTransferJobsTest {
    static final String OTHER = "37491000013";

    /** Grants the Wi-Fi permissions and opens the More tab's transfer screen. */
    static Activity openTransferScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return MoreJobsTest.moreRow(ConversationJobsTest.home.get(), R.string.data_transfer_title);
    }

    /** As P2PConnectionService.sendData: one transfer on a new connection to the peer. */
    static void send(ConnectionBuilder peer, String data) {
        peer.build().sendBuffer(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void chatsGoToTheOtherPhoneOnceItConfirms() throws Exception {
        // the loopback's broadcast address: both phones are on this machine, which may have no multicast route;
        // on a port of this run's own, so that a run beside it on the machine is not found
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("wlan.group", "127.255.255.255:" + free.getLocalPort());
        }
        AppStart.backend();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        ConversationJobsTest.sendAndWait(ConversationJobsTest.open(ConversationJobsTest.PEER), ConversationJobsTest.PEER, "see you on the new phone");
        Activity screen = openTransferScreen();

        AtomicReference<ConnectionBuilder> app = new AtomicReference<>();
        List<String> received = new CopyOnWriteArrayList<>();
        ConnectionFactory otherPhone = new ConnectionFactory(Collections.singletonList(new WlanModule("wlanModule")), Executors.newSingleThreadExecutor());
        try {
            otherPhone.start(app::set, peer -> { }, (peer, connection) -> connection.setTransferListener((c, transfer) ->
                    transfer.setDataListener((t, data) -> received.add(StandardCharsets.UTF_8.decode(data).toString()))));
            // the app greets the phones it finds with "<number>/<version>"; the other phone answers in kind
            assertTrue("no greeting", ConversationJobsTest.waitFor(() -> app.get() != null && received.stream().anyMatch(s -> s.endsWith("/1"))));
            send(app.get(), OTHER + "/1");
            RecyclerView list = screen.findViewById(R.id.recyclerViewForSearch);
            assertTrue("other phone not listed", ConversationJobsTest.waitFor(() -> list.getChildCount() == 1
                    && OTHER.equals(((TextView) list.getChildAt(0).findViewById(R.id.textViewItem)).getText().toString())));

            ChatMediaJobsTest.fingerTap(screen.getWindow().getDecorView(), GroupChatJobsTest.findText(list, OTHER)); // the other phone's name
            assertTrue("no request", ConversationJobsTest.waitFor(() -> received.contains("2")));
            send(app.get(), "1"); // the other phone's person confirms
            assertTrue("chats not sent", ConversationJobsTest.waitFor(() -> received.stream().anyMatch(s -> s.startsWith("{")
                    && P2PUtils.reverseParserJsontoHashMap(s).getMessages().stream().anyMatch(m -> "see you on the new phone".equals(m.getMsg())))));
            String exporting = screen.getString(R.string.data_transfer_on_transfer_exporting_data);
            assertTrue("no export progress", ConversationJobsTest.waitFor(() -> screen.findViewById(R.id.exportImportDataTextView) != null
                    && exporting.equals(((TextView) screen.findViewById(R.id.exportImportDataTextView)).getText().toString())));
        } finally {
            otherPhone.stop();
            AppStart.close();
            ConversationJobsTest.home.pause().stop().destroy();
        }
    }

    @Test
    public void aPhoneThatGoesQuietWhileConnectingDoesNotKeepTheOthersOut() throws Exception {
        if (System.getProperty("wlan.group") == null) { // the transport reads it once a run
            try (DatagramSocket free = new DatagramSocket(0)) {
                System.setProperty("wlan.group", "127.255.255.255:" + free.getLocalPort());
            }
        }
        String group = System.getProperty("wlan.group");
        int port = Integer.parseInt(group.substring(group.lastIndexOf(':') + 1));
        AppStart.backend();
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        Activity screen = openTransferScreen();

        AtomicReference<ConnectionBuilder> app = new AtomicReference<>();
        List<String> received = new CopyOnWriteArrayList<>();
        ConnectionFactory otherPhone = new ConnectionFactory(Collections.singletonList(new WlanModule("wlanModule")), Executors.newSingleThreadExecutor());
        Socket quiet = new Socket();
        try (MulticastSocket discovery = new MulticastSocket(port)) {
            otherPhone.start(app::set, peer -> { }, (peer, connection) -> connection.setTransferListener((c, transfer) ->
                    transfer.setDataListener((t, data) -> received.add(StandardCharsets.UTF_8.decode(data).toString()))));
            assertTrue("no greeting", ConversationJobsTest.waitFor(() -> app.get() != null && received.stream().anyMatch(s -> s.endsWith("/1"))));
            // a third phone hears the app's "<id> <port>", reaches that port and drops off the Wi-Fi before it says who it is
            discovery.setSoTimeout(20_000);
            DatagramPacket heard = new DatagramPacket(new byte[128], 128);
            String[] announced;
            do {
                discovery.receive(heard);
                announced = new String(heard.getData(), 0, heard.getLength(), StandardCharsets.UTF_8).split(" ");
            } while (!announced[0].equals(app.get().getPeerId().toString()));
            quiet.connect(new InetSocketAddress(heard.getAddress(), Integer.parseInt(announced[1])));

            send(app.get(), OTHER + "/1");
            RecyclerView list = screen.findViewById(R.id.recyclerViewForSearch);
            assertTrue("other phone not listed", ConversationJobsTest.waitFor(() -> list.getChildCount() == 1
                    && OTHER.equals(((TextView) list.getChildAt(0).findViewById(R.id.textViewItem)).getText().toString())));

            // a phone heard twice is listed once
            List<Model> peers = new ArrayList<>();
            for (String number : new String[]{"37491000011", "37491000012", OTHER, "37491000011"}) {
                peers.add(new Model(app.get(), number));
            }
            AdapterForDataTransfer.getInstance().setRemotePeer(peers);
            assertEquals(3, peers.size());
        } finally {
            otherPhone.stop();
            AppStart.close();
            ConversationJobsTest.home.pause().stop().destroy();
            quiet.close();
        }
    }
}
