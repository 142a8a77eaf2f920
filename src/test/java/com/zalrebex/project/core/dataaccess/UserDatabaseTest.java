package com.zalrebex.project.core.dataaccess;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.core.dataaccess.dao.ConversationDAO;
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.IStorageService;
import java.io.File;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in user's own database, with a message and its conversation stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void closeDatabase() {
        Engine.getInstance().getStorageService().stop();
    }

    @Test
    public void signedInUserDatabaseKeepsMessagesAndConversations() {
        Context context = RuntimeEnvironment.getApplication();
        // the user id as LoginManager.afterLogin records it
        Engine.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "37411000001", true);
        // the app's singletons outlive Robolectric's per-test application: close an earlier test user's database
        Engine.getInstance().getStorageService().stop();

        SQLiteDatabase db = GetDBHelper.getWritableDb(context);
        assertEquals("37411000001.db", new File(db.getPath()).getName());
        assertEquals(75, db.getVersion());

        IStorageService storage = Engine.getInstance().getStorageService();
        Conversation conversation = storage.addMessage(message("msgId1", "37411000002", "hello"));
        assertEquals(conversation.getConversationFildId(), storage.addMessage(message("msgId2", "37411000002", "again")).getConversationFildId());
        storage.addMessage(message("msgId3", "37411000003", "other chat"));

        ZangiMessage stored = storage.getMessageById("msgId1");
        assertEquals("hello", stored.getMsg());
        assertEquals("37411000002", stored.getChat());
        assertEquals(conversation.getConversationFildId(), stored.getConvId());

        ConversationDAO conversations = new ConversationDAO(context);
        Conversation read = conversations.getConversationByChat("37411000002");
        assertEquals(conversation.getConversationFildId(), read.getConversationFildId());
        assertEquals(Long.valueOf(storage.getMessageById("msgId2").getId()), read.getLastMessageId());
        // pinned conversations come first
        conversations.updateConversationPinned(read, true);
        assertEquals("37411000002", conversations.getConversations().get(0).getConversationJid());
        assertEquals(2, conversations.getConversations().size());
    }

    private static ZangiMessage message(String id, String chat, String text) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(chat);
        message.setTo(chat);
        message.setFrom("37411000001");
        message.setMsg(text);
        message.setTime(1000L);
        return message;
    }
}
