package com.zalrebex.project.screens.sms;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.lastMessage;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.bottomPanel.ChatGalleryView;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Share a location and a contact card from the "+" panel of the chat a signed-in user opens on Home. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachJobsTest {

    @Before
    public void signIn() throws Exception {
        AppStart.backend();
        // the person has let the app see the phone's photos: the "+" panel shows its items, not that request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
    }

    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    /** A finger put down and lifted on the middle of frame, in host's coordinates (for what host draws itself). */
    public static void touch(View host, Rect frame) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the screen's frames are drawn
        assertTrue("not shown: " + frame, frame.width() > 0 && frame.height() > 0);
        long t = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.exactCenterX(), frame.exactCenterY(), 0));
        host.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, frame.exactCenterX(), frame.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the chat's "+" and, in the panel that opens, the item with this label, as a finger does. */
    static void attach(ConversationView chat, int label) throws Exception {
        ChatGalleryView panel = ChatMediaJobsTest.openPlusPanel(chat);
        ChatMediaJobsTest.tapPanelButton(panel, panel.getContext().getString(label));
    }

    /** What reached PEER's device from the signed-in user about msgId (the packet's msg), or null. */
    public static Map<?, ?> peerGot(backend.Backend b, String msgId) {
        return peerGot(b, PEER, msgId);
    }

    /** What reached peer's device from the signed-in user about msgId (the packet's msg), or null. */
    public static Map<?, ?> peerGot(backend.Backend b, String peer, String msgId) {
        for (Map<String, Object> p : b.received(peer)) {
            Map<?, ?> m = (Map<?, ?>) p.get("msg");
            if (m != null && msgId.equals(m.get("msgId"))) return m;
        }
        return null;
    }

    @Test
    public void sendLocationSharesTheDevicesLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true); // the person has location on
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConversationView chat = ConversationJobsTest.open(PEER);

        attach(chat, R.string.locaion);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MapLocationPicker.class.getName(), next.getComponent().getClassName());
        ActivityController<MapLocationPicker> picker = Robolectric.buildActivity(MapLocationPicker.class, next).setup();
        // the host's location service (as the screen reaches it) gets a fix; there is no map on this host
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.1811);
        here.setLongitude(44.5136);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        here.setAccuracy(5);
        shadowOf((LocationManager) picker.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        View send = GroupChatJobsTest.findText(picker.get().getWindow().getDecorView(), picker.get().getString(R.string.send_location_message));
        assertTrue(send.getWidth() > 0 && send.isEnabled());
        send.performClick();
        assertTrue("not sent", waitFor(() -> lastMessage(PEER) != null && lastMessage(PEER).getMessageType() == MessageType.location));
        ZangiMessage sent = lastMessage(PEER);
        assertTrue(sent.getMsgInfo(), sent.getMsgInfo().contains("40.1811*44.5136"));
        backend.Backend b = AppStart.backend();
        assertTrue("not at the peer", waitFor(() -> peerGot(b, sent.getMsgId()) != null));
        assertTrue(String.valueOf(peerGot(b, sent.getMsgId())).contains("40.1811*44.5136"));
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
    }

    @Test
    public void contactPickedFromThePlusPanelIsSentAsACard() throws Exception {
        Contact ann = new Contact(); // a contact as the contacts sync stores and lists it
        ann.setIdentifire("card-1");
        ann.setFirstName("Annabel");
        ContactNumber number = new ContactNumber();
        number.setNumber("+37491000003");
        number.setFullNumber("37491000003");
        ann.addContactNumberObject(number);
        Engine.getInstance().getStorageService().addOrUpdateContact(ann);
        ContactList.INSTANCE.addOrUpdateContact(ann);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ConversationView chat = ConversationJobsTest.open(PEER);

        attach(chat, R.string.contact_message);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseFragmentActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BaseFragmentActivity> contacts = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup();
        View screen = contacts.get().getWindow().getDecorView();
        assertTrue("contact not listed", waitFor(() -> GroupChatJobsTest.findText(screen, "Annabel") != null));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // rows ignore taps within a second of the last
        GroupChatJobsTest.tap(screen, "Annabel");

        // the card's screen: the contact's name and its numbers, all checked; its send button
        assertTrue("card screen not shown", waitFor(() -> contacts.get().findViewById(R.id.send_contact_floating_btn) != null
                && contacts.get().findViewById(R.id.send_contact_floating_btn).getWidth() > 0));
        contacts.get().findViewById(R.id.send_contact_floating_btn).performClick();
        assertTrue("not sent", waitFor(() -> lastMessage(PEER) != null && lastMessage(PEER).getMessageType() == MessageType.contact));
        ZangiMessage sent = lastMessage(PEER);
        assertEquals("Annabel", sent.getMsg().trim());
        backend.Backend b = AppStart.backend();
        assertTrue("not at the peer", waitFor(() -> peerGot(b, sent.getMsgId()) != null));
        assertTrue(String.valueOf(peerGot(b, sent.getMsgId())).contains("37491000003"));
        assertTrue("still on the card screen", contacts.get().isFinishing());
        contacts.pause().stop().destroy();
    }
}
