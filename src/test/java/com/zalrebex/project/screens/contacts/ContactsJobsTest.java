package com.zalrebex.project.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.find;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.findText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;
import com.zalrebex.project.screens.HomeActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.addcontact.AddContact;
import com.zalrebex.project.core.enums.SearchFilterType;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.ContactInfoActivity;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.project.core.services.BlockContactService;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.screens.settings.more.settings.BlockListFragment;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 (import the phone's contacts), 10 (browse and search contacts), 11 (add a contact), 12 (delete a contact), 13 (contact info), 14 (favourites), 15 (invite friends) and 16 (block or unblock a number). */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    @After
    public void forgetCurrentContact() {
        ContactsManagerHelper.INSTANCE.setZangiCurrentContact(null);
    }

    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void addContactSavesNameAndNumberToThePhoneContacts() throws Exception {
        AppStart.signIn("1", "2025550151");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ActivityController<AddContact> c = Robolectric.buildActivity(AddContact.class).setup();
        AddContact screen = c.get();
        ((EditText) screen.findViewById(R.id.add_contact_first_name_id)).setText("Ann");

        // no number yet: refused with a toast, the screen stays (menu taps within a second are ignored)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(screen).clickMenuItem(R.id.confirm_contact);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.add_contact_add_phone_layout_id).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.number_adapter_contact_number)).setText("2025550177");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(screen).clickMenuItem(R.id.confirm_contact);
        await(screen::isFinishing);

        List<ContentProviderOperation> ops = shadowOf(screen.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertTrue(ops.toString().contains("2025550177") && ops.toString().contains("Ann"));
    }

    @Test
    public void blockedNumberIsListedAndUnblockedFromTheBlockList() throws Exception {
        AppStart.signIn("1", "2025550152");
        RegistrationService.INSTANCE.start(); // the signalling login the app makes after sign-in; the tunnel names the user by it
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        blocks.blockContactNumber(Collections.singletonList("12025550199"), "1");
        await(() -> blocks.getZangiBlockNumber("12025550199") != null);

        ActivityController<BaseFragmentActivity> screen = AccountJobsTest.open(BlockListFragment.class);
        ListView list = screen.get().findViewById(R.id.blocked_contact_list);
        assertEquals(screen.get().getString(R.string.blocked_contacts_title), String.valueOf(screen.get().getSupportActionBar().getTitle()));
        // the list (with its footer row) shows the number fetched from the backend
        await(() -> list.getAdapter() != null && list.getCount() - list.getFooterViewsCount() == 1);
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> blocks.getZangiBlockNumber("12025550199") == null && list.getCount() - list.getFooterViewsCount() == 0);
    }

    @Test
    public void inviteByMailFromTheMoreTabSharesATextWithTheUsersNumber() throws Exception {
        AppStart.signIn("1", "2025550153");
        ActivityController<BaseFragmentActivity> more = AccountJobsTest.open(ScreenTabMore.class);
        View root = more.get().getWindow().getDecorView();
        RecyclerView items = find(root, RecyclerView.class);
        View row = null;
        for (int i = 0; row == null && i < items.getAdapter().getItemCount(); i++) {
            items.scrollToPosition(i); // the row is further down the list
            ShadowLooper.idleMainLooper();
            row = findText(root, more.get().getString(R.string.title_invite_to_zangi));
        }
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // rows ignore taps within a second of the last
        row.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1); // "Invite by mail"
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("12025550153"));
    }

    @Test
    public void addToFavouritesMarksThePickedContact() throws Exception {
        AppStart.signIn("1", "2025550154");
        Contact ann = new Contact();
        ann.setIdentifire("fav-1");
        ann.setFirstName("Annabel");
        ZangiEngine.getInstance().getStorageService().addOrUpdateContact(ann); // stored and listed as the contacts sync does
        ContactList.INSTANCE.addOrUpdateContact(ann);

        // the contacts tab's "add to favourites" opens the picker so (ScreenTabContacts)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME, MultiSelectListFragment.class);
        intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.ADD_TO_FAVORITES_All);
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        View[] row = new View[1];
        await(() -> (row[0] = findText(screen.getWindow().getDecorView(), "Annabel")) != null);
        while (!row[0].isClickable()) {
            row[0] = (View) row[0].getParent();
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        row[0].performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.multi_select_functional_button).performClick();
        ShadowLooper.idleMainLooper();

        boolean favourite = false;
        for (Contact c : ZangiEngine.getInstance().getStorageService().getFavoritContacts(SearchFilterType.ALL)) {
            favourite |= c.getIdentifire().equals("fav-1");
        }
        assertTrue(favourite);
    }

    @Test
    public void contactInfoShowsTheContactAndBlocksItsNumber() throws Exception {
        AppStart.signIn("1", "2025550155");
        RegistrationService.INSTANCE.start(); // the signalling login the app makes after sign-in; the tunnel names the user by it
        Contact bert = new Contact();
        bert.setIdentifire("info-1");
        bert.setFirstName("Bertram");
        ContactNumber number = new ContactNumber();
        number.setNumber("2025550188");
        number.setFullNumber("12025550188");
        bert.addContactNumberObject(number);
        ContactsManagerHelper.INSTANCE.setZangiCurrentContact(bert); // as a tap on the contact sets it

        ContactInfoActivity screen = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        assertTrue(findText(root, "Bertram") != null);
        // the "Block contact" row (a drawn item, reached through the screen that holds it)
        ContactInfoFragmentView info = (ContactInfoFragmentView) screen.getSupportFragmentManager()
                .findFragmentByTag(ContactInfoFragmentView.class.getCanonicalName());
        assertEquals(View.VISIBLE, info.getBlockContactLayout().getVisibility());
        info.getBlockContactLayout().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        await(() -> blocks.getZangiBlockNumber("12025550188") != null);
    }

    @Test
    public void editContactScreenDeletesTheContactFromThePhoneContacts() throws Exception {
        AppStart.signIn("1", "2025550156");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Contact carl = new Contact();
        carl.setIdentifire("77");
        carl.setFirstName("Carl");
        carl.setInternal(true);
        ContactsManagerHelper.INSTANCE.setZangiCurrentContact(carl); // contact info -> edit opens AddContact on it
        AddContact screen = Robolectric.buildActivity(AddContact.class).setup().get();
        assertEquals(screen.getString(R.string.edit_contact), String.valueOf(screen.getSupportActionBar().getTitle()));

        screen.findViewById(R.id.delete_contact_layout_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen.getContentResolver()).getDeletedUris().toString()
                .contains(ContactsContract.Contacts.CONTENT_URI + "/77"));
    }

    /** The person's phone book: a minimal contacts provider answering the queries the app makes, from rows a test adds. */
    public static class PhoneBook extends ContentProvider {
        final List<Map<String, Object>> rows = new ArrayList<>();

        public PhoneBook add(long id, String name, String number) {
            Map<String, Object> row = new HashMap<>();
            row.put("_id", id);
            row.put("contact_id", id);
            row.put("display_name", name);
            row.put("has_phone_number", 1);
            row.put("data1", number);
            row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            row.put("data_version", 1);
            row.put("starred", 0);
            rows.add(row);
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The phone holds these contacts, access to them granted; nothing imported yet (as the last user's sign-out leaves it). */
    public static void usePhoneBook(PhoneBook book) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        ContactsManager.INSTANCE.resetSettings(); // what LoginManager.afterLogout does for the contacts
    }

    @Test
    public void phoneContactsAreImportedAndSyncedAndTheAppsUsersMarked() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Dora Lane", "+1 202-555-0191").add(2, "Evan", "(202) 555-0192"));
        // Dora has the app (registered at the backend), Evan has not
        AppStart.backend();
        com.zalrebex.project.core.services.impl.ZangiHTTPServices http = com.zalrebex.project.core.services.impl.ZangiHTTPServices.getInstance();
        assertTrue(http.verifyNumberNewSMS("2025550191", "1", "en", "US", false).isOk());
        assertTrue(http.requestSignIn("12025550191", AppStart.backend().lastPin("12025550191"), "dora-device",
                "Robolectric", "35", "1.0", "1.0", "en", "android", "", "1", "US", false).isOk());
        AppStart.signIn("1", "2025550157");

        // Home opens after sign-up; the signalling login that follows imports the phone's contacts
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        com.zalrebex.project.core.services.impl.IStorageService storage = ZangiEngine.getInstance().getStorageService();
        await(() -> storage.getContactNumber("12025550191", null) != null && storage.getContactNumber("12025550191", null).isZangi() == 1);
        assertEquals("Dora", ContactsManager.INSTANCE.getContactByNumber("12025550191").getFirstName());
        assertEquals(0, storage.getContactNumber("12025550192", null).isZangi());

        // Evan gets the app later; when the person comes back to the app the contacts sync marks him too
        assertTrue(http.verifyNumberNewSMS("2025550192", "1", "en", "US", false).isOk());
        assertTrue(http.requestSignIn("12025550192", AppStart.backend().lastPin("12025550192"), "evan-device",
                "Robolectric", "35", "1.0", "1.0", "en", "android", "", "1", "US", false).isOk());
        home.pause().stop();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        home.restart().resume();
        await(() -> storage.getContactNumber("12025550192", null).isZangi() == 1);
        close(home);
    }

    static void close(ActivityController<HomeActivity> home) {
        home.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void contactsTabSearchShowsOnlyTheMatchingContacts() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Anita", "2025550181").add(2, "Bruno", "2025550182"));
        AppStart.signIn("1", "2025550158");

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(2); // the Contacts tab
        ShadowLooper.idleMainLooper();
        View root = home.get().getWindow().getDecorView();
        await(() -> findText(root, "Anita") != null && findText(root, "Bruno") != null);
        AppStart.screenshot(home.get(), "contacts-tab");
        AppStart.assertShows(root, home.get().getString(R.string.indicator_contacts));
        for (String name : new String[] {"Anita", "Bruno"}) {
            assertTrue(name, findText(root, name).isShown() && findText(root, name).getHeight() > 0);
        }

        ScreenTabContacts tab = null;
        for (androidx.fragment.app.Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabContacts) tab = (ScreenTabContacts) f;
        }
        assertTrue(tab.expandSearchView()); // the search icon
        SearchView search = find(root, SearchView.class);
        search.setQuery("Ani", false);
        await(() -> findText(root, "Anita") != null && findText(root, "Bruno") == null);

        search.setQuery("Zed", false); // nobody is called so: "not found" instead of the list
        View noneFound = tab.getView().findViewById(R.id.tv_no_found);
        await(() -> noneFound.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(); // laid out
        AppStart.screenshot(home.get(), "contacts-tab-no-match");
        AppStart.assertShows(root, home.get().getString(R.string.no_found_results));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.rv_contacts).getVisibility());
        close(home);
    }
}
