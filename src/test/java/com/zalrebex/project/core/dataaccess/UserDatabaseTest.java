/*
 * Tests for the signed-in user's SQLite database, read and written through Engine's storage
 * service and the DAOs. Each test stores a user id under the display-name configuration key, then
 * stops the storage service so the next access opens the database file named after that id. One
 * test stores messages and reads back messages, conversations, pin order and group members.
 * Another writes a version-10 database by hand and checks that opening it upgrades it to version
 * 75 with its rows readable. The last links one number to two contacts and checks that each
 * contact lists it.
 */
package com.zalrebex.project.core.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao;
import com.zalrebex.project.core.dataaccess.dao.ConversationDAO;
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper;
import com.zalrebex.project.core.dataaccess.dao.GroupMembersDao;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.IStorageService;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in user's own database, with a message and its conversation stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    /**
     * Runs after every test, even a failed one, so each test's database is closed before the next
     * test opens its own.
     */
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

        // Opening through the helper after the stop creates or reopens the database for the id
        // just stored.
        SQLiteDatabase db = GetDBHelper.getWritableDb(context);
        // The file name is the stored user id followed by ".db".
        assertEquals("37411000001.db", new File(db.getPath()).getName());
        assertEquals(75, db.getVersion());

        IStorageService storage = Engine.getInstance().getStorageService();
        // addMessage returns the conversation the message was filed under, created here because no
        // message with this chat exists yet.
        Conversation conversation = storage.addMessage(message("msgId1", "37411000002", "hello"));
        // A second message to the same chat must land in the same conversation, so both calls
        // return the same conversation id.
        assertEquals(conversation.getConversationFildId(), storage.addMessage(message("msgId2", "37411000002", "again")).getConversationFildId());
        // A different chat makes a second conversation, which is why the list below holds 2
        // entries.
        storage.addMessage(message("msgId3", "37411000003", "other chat"));

        ZangiMessage stored = storage.getMessageById("msgId1");
        assertEquals("hello", stored.getMsg());
        assertEquals("37411000002", stored.getChat());
        // The stored message keeps the id of the conversation it was filed under.
        assertEquals(conversation.getConversationFildId(), stored.getConvId());

        ConversationDAO conversations = new ConversationDAO(context);
        Conversation read = conversations.getConversationByChat("37411000002");
        assertEquals(conversation.getConversationFildId(), read.getConversationFildId());
        // The last message is msgId2, the later of the two added to this chat.
        assertEquals(Long.valueOf(storage.getMessageById("msgId2").getId()), read.getLastMessageId());
        // pinned conversations come first
        conversations.updateConversationPinned(read, true);
        // Every helper message has time 1000, so the time does not separate the two conversations;
        // pinning puts this chat first.
        assertEquals("37411000002", conversations.getConversations().get(0).getConversationJid());
        // One conversation per distinct chat: "37411000002" and "37411000003".
        assertEquals(2, conversations.getConversations().size());

        // a group's own member row is found again by the group's uid
        GroupMembersDao members = new GroupMembersDao(context);
        members.createAndGet("group-uid-1");
        members.createAndGet("group-uid-1");
        // Two calls with the same uid leave one member row: the second finds the row the first
        // created.
        assertEquals(1, members.getAllGroupMembers().size());
    }

    @Test
    public void databaseOfAnOldVersionOpensWithItsChatHistory() {
        // Writes a version-10 database by hand and expects that opening it through GetDBHelper
        // upgrades it to version 75.
        Context context = RuntimeEnvironment.getApplication();
        // the user id as LoginManager.afterLogin records it (the upgrade reads the user's own profile)
        Engine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37411000001", true);
        // The display-name value names the database file, so the hand-made file below must use the
        // same id.
        Engine.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "37411000001", true);
        // Closes any database left open, so the helper opens the hand-made file.
        Engine.getInstance().getStorageService().stop();
        // the user's database as a version 10 app left it: messages still in the old conversations table
        File file = context.getDatabasePath("37411000001.db");
        // The databases directory may not exist yet in a fresh test application, and
        // openOrCreateDatabase needs its parent directory.
        file.getParentFile().mkdirs();
        // Opened with plain SQLiteDatabase, not the helper, so no schema of the current version is
        // created.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, date INT, chatWith TEXT,"
                + " msgFrom TEXT, msgTo TEXT, message TEXT, extra TEXT, info TEXT, type INT, file_size INT, isUnread INT, status INT,"
                + " isIncoming INT, isGroup INT, isDelivered INT, seenDelivered INT, UNIQUE (msgId))");
        old.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT)");
        old.execSQL("CREATE TABLE numbers (number_field_id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, e164number TEXT, label TEXT, is_zangi INT)");
        old.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        // An incoming text message (isIncoming 1) from the peer, with no info value.
        old.execSQL("INSERT INTO conversations (msgId, date, chatWith, msgFrom, msgTo, message, extra, type, status, isIncoming, isGroup)"
                + " VALUES ('oldText', 1000, '37411000002', '37411000002', '37411000001', 'hello', '', 0, 1, 1, 0)");
        // An outgoing row of type 5 whose info column holds 'yes'.
        old.execSQL("INSERT INTO conversations (msgId, date, chatWith, msgFrom, msgTo, message, extra, info, type, status, isIncoming, isGroup)"
                + " VALUES ('oldSticker', 2000, '37411000002', '37411000001', '37411000002', '', '', 'yes', 5, 1, 0, 0)");
        // Stamping version 10 makes the helper see an old database and run its upgrade steps on
        // the next open.
        old.setVersion(10);
        // Closed so the helper's open is the one that upgrades the file.
        old.close();

        // This open is what upgrades the file from version 10 to version 75.
        assertEquals(75, GetDBHelper.getWritableDb(context).getVersion());
        IStorageService storage = Engine.getInstance().getStorageService();
        ZangiMessage text = storage.getMessageById("oldText");
        assertEquals("hello", text.getMsg());
        assertEquals("37411000002", text.getChat());
        // The upgraded text message reads as seen.
        assertTrue(text.isSeen());
        // After the upgrade, the type-5 row's info reads "1000_1000" in place of the stored 'yes'.
        assertEquals("1000_1000", storage.getMessageById("oldSticker").getMsgInfo());
    }

    @Test
    public void aNumberSharedByTwoContactsIsListedForEach() {
        // Same setup as the other tests: the database for this user id, opened fresh after the
        // stop.
        Engine.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "37411000001", true);
        Engine.getInstance().getStorageService().stop();
        IStorageService storage = Engine.getInstance().getStorageService();
        // Two contacts with identifiers "11" and "12", each stored before the number that refers
        // to both.
        Contact ann = new Contact(), bob = new Contact();
        ann.setIdentifire("11");
        bob.setIdentifire("12");
        storage.addOrUpdateContact(ann);
        storage.addOrUpdateContact(bob);
        ContactNumber shared = new ContactNumber();
        shared.setFullNumber("37411000005");
        // One number linked to both contacts and stored once.
        shared.setContacts(new LinkedList<>(Arrays.asList(ann, bob)));
        storage.addOrUpdateContactNumber(shared);

        for (Contact contact : new Contact[] {ann, bob}) {
            List<ContactNumber> numbers = ContactNumberDao.INSTANCE.getContactNumbers(contact, false);
            // Each contact must get exactly one number, not zero and not one row per link; the
            // identifier labels which contact failed.
            assertEquals(contact.getIdentifire(), 1, numbers.size());
            assertEquals("37411000005", numbers.get(0).getFullNumber());
        }
    }

    /**
     * Builds a message from the signed-in user "37411000001" to the given chat, with the same
     * fixed time 1000 for every message.
     */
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
