/*
 * Robolectric tests that drive the group chat screens end to end against the test backend from
 * AppStart.backend(). Group creation, renaming, pictures, preview settings, member changes,
 * leaving and admin rights are each exercised through the real activities and fragments. A screen
 * launched by a tap is found afterwards with started(), which drains the intents the shadow
 * application recorded, and is then built with Robolectric. The instance field members holds the
 * current GroupMembersActivity controller; helpers replace it, some tear it down themselves and
 * null it, and the @After method destroys whatever is left before signing out. What other devices
 * saw is checked through received, got and joined on the packets the backend recorded for each
 * number. The static view helpers find, findText, tap and clickableImage search view trees
 * depth-first and are shared with other test classes.
 */
package com.zalrebex.project.screens.sms.groupchat;

import static com.zalrebex.project.screens.sms.ConversationJobsTest.PEER;
import static com.zalrebex.project.screens.sms.ConversationJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.project.screens.contacts.ContactsJobsTest;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.AdminState;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.utils.SimpleTextView;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.GroupMembersActivity;
import com.zalrebex.project.screens.groupcall.GroupMembersPickerJobsTest;
import com.zalrebex.project.screens.sms.ConversationJobsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseView;
import java.util.Map;
import android.view.ViewGroup;
import android.widget.EditText;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.managers.NotificationManager;
import org.robolectric.shadows.ShadowLooper;
import android.widget.TextView;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Group chat jobs (29-35), from the group screens a signed-in user opens. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest {

    /**
     * These are two extra member numbers; FOURTH only joins in the add-members test.
     */
    static final String OTHER = "37491000013", FOURTH = "37491000014";

    /**
     * This is the controller of the latest member, group-info or settings activity, and it is null
     * after a helper has torn it down.
     */
    ActivityController<GroupMembersActivity> members;

    @BeforeClass
    public static void backend() throws Exception {
        AppStart.backend();
    }

    @After
    public void signOut() {
        // The null check is needed because createTeam and teamFromTheChatsButton destroy the
        // activity themselves and set this field to null.
        if (members != null) members.pause().stop().destroy();
        new ConversationJobsTest().signOut();
    }

    @Test
    public void createGroupWithPickedContactsAndAName() throws Exception {
        GroupChatContactsInfoScreen screen = newGroupFromTheChatsButton();

        // a blank name is refused: nothing is created
        screen.confirmClickListener.onMenuItemClick(null);
        assertTrue(Engine.getInstance().getStorageService().getConversations().stream().noneMatch(Conversation::isGroup));

        ((EditText) screen.getView().findViewById(R.id.group_name_edit)).setText("Team");
        screen.confirmClickListener.onMenuItemClick(null);
        assertTrue("group not stored", waitFor(() -> Engine.getInstance().getStorageService().getConversations().stream()
                .anyMatch(c -> c.isGroup() && "Team".equals(c.getZangiGroup().getFiledName()))));
        // The code takes the first group in storage, which assumes the group just created is the
        // only one present.
        Conversation group = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();
        assertNotNull(group.getZangiGroup().getFiledUid());
        assertTrue(group.getZangiGroup().getAllMembers().stream().anyMatch(m -> PEER.equals(m.getMemberJid())));
        assertTrue(group.getZangiGroup().getAllMembers().stream().anyMatch(m -> OTHER.equals(m.getMemberJid())));
    }

    @Test
    public void theNewGroupScreenTurnedSidewaysKeepsTheTypedName() throws Exception {
        GroupChatContactsInfoScreen screen = newGroupFromTheChatsButton();
        ((EditText) screen.getView().findViewById(R.id.group_name_edit)).setText("Team");
        // recreate() destroys the activity and rebuilds it from its saved instance state, which is
        // why the fragment has to be looked up again.
        members.recreate(); // turned sideways: the screen is built anew from its saved state
        Fragment shown = members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        assertEquals("Team", ((EditText) shown.getView().findViewById(R.id.group_name_edit)).getText().toString());
    }

    /**
     * Home's Chats button offers what it carries through (no channel: nothing makes one); "create group", Petra's
     * and Otto's rows and the tick open the new group's screen, which it returns.
     */
    GroupChatContactsInfoScreen newGroupFromTheChatsButton() throws Exception {
        // The picker's contacts are given as number and name pairs, and the returned view is the
        // Chats button's picker.
        View picker = GroupMembersPickerJobsTest.pickerOfTheChatsButton(PEER, "Petra", OTHER, "Otto");
        assertEquals(null, findText(picker, "Chanel"));
        GroupMembersPickerJobsTest.pick(picker, R.string.create_group, "Petra", "Otto");
        // started() consumes the intent that the picker's tick launched, so the activity is built
        // just as it was asked for.
        members = Robolectric.buildActivity(GroupMembersActivity.class, started(GroupMembersActivity.class)).setup();
        return (GroupChatContactsInfoScreen) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /** A new group as a person makes it: the group "Team" with Petra and Otto, whose chat then shows in Home's chat screen; returns the group. */
    Conversation teamFromTheChatsButton() throws Exception {
        GroupChatContactsInfoScreen screen = newGroupFromTheChatsButton();
        ((EditText) screen.getView().findViewById(R.id.group_name_edit)).setText("Team");
        screen.confirmClickListener.onMenuItemClick(null);
        // the group's chat takes the place of Home's new-chat screen
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getCurrentConversation() != null
                && ConversationManager.INSTANCE.getCurrentConversation().isGroup()));
        members.pause().stop().destroy();
        members = null;
        Conversation group = ConversationManager.INSTANCE.getCurrentConversation();
        // The created-group row only comes with the server's answer, so returning earlier could
        // race with the test's own messages.
        assertTrue("group not created", waitFor(() -> Engine.getInstance().getStorageService().hasCreatedGroupMessage(group.getConversationJid())));
        return group; // its "group created" row comes with the server's answer
    }

    @Test
    public void mentionAMemberInTheChatThatOpensOnTheNewGroup() throws Exception {
        String uid = teamFromTheChatsButton().getConversationJid();
        ConversationView chat = ConversationManager.INSTANCE.getConversationScreenRef().get();
        EditText input = chat.getBottomSheet().getMessageInput();
        // The draft is restored only once the screen has appeared, so typing earlier could be
        // overwritten by that restore.
        assertTrue("chat not appeared", waitFor(() -> appeared(chat))); // its draft restored into the input, as a person then types
        input.append("@"); // typed: the cursor after it
        // A one-element array lets the lambda store the chooser it found, since captured locals
        // must be effectively final.
        GroupMemberTagChooseView[] chooser = new GroupMemberTagChooseView[1];
        assertTrue("no member chooser", waitFor(() -> (chooser[0] = find(chat.getView(), GroupMemberTagChooseView.class)) != null
                && chooser[0].isShown() && findText(chooser[0], "Otto") != null));
        assertTrue(findText(chooser[0], "Petra").getWidth() > 0);
        assertEquals(null, findText(chooser[0], shown(ConversationJobsTest.ME))); // not oneself
        tap(chooser[0], "Petra");
        // Picking a member replaces the typed "@" with "@", the member's display name and a
        // trailing space.
        assertEquals("@Petra ", input.getText().toString());
        input.append("look");
        chat.sendTextMessage();
        assertTrue("not sent", waitFor(() -> ConversationJobsTest.lastMessage(uid) != null && "@Petra look".equals(ConversationJobsTest.lastMessage(uid).getMsg())));
        // The member tag is checked by looking for PEER's number anywhere in the message's msgInfo
        // string.
        assertTrue("not tagged", String.valueOf(ConversationJobsTest.lastMessage(uid).getMsgInfo()).contains(PEER));
    }

    /** True once the chat screen has appeared (600 ms after it resumed): it then restores the draft into its input. */
    public static boolean appeared(ConversationView chat) {
        try {
            // The flag is a private field read by reflection; if it is renamed, the
            // ReflectiveOperationException becomes an AssertionError and fails the test loudly.
            java.lang.reflect.Field appeared = ConversationView.class.getDeclaredField("isViewAppeard");
            appeared.setAccessible(true);
            return appeared.getBoolean(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the group "Team" with PEER as a new group is made; returns its stored conversation. */
    Conversation createTeam() throws Exception {
        return createTeam(PEER);
    }

    /** Creates the group "Team" with these members as a new group is made; returns its stored conversation. */
    Conversation createTeam(String... numbers) throws Exception {
        // This signs in and stores the new Home controller in ConversationJobsTest.home, which
        // openGroupInfo later opens chats from.
        ConversationJobsTest.home = ConversationJobsTest.signInAndOpenHome();
        List<ContactNumber> picked = new ArrayList<>();
        // Each number becomes a ContactNumber with only its full number set, which is all the
        // member screen receives here.
        for (String number : numbers) {
            picked.add(new ContactNumber());
            picked.get(picked.size() - 1).setFullNumber(number);
        }
        // The members are handed over through the ConversationManager singleton before the screen
        // opens, skipping the contact picker.
        ConversationManager.INSTANCE.setGroupChatMembersForTransfer(picked);
        GroupChatContactsInfoScreen screen = openMembers(new Intent().putExtra("ABC", "FROM_HOME_ACTIVITY"));
        ((EditText) screen.getView().findViewById(R.id.group_name_edit)).setText("Team");
        screen.confirmClickListener.onMenuItemClick(null);
        assertTrue("group not stored", waitFor(() -> Engine.getInstance().getStorageService().getConversations().stream().anyMatch(Conversation::isGroup)));
        members.pause().stop().destroy();
        members = null;
        Conversation group = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get();
        // This waits for the server-confirmed "group created" message, so any message the test
        // sends afterwards sorts after it.
        assertTrue("group not created", waitFor(() -> Engine.getInstance().getStorageService().hasCreatedGroupMessage(group.getConversationJid())));
        return group; // its "group created" row comes with the server's answer: before the test's own messages
    }

    GroupChatContactsInfoScreen openMembers(Intent extras) {
        // putExtras copies every extra of the given intent onto an explicit intent for
        // GroupMembersActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class).putExtras(extras);
        members = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup();
        return (GroupChatContactsInfoScreen) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    @Test
    public void groupInfoShowsNameAndMembers() throws Exception {
        GroupInfoFragmentView info = openGroupInfo(createTeam());
        assertNotNull(findText(info.getView(), "Team"));
        // The creator is listed under their display name followed by the creator label in
        // parentheses.
        assertNotNull(findText(info.getView(), shown(ConversationJobsTest.ME) + " (" + info.getString(R.string.room_members_creator) + ")"));
        assertNotNull(findText(info.getView(), shown(PEER)));
    }

    @Test
    public void previewSetOnThenBackToTheDefault() throws Exception {
        Conversation group = createTeam();
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.preview));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), info.getString(R.string.on));
        // The preview setting is stored per group under "NOTIFICATION" plus the group jid, so a
        // jid "g1" gives the key "NOTIFICATIONg1".
        String key = "NOTIFICATION" + group.getConversationJid();
        assertTrue("not set on", waitFor(() -> Boolean.TRUE.equals(new NotificationManager().getNotificationStatus(key))));

        members.pause().stop().destroy(); // back to the chat, then its info again: the row shows "On"
        GroupInfoFragmentView again = openGroupInfo(group);
        assertTrue("on not shown", waitFor(() -> findText(again.getView(), again.getString(R.string.on)) != null));
        tap(again.getView(), again.getString(R.string.preview));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), again.getString(R.string.show_preview_default_on));
        // Choosing the default removes the stored value, so the status lookup returns null rather
        // than FALSE.
        assertTrue("still on", waitFor(() -> new NotificationManager().getNotificationStatus(key) == null));
        assertNotNull(findText(again.getView(), again.getString(R.string.show_preview_default_on)));
    }

    @Test
    public void renameTheGroup() throws Exception {
        Conversation group = createTeam(PEER, OTHER);
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.set_group_name_text));
        // The tap on the name row started GroupAddMemberActivity, whose recorded intent is taken
        // here to build it.
        ActivityController<GroupAddMemberActivity> edit = Robolectric.buildActivity(GroupAddMemberActivity.class, started(GroupAddMemberActivity.class)).setup();
        View screen = edit.get().getWindow().getDecorView();
        find(screen, EditText.class).setText("Crew");
        find(screen, Toolbar.class).getMenu().performIdentifierAction(0, 0); // confirm
        // The edit screen finishes on confirm; the rename itself reaches storage asynchronously,
        // hence the wait that follows.
        assertTrue(edit.get().isFinishing());
        assertTrue("not renamed", waitFor(() -> "Crew".equals(Engine.getInstance().getStorageService()
                .getConversationItemByChat(group.getConversationJid()).getZangiGroup().getFiledName())));
        edit.pause().stop().destroy();
        // Pausing and resuming the info activity makes it refresh, as coming back to it does.
        members.pause().resume(); // back on group info, which shows the new name
        assertNotNull(findText(info.getView(), "Crew"));
        assertEquals(null, findText(info.getView(), "Team"));
        for (String member : new String[] {PEER, OTHER}) // the members are told through the server
            assertTrue(member + " not told", waitFor(() -> got(member, 301, group.getConversationJid()) != null
                    && "Crew".equals(got(member, 301, group.getConversationJid()).get("msgInfo"))));
    }

    @Test
    public void giveTheGroupAPictureFromTheGallery() throws Exception {
        Conversation group = teamFromTheChatsButton();
        String uid = group.getConversationJid();
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.set_group_name_text));
        ActivityController<GroupAddMemberActivity> edit = Robolectric.buildActivity(GroupAddMemberActivity.class, started(GroupAddMemberActivity.class)).setup();
        View screen = edit.get().getWindow().getDecorView();
        // the phone's gallery holds a photo, its reading allowed
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "IMG_0002.jpg");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(20, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Photos answers media store queries for this photo, and the permission grant lets the
        // gallery read it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Photos(photo));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the group's picture, then "Choose photo"
        ImageView shown = clickableImage(edit.get().getSupportFragmentManager().findFragmentById(R.id.axmax).getView());
        assertTrue(shown.getWidth() > 0);
        // The drawable is kept so that a change can later be detected by reference.
        Drawable placeholder = shown.getDrawable();
        shown.performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        String label = edit.get().getString(R.string.choose_photo);
        // The option is chosen by matching its label, not its position; every list entry equal to
        // the label gets clicked.
        for (int i = 0; i < choose.getListView().getCount(); i++)
            if (label.equals(String.valueOf(choose.getListView().getItemAtPosition(i)))) choose.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();

        // the gallery: its album, then the photo in it
        Intent opened = started(ZangiFileGalleryActivity.class);
        ActivityController<ZangiFileGalleryActivity> gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, opened).setup();
        View albums = gallery.get().getWindow().getDecorView();
        assertTrue("no album", waitFor(() -> findText(albums, "Camera") != null && findText(albums, "Camera").isShown()));
        GridView grid = find(albums, GridView.class);
        View album = findText(albums, "Camera");
        while (album.getParent() != grid) album = (View) album.getParent();
        grid.performItemClick(album, grid.getPositionForView(album), 0);
        ShadowLooper.idleMainLooper();
        RecyclerView thumbnails = find(gallery.get().getWindow().getDecorView(), RecyclerView.class);
        // The thumbnails load asynchronously, so the test waits until adapter position 0 has a
        // view holder.
        assertTrue("no photo", waitFor(() -> thumbnails.findViewHolderForAdapterPosition(0) != null));
        View thumbnail = thumbnails.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(thumbnail.getWidth() > 0);
        thumbnail.performClick();
        assertTrue(gallery.get().isFinishing());
        // The gallery's result code and intent are fed to the edit screen by hand through
        // receiveResult, as if its onActivityResult had been called.
        shadowOf(edit.get()).receiveResult(opened, shadowOf(gallery.get()).getResultCode(), shadowOf(gallery.get()).getResultIntent());

        // cropped, it shows in place of the placeholder; the tick saves it and sends it
        assertTrue("not taken", waitFor(() -> shown.getDrawable() != placeholder));
        find(screen, Toolbar.class).getMenu().performIdentifierAction(0, 0); // confirm
        // The saved picture lives at GROUP_CHAT_DIR, then the group uid, then avatar.png, and it
        // is written when the tick is tapped.
        assertTrue(new File(PathManager.GROUP_CHAT_DIR + uid + "/avatar.png").exists());
        for (String member : new String[] {PEER, OTHER}) // the members are told through the server
            assertTrue(member + " not told", waitFor(() -> got(member, 301, uid) != null
                    && "CHANGE_AVATAR".equals(got(member, 301, uid).get("msgType"))));
    }

    @Test
    public void takeTheGroupsPictureAwayAgain() throws Exception {
        // The whole picture test runs first, so members still holds the group info activity that
        // it opened.
        giveTheGroupAPictureFromTheGallery(); // the group has its photo
        String uid = Engine.getInstance().getStorageService().getConversations().stream().filter(Conversation::isGroup).findFirst().get().getConversationJid();
        File avatar = new File(PathManager.GROUP_CHAT_DIR + uid + "/avatar.png");
        // A single pixel at (1, 1) is sampled from the saved avatar, and it is compared with the
        // same pixel after the photo is deleted.
        int photo = BitmapFactory.decodeFile(avatar.getPath()).getPixel(1, 1);
        GroupInfoFragmentView info = (GroupInfoFragmentView) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        tap(info.getView(), info.getString(R.string.set_group_name_text));
        ActivityController<GroupAddMemberActivity> edit = Robolectric.buildActivity(GroupAddMemberActivity.class, started(GroupAddMemberActivity.class)).setup();
        // the group's picture, then "Delete photo", then the tick
        clickableImage(edit.get().getSupportFragmentManager().findFragmentById(R.id.axmax).getView()).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        String label = edit.get().getString(R.string.delete_photo);
        for (int i = 0; i < choose.getListView().getCount(); i++)
            if (label.equals(String.valueOf(choose.getListView().getItemAtPosition(i)))) choose.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        find(edit.get().getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(0, 0); // confirm
        assertTrue(edit.get().isFinishing());
        // the group's initials take the photo's place
        assertNotEquals(photo, BitmapFactory.decodeFile(avatar.getPath()).getPixel(1, 1));
    }

    /** The phone's media store (a provider as the phone book's), holding the photos given in the album "Camera" (among its images and its files). */
    public static class Photos extends ContactsJobsTest.PhoneBook {
        final File[] photos;

        public Photos(File... photos) {
            this.photos = photos;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().contains("images") && !uri.getPath().endsWith("/file")) return cursor; // its images, or all its files
            for (int n = 0; n < photos.length; n++) {
                File photo = photos[n];
                // Ids start at 1 and every row sits in bucket 7, named "Camera"; datetaken is in
                // milliseconds and date_added in seconds, so 5000 ms gives 5.
                Map<String, Object> row = Map.of("_id", n + 1, "bucket_id", 7, "bucket_display_name", "Camera", "_data", photo.getAbsolutePath(),
                        "datetaken", photo.lastModified(), "orientation", 0, "media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                        "date_added", photo.lastModified() / 1000);
                Object[] values = new Object[projection.length];
                // Columns that the map does not hold come back as null, so the projection ["_id",
                // "title"] gives [1, null] for the first photo.
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    /** The chat's row that shows the message with this text (its bubble draws the text itself), or null. */
    static ConversationItemView row(View chat, String text) {
        // Only the RecyclerView's attached children are searched, so a message scrolled off screen
        // is not found.
        RecyclerView list = find(chat, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof ConversationItemView && ((ConversationItemView) v).getMessage() != null
                    && text.equals(((ConversationItemView) v).getMessage().getMsg())) return (ConversationItemView) v;
        }
        return null;
    }

    /** The first image a finger can tap. */
    static ImageView clickableImage(View v) {
        // Depth-first order means the first image with a click listener, in child order, is
        // returned.
        if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = clickableImage(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void textInTheGroupChatReachesItsMembersAndTheirsShows() throws Exception {
        Conversation group = createTeam(PEER, OTHER);
        String uid = group.getConversationJid();
        // The group's chat is opened through the manager from the Home activity, rather than
        // through a tap on its row.
        ConversationManager.INSTANCE.openConversationWithJid(uid, null, ConversationJobsTest.home.get(), true, null, null, null, false);
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getCurrentJid() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        ConversationView chat = ConversationManager.INSTANCE.getConversationScreenRef().get();
        ZangiMessage sent = ConversationJobsTest.sendAndWait(chat, uid, "hi all");
        assertTrue(sent.isGroup());
        // The sent message counts as delivered once storage reports serverRecived for its id.
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService()
                .getMessageById(sent.getMsgId()).getStatus() == MessageStatus.serverRecived));
        for (String member : new String[] {PEER, OTHER}) // each member's device gets it through the server
            assertTrue(member + " did not get it", waitFor(() -> got(member, 301, uid) != null && "hi all".equals(got(member, 301, uid).get("msg"))));

        // PEER's device sends to the group as the app does: the server hands it on, and it shows in the chat
        AppStart.backend().relay(PEER, uid, 301, 0, "{\"msgId\":\"peer-" + System.nanoTime() + "\",\"to\":\"" + uid
                + "\",\"msg\":\"hello team\",\"msgType\":\"TEXT\",\"type\":\"groupchat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        assertTrue("not shown", waitFor(() -> row(chat.getView(), "hello team") != null && row(chat.getView(), "hello team").getHeight() > 0));
        // A group message shows its sender, so PEER's display name must appear inside the row.
        assertNotNull(findText(row(chat.getView(), "hello team"), shown(PEER))); // under PEER's name
        // The server also passes PEER's message on to the group's other member.
        assertTrue(got(OTHER, 301, uid) != null && "hello team".equals(got(OTHER, 301, uid).get("msg")));
    }

    @Test
    public void ownerPicksASuccessorThenLeavesKeepingHistory() throws Exception {
        Conversation group = createTeam();
        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.leave));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // leave_and_keep_history
        ShadowLooper.idleMainLooper();
        SelectOwnerFragment select = (SelectOwnerFragment) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        // The group has no other members, so adapter position 0 is PEER.
        select.selectOwnerView.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick(); // PEER, the only other member
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("still a member", waitFor(() -> !isMember(group, ConversationJobsTest.ME)));
        // After the owner leaves, the stored conversation must list PEER as the new owner.
        assertEquals(MemberRole.OWNER, Engine.getInstance().getStorageService().getConversationItemByChat(group.getConversationJid()).getMemberType(PEER));
    }

    /** Opens the group's chat, then its info as a tap on the chat's title does; returns the info screen. */
    GroupInfoFragmentView openGroupInfo(Conversation group) throws Exception {
        ConversationManager.INSTANCE.openConversationWithJid(group.getConversationJid(), null, ConversationJobsTest.home.get(), true, null, null, null, false);
        assertTrue("chat not shown", waitFor(() -> ConversationManager.INSTANCE.getCurrentJid() != null
                && ConversationManager.INSTANCE.getConversationScreenRef().get().isResumed()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // title taps within a second of the last are ignored
        ConversationManager.INSTANCE.getConversationScreenRef().get().onToolBarLayoutClick();
        // The title tap started GroupMembersActivity, and its recorded intent is replayed to build
        // the info screen.
        members = Robolectric.buildActivity(GroupMembersActivity.class, started(GroupMembersActivity.class)).setup();
        return (GroupInfoFragmentView) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    public static Intent started(Class<?> screen) {
        // Intents are taken in the order they were started, and any non-matching intent read
        // before the match is discarded, so each call consumes it for later calls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        // If no recorded intent targets the class, the test fails with the screen's simple name.
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** The first view of the type. */
    public static <T extends View> T find(View v, Class<T> type) {
        // The view itself is returned when it matches, and otherwise its children are searched in
        // pre-order.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The innermost view showing the text. */
    public static View findText(View v, String text) {
        // Text is read from a TextView or SimpleTextView and matched as a substring, so "Team"
        // also matches "Team 2".
        Object shown = v instanceof TextView ? ((TextView) v).getText() : v instanceof SimpleTextView ? ((SimpleTextView) v).getText() : null;
        if (shown != null && String.valueOf(shown).contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row that shows text, as a finger on it does. */
    public static void tap(View root, String text) {
        View row = findText(root, text);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** How a member is named on screen: his contact's name, else his number. */
    static String shown(String number) {
        // The display name comes from ChatMember: the contact's name when one is known, otherwise
        // the number.
        return new com.zalrebex.project.core.model.sms.ChatMember(number, MemberRole.MEMBER).getDisplayName();
    }

    boolean isMember(Conversation group, String number) {
        // Membership is read from storage on every call, so the waits in the tests see changes as
        // soon as they are stored.
        return Engine.getInstance().getStorageService().getConversationItemByChat(group.getConversationJid()).getZangiGroup().containsMember(number);
    }

    @Test
    public void addTwoMembersFromGroupInfoThenRemoveOne() throws Exception {
        Conversation group = createTeam();
        // Each pair holds a member's number and the first name their contact is given.
        String[][] added = {{OTHER, "Otto"}, {FOURTH, "Ugo"}};
        for (String[] user : added) { // app users among the contacts, as the contacts sync lists them
            Contact contact = new Contact();
            contact.setIdentifire("grp-" + user[0]);
            contact.setFirstName(user[1]);
            ContactNumber number = new ContactNumber();
            number.setNumber("+" + user[0]);
            number.setFullNumber(user[0]);
            number.setZangi(1);
            contact.addContactNumberObject(number);
            ContactList.INSTANCE.addOrUpdateContact(contact);
        }
        // The add-members screen lists contacts only with the contacts permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.add_members_text));
        ActivityController<GroupAddMemberActivity> picker = Robolectric.buildActivity(GroupAddMemberActivity.class, started(GroupAddMemberActivity.class)).setup();
        View screen = picker.get().getWindow().getDecorView();
        assertTrue("contacts not listed", waitFor(() -> findText(screen, "Otto") != null && findText(screen, "Ugo") != null));
        // Two seconds of looper time are let pass before the first tap, so any delayed work
        // already posted runs first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(screen, "Otto");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // rows ignore taps within 100 ms of the last
        tap(screen, "Ugo");
        // The tick here is the menu item R.id.confirm_button, not item id 0 as on the name screen.
        find(screen, Toolbar.class).getMenu().performIdentifierAction(R.id.confirm_button, 0);
        assertTrue("not added", waitFor(() -> isMember(group, OTHER) && isMember(group, FOURTH)));
        // the group is told with a join message, which the server acknowledges
        ZangiMessage join = ConversationJobsTest.lastMessage(group.getConversationJid());
        assertEquals(MessageType.join, join.getMessageType());
        assertTrue("no receipt", waitFor(() -> Engine.getInstance().getStorageService().getMessageById(join.getMsgId()).getStatus() == MessageStatus.serverRecived));
        // through the server, each added member gets the group and his join, as does the member who was there
        for (String[] user : added) {
            // Each added member must receive a type 310 packet that names the group.
            assertTrue(user[1] + " not told of the group", waitFor(() -> got(user[0], 310, group.getConversationJid()) != null));
            // The join notice must reach both the member who was already there and the member who
            // joined.
            assertTrue("join not told", waitFor(() -> joined(PEER, user[0]) && joined(user[0], user[0])));
        }
        picker.pause().stop().destroy();

        members.pause().resume(); // back on group info, which lists him; a long press offers his removal, cancel keeps him
        findText(info.getView(), shown(OTHER)).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(isMember(group, OTHER));
        findText(info.getView(), shown(OTHER)).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("not removed", waitFor(() -> !isMember(group, OTHER)));
        // The removal leaves a kick message as the group's newest message.
        assertEquals(MessageType.kick, ConversationJobsTest.lastMessage(group.getConversationJid()).getMessageType());
        assertEquals(null, findText(info.getView(), shown(OTHER)));
        assertTrue(isMember(group, FOURTH));
    }

    /** The last packet of the type that reached number's device through the server and names the group (as sent to it, or as its uid), or null. */
    static Map<?, ?> got(String number, int type, String uid) {
        // The loop runs over every packet, so a later match replaces an earlier one and the last
        // wins.
        Map<?, ?> last = null;
        for (Map<String, Object> p : received(number)) {
            Map<?, ?> m = (Map<?, ?>) p.get("msg");
            // A packet matches when its type equals the given int and the group appears as either
            // its "to" or its "roomUid".
            if (p.get("type").equals(type) && (uid.equals(m.get("to")) || uid.equals(m.get("roomUid")))) last = m;
        }
        return last;
    }

    /** True when number's device got the group's message that member joined. */
    static boolean joined(String number, String member) {
        // This checks for a JOIN packet whose msgInfo is the member's number.
        return received(number).stream().map(p -> (Map<?, ?>) p.get("msg"))
                .anyMatch(m -> "JOIN".equals(m.get("msgType")) && member.equals(m.get("msgInfo")));
    }

    static List<Map<String, Object>> received(String number) {
        try {
            // Wrapping the checked exception as an AssertionError lets waitFor lambdas call this
            // method.
            return AppStart.backend().received(number);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ownerTurnsOffAllAdminsAndMakesAMemberAdmin() throws Exception {
        Conversation group = createTeam();

        GroupInfoFragmentView info = openGroupInfo(group);
        tap(info.getView(), info.getString(R.string.group_settings_title));
        RoomSettingsFragment settings = (RoomSettingsFragment) members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        settings.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick(); // "admins"
        ShadowLooper.idleMainLooper();
        // The admins click swapped the fragment in R.id.main_layout_general, so the admins screen
        // is looked up anew.
        View admins = members.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        RecyclerView list = find(admins, RecyclerView.class);

        // a new group has every member admin; the owner switches that off
        SwitchCompat all = find(list, SwitchCompat.class);
        assertTrue(all.isChecked());
        // setChecked runs the switch's listener, which stores the admin state; the wait below
        // checks it has reached NONE.
        all.setChecked(false);
        String jid = group.getConversationJid();
        assertTrue("setting not stored", waitFor(() -> MemberConfigurationDAO.INSTANCE.getByJid(jid) != null
                && MemberConfigurationDAO.INSTANCE.getByJid(jid).getAdminState() == AdminState.NONE));

        // then ticks the member, who becomes an admin
        assertTrue("member not listed", waitFor(() -> findText(list, shown(PEER)) != null));
        tap(list, shown(PEER));
        // Tapping the member's row ticks them, and storage should then give them the ADMIN role.
        assertTrue("not admin", waitFor(() -> Engine.getInstance().getStorageService().getConversationItemByChat(jid)
                .getMemberType(PEER) == MemberRole.ADMIN));
    }
}
