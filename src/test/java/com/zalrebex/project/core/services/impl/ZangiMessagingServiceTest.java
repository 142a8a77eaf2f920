/*
 * Tests that a signed-in user's message gets the server's receipt. The test first checks that the
 * native core returns the backend's base URL. It then records a login through
 * LoginManager.afterLogin and starts the engine. After sending with sendMessagePacket, it waits
 * until the stored copy of the message reaches status serverRecived. The sign-out after each test
 * comes from ConversationJobsTest.
 */
package com.zalrebex.project.core.services.impl;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.startEngine;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApp;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.model.registr.RegistrationInfo;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.managers.LoginManager;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A signed-in user sends a message as ConversationView does, and the server's receipt reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class ZangiMessagingServiceTest {

    /**
     * Runs once before any test, so the URL check below has a backend address.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    /**
     * Runs after every test, even a failed one, so the signed-in user and engine do not carry over
     * to the next test.
     */
    @After
    public void signOut() {
        new ConversationJobsTest().signOut();
    }

    @Test
    public void sentMessageGetsTheServerReceipt() throws Exception {
        // MainApp from the manifest loaded the native core: it answers with the backend's address
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        // The base link must be the backend's URL followed by "/api/", or the messages would go
        // elsewhere.
        assertEquals(AppStart.backend().url() + "/api/", ProjectWrapper.getUrlByType(UrlConfigType.BASE_LINK.ordinal()));

        RegistrationInfo info = new RegistrationInfo();
        info.setUserId("37491000001");
        // Records the login for user "37491000001", whose number "91000001" is given with country
        // code "374", as the app does after registration.
        LoginManager.INSTANCE.afterLogin(info, "91000001", "374", "Armenia", "AM", true, "token-1", null);
        startEngine();

        // The returned message carries the id used below to find its stored copy.
        ZangiMessage sent = Engine.getInstance().getMessagingService()
                .sendMessagePacket("37491000002", "hello", "", false, null, null, null, false);
        // Polls the stored message until the server's receipt changes its status to serverRecived;
        // the receipt arrives asynchronously after the send.
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.serverRecived));
    }
}
