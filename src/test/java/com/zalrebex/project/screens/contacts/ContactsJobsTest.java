/*
 * Robolectric tests of the contacts features: sign-in, importing the phone's contacts, browsing
 * and searching the Contacts tab, adding, editing and deleting contacts, favourites, invites, and
 * blocking. Most tests first install PhoneBook as the contacts provider with usePhoneBook, then
 * sign in against the local backend through AppStart. They then drive the screens through the
 * helpers contactsTab, row, info, editFromInfo and opened, and check the outcome in the provider,
 * the block service, storage or the intents the app started. The app's work finishes later than
 * the taps that start it, so every check that depends on it goes through await, which also runs
 * the main looper. Process-wide singletons (the contacts helper, the registration service, the
 * contacts manager) carry state between tests, so @After and usePhoneBook reset them. Where a test
 * installs PhoneBook, it does so before sign-in.
 */
package com.zalrebex.project.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.find;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.findText;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.started;
import static com.zalrebex.project.screens.sms.groupchat.GroupChatJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.AppStart;
import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.ContactsManager;
import com.zalrebex.project.core.managers.ContactsManagerChanges;
import com.zalrebex.project.core.managers.InviteDeepLinkRequest;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.addcontact.AddContact;
import com.zalrebex.project.adapter.ContactsAdapter;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.ContactInfoActivity;
import com.zalrebex.project.core.services.BlockContactService;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.settings.more.settings.AccountJobsTest;
import com.zalrebex.project.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.project.screens.settings.more.settings.ScreenTabMore;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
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

/** Import the phone's contacts, browse and search contacts, add a contact, edit or delete a contact, contact info, favourites, invite friends, and block or unblock a number. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Runs after each test, whether it passed or failed; these singletons outlive a test, so
     * without this the next test would start with the last one's screens, current contact and
     * signalling session.
     */
    @After
    public void forgetCurrentContact() {
        AppStart.close(); // the screens a test opened
        ContactsManagerHelper.INSTANCE.setZangiCurrentContact(null);
        RegistrationService.INSTANCE.stop(); // the next test's user signs in to the signalling
    }

    /**
     * Polls the condition every 20 ms for up to 20 s and fails with "not done in time" after that;
     * the condition is checked before any waiting, so one that already holds returns without
     * running the looper at all.
     */
    static void await(BooleanSupplier done) throws Exception {
        // The deadline is fixed once, on entry; each round checks the condition, then the
        // deadline, then runs the looper, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, so UI updates that the app's background
            // work posts while the test waits can take effect and make the condition true.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The add form refuses a contact with only a name and finishes once it has a number; the
     * shadow resolver records the batch it writes, since no PhoneBook is registered here.
     */
    @Test
    public void addContactSavesNameAndNumberToThePhoneContacts() throws Exception {
        // Country code and national number; other tests show the app using "1" followed by the
        // number as the user's full number.
        AppStart.signIn("1", "2025550151");
        // Granted after sign-in but before the Contacts tab opens, so the add form can write to
        // the contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // the Contacts tab's floating "Add" button opens the new contact's form
        ActivityController<HomeActivity> home = contactsTab();
        View add = home.get().findViewById(R.id.fabButton);
        AppStart.screenshot(home.get(), "contacts-tab-add");
        assertTrue(add.isShown() && add.getWidth() > 0 && add.getHeight() > 0);
        // Moves the looper's clock two seconds ahead, past the one-second window in which taps are
        // ignored.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // taps within a second of the last are ignored
        add.performClick();
        // The add form is the activity that the fab's click asked for; opened builds and starts
        // it.
        AddContact screen = (AddContact) opened(AddContact.class);
        View form = screen.getWindow().getDecorView();
        AppStart.assertShows(form, screen.getString(R.string.add_contact));
        EditText name = screen.findViewById(R.id.add_contact_first_name_id);
        // Being shown and having a width proves that the field is laid out and visible, not just
        // present in the view tree.
        assertTrue(name.isShown() && name.getWidth() > 0);
        name.setText("Ann");
        View done = screen.findViewById(R.id.confirm_contact); // the toolbar's "Done"
        AppStart.screenshot(screen, "add-contact");
        assertTrue(done.isShown() && done.getWidth() > 0 && done.getHeight() > 0);

        // no number yet: refused with a toast, the screen stays (menu taps within a second are ignored)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        done.performClick();
        ShadowLooper.idleMainLooper();
        // ShadowToast keeps the text of the most recent toast, which here must be the
        // invalid-number message.
        assertEquals(screen.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        AppStart.assertShows(form, screen.getString(R.string.add_contact_phone));
        // Tapping the "add phone" row adds the number row that the next line looks up, so that row
        // exists only after this tap.
        tap(form, screen.getString(R.string.add_contact_phone));
        EditText number = screen.findViewById(R.id.number_adapter_contact_number);
        ShadowLooper.idleMainLooper(); // laid out
        AppStart.screenshot(screen, "add-contact-number");
        assertTrue(number.isShown() && number.getWidth() > 0);
        number.setText("2025550177");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        done.performClick();
        // Saving does not end the screen at once, so the test waits until the screen is finishing.
        await(screen::isFinishing);

        List<ContentProviderOperation> ops = shadowOf(screen.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // Checks only that the recorded operations' text contains the name and the number, not the
        // kinds or the order of the operations.
        assertTrue(ops.toString().contains("2025550177") && ops.toString().contains("Ann"));
        close(home);
    }

    /** Blocks number, then opens the block list from Privacy's Blocked contacts row; answers it once it lists the number (with its footer row). */
    private static Activity blockListWith(String number) throws Exception {
        // Blocks the number through the service, so this assumes no other blocked numbers: the
        // wait below expects the list to hold exactly one.
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        blocks.blockContactNumber(Collections.singletonList(number), "1");
        // Waits until the service reports the block, so the block list does not open before the
        // number is stored.
        await(() -> blocks.getZangiBlockNumber(number) != null);
        ActivityController<BaseFragmentActivity> privacy = AccountJobsTest.open(PrivacySettingsFragment.class);
        AccountJobsTest.tapRow(privacy.get().getWindow().getDecorView(), privacy.get().getString(R.string.blocked_contacts));
        // The intent that the row tap fired, started as a real activity by AppStart.start.
        Activity screen = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.blocked_contact_list);
        // getCount includes the footer rows, so subtracting them leaves only the blocked numbers;
        // the adapter stays null until the screen has loaded.
        await(() -> list.getAdapter() != null && list.getCount() - list.getFooterViewsCount() == 1);
        return screen;
    }

    @Test
    public void blockedNumberIsListedAndUnblockedFromTheBlockList() throws Exception {
        AppStart.signIn("1", "2025550152");
        RegistrationService.INSTANCE.start(); // the signalling login the app makes after sign-in; the tunnel names the user by it
        await(RegistrationService.INSTANCE::isConnected);
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        // Unblocking from the block list: tapping the number's row asks for confirmation, and the
        // positive button unblocks it.
        Activity screen = blockListWith("12025550199");
        assertEquals(screen.getString(R.string.blocked_contacts), String.valueOf(((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar().getTitle()));
        ListView list = screen.findViewById(R.id.blocked_contact_list);
        // Clicks the first item, the only blocked number; the click opens the confirmation dialog.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the service and the list must drop the number; the list then holds only its footer.
        await(() -> blocks.getZangiBlockNumber("12025550199") == null && list.getCount() - list.getFooterViewsCount() == 0);
    }

    @Test
    public void inviteByMailFromTheMoreTabSharesATextWithTheUsersNumber() throws Exception {
        AppStart.signIn("1", "2025550153");
        ActivityController<BaseFragmentActivity> more = AccountJobsTest.open(ScreenTabMore.class);
        AccountJobsTest.tapMoreRow(more.get().getWindow().getDecorView(), more.get().getString(R.string.title_invite_to_zangi));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser dialog lists its ways to invite; item 1 is the one chosen here.
        choose.getListView().performItemClick(null, 1, 1); // "Invite by mail"
        ShadowLooper.idleMainLooper();

        // The app starts a chooser, and the share intent it offers is carried in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the user's full number, with the country code 1 ahead of the
        // national number.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("12025550153"));
    }

    @Test
    public void theInviteLinkRequestCarriesTheUsersNumber() throws Exception {
        AppStart.signIn("1", "2025550166");
        // The request is built from the full number, and its URL parameters are just "number="
        // followed by it.
        InviteDeepLinkRequest request = new InviteDeepLinkRequest("12025550166");
        assertEquals("number=12025550166", request.getUrlParametrs());
        // A one-element array lets the callback hand its response to the await condition, since a
        // lambda can capture only effectively final locals.
        Object[] link = new Object[1];
        // The callback is a Kotlin function type, so it has to return Unit.
        request.sendRequestAsync((response, error, data) -> { link[0] = response; return kotlin.Unit.INSTANCE; });
        await(() -> link[0] != null);
        // The message is the response itself, so a failed check shows what came back.
        assertTrue(String.valueOf(link[0]), String.valueOf(link[0]).contains("/web/invite/"));
    }

    @Test
    public void contactInfoShowsTheContactAndBlocksItsNumber() throws Exception {
        // The phone book is installed before sign-in, so the contacts import after sign-in finds
        // Bertram.
        usePhoneBook(new PhoneBook().add(1, "Bertram", "2025550188"));
        AppStart.signIn("1", "2025550155");
        RegistrationService.INSTANCE.start(); // the signalling login the app makes after sign-in; the tunnel names the user by it
        await(RegistrationService.INSTANCE::isConnected);
        ActivityController<HomeActivity> home = contactsTab("Bertram");

        Activity screen = info(home.get().getWindow().getDecorView(), "Bertram");
        View root = screen.getWindow().getDecorView();
        AppStart.assertShows(root, "Bertram");
        AppStart.screenshot(screen, "contact-info");
        // the "Block contact" row is drawn: found by the title it draws
        View block = drawnRow(root, screen.getString(R.string.block_contact));
        assertTrue(block != null && block.isShown() && block.getWidth() > 0 && block.getHeight() > 0);
        // Asks the enclosing scroll view to bring the row fully into view, as a person scrolling
        // would.
        block.requestRectangleOnScreen(new android.graphics.Rect(0, 0, block.getWidth(), block.getHeight()), true); // scrolled to
        ShadowLooper.idleMainLooper();
        AppStart.screenshot(screen, "contact-info-block");
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        // The block is stored under the number with its country code, 1 followed by the national
        // number.
        await(() -> blocks.getZangiBlockNumber("12025550188") != null);
        close(home);
    }

    /** The drawn row (an info screen's) whose title is text; null when none. */
    static View drawnRow(View v, String text) {
        if (v instanceof com.zalrebex.project.items.InfoAdditionalItem && text.equals(((com.zalrebex.project.items.InfoAdditionalItem) v).getTitle())) return v;
        // The instanceof test in the loop's condition ends the loop at once for a leaf view;
        // children are searched in index order.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = drawnRow(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The person's phone book: a minimal contacts provider (one raw contact per contact, with the
     * contact's id) answering the queries and writes the app makes, and telling the contacts'
     * observers of each change, as the phone's provider does.
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * Contact id to display name; insertion order is kept, so queries list the contacts in the
         * order add was called, and a missing id means the contact was deleted.
         */
        final Map<Long, String> names = new LinkedHashMap<>();
        /**
         * A contact may have several rows here; insert appends one, and delete removes every row
         * of the contact.
         */
        final List<Object[]> numbers = new ArrayList<>(); // {contact id, number}
        /**
         * Written only by insert, so it holds the type of the last number inserted for each
         * contact.
         */
        final Map<Long, Integer> types = new HashMap<>(); // the type of the contact's last written number
        /**
         * Only the contacts that have an entry here have a photo row; update can replace a photo
         * but never creates one.
         */
        final Map<Long, byte[]> photos = new HashMap<>(); // the contacts that have a photo row
        /**
         * Starts at 1 and rises by one with each notified change; every queried row reports it as
         * data_version.
         */
        int version = 1;
        /**
         * inBatch keeps each operation of a batch from notifying on its own; refuse makes
         * applyBatch fail before anything is written.
         */
        boolean inBatch, refuse;

        /**
         * Adding the same id again replaces its name and appends another number; returns this so
         * calls can be chained.
         */
        public PhoneBook add(long id, String name, String number) {
            names.put(id, name);
            numbers.add(new Object[]{id, number});
            return this;
        }

        public PhoneBook photo(long id, byte[] photo) {
            photos.put(id, photo);
            return this;
        }

        /** The contact's name, null once it is deleted. */
        public String name(long id) {
            return names.get(id);
        }

        public String numbers(long id) {
            // Joins the contact's numbers in insertion order with commas, for example "x,y" after
            // add(1, "A", "x").add(1, "A", "y"); the result is empty when the contact has none,
            // and the cast unboxes the stored Long so == compares values.
            return numbers.stream().filter(n -> (Long) n[0] == id).map(n -> String.valueOf(n[1])).collect(Collectors.joining(","));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts and raw-contacts URIs get one row per contact, with no number; any
            // other URI, such as the phone rows, gets one row per number.
            boolean perContact = uri.equals(ContactsContract.Contacts.CONTENT_URI) || uri.equals(ContactsContract.RawContacts.CONTENT_URI);
            List<Object[]> rows = new ArrayList<>();
            if (perContact) {
                // Per-contact rows carry a null number, so data1 is null in them.
                names.keySet().forEach(id -> rows.add(new Object[]{id, null}));
            } else {
                rows.addAll(numbers);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] r : rows) {
                // Filters by args[0] only when the selection starts with contact_id or _id
                // followed by "= ?"; "contact_id = ? AND x" filters, but "raw_contact_id = ?" or
                // "mimetype = ?" does not match the pattern and returns every row.
                if (selection != null && selection.matches("(contact_id|_id) *= *\\?.*") && !String.valueOf(r[0]).equals(args[0])) continue;
                Map<String, Object> row = new HashMap<>();
                row.put("_id", r[0]);
                row.put("contact_id", r[0]);
                // On the per-number path, the number of a contact whose name was deleted gets a
                // null display name.
                row.put("display_name", names.get((Long) r[0]));
                row.put("has_phone_number", 1);
                row.put("data1", r[1]);
                // Every row claims to be a mobile number with has_phone_number 1 and starred 0,
                // whatever type insert recorded.
                row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                row.put("data_version", version);
                row.put("starred", 0);
                // Values follow the order of the projection, and a column with no key in the row
                // map comes out null; the projection must not be null.
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** The name row, or the photo row where it has one, of the contact args[0]. */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // args[0] is the contact id and args[1] the row's MIME type, so args needs at least
            // two values.
            long id = Long.parseLong(args[0]);
            if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(args[1])) {
                // replace writes only when the contact already has a photo row; with none it
                // returns null and the update reports 0 rows.
                if (photos.replace(id, values.getAsByteArray("data15")) == null) return 0;
                changed();
                return 1;
            }
            // Any other MIME type counts as the name row, built from data2 and data3 joined by a
            // space and trimmed; "Gwen" with an empty data3 becomes "Gwen".
            names.put(id, (values.getAsString("data2") + " " + values.getAsString("data3")).trim());
            changed();
            return 1;
        }

        /** A contact (contacts/id), or the phone rows of the contact args[0]. */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Without args the id is the URI's last segment, for example contacts/2 gives 2; that
            // case also removes the contact's name, while a call with args removes only its number
            // rows.
            long id = Long.parseLong(args != null ? args[0] : uri.getLastPathSegment());
            if (args == null) names.remove(id);
            numbers.removeIf(n -> (Long) n[0] == id);
            changed();
            // Reports one row whatever was removed.
            return 1;
        }

        /** A phone row of a raw contact. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The raw contact's id is used as the contact id, which holds because every contact
            // here has one raw contact with the same id.
            numbers.add(new Object[]{values.getAsLong("raw_contact_id"), values.getAsString("data1")});
            types.put(values.getAsLong("raw_contact_id"), values.getAsInteger("data2"));
            changed();
            // Answers with the URI it was given, not the URI of a new row.
            return uri;
        }

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
            // Throws before any operation runs, so a refused batch leaves the book unchanged.
            if (refuse) throw new OperationApplicationException("a bad row");
            inBatch = true;
            try {
                // The base class applies each operation through this provider's insert, update and
                // delete, whose changed calls do nothing while inBatch is set.
                return super.applyBatch(operations);
            } finally {
                inBatch = false;
                // Runs after inBatch is cleared, so a batch sends exactly one change, even one
                // that fails partway.
                changed();
            }
        }

        void changed() {
            if (inBatch) return;
            // Observers registered on the contacts URI hear of the change, and the new version
            // lets the app's next query see rows as changed.
            version++;
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }

        /**
         * Returning true lets the resolver use the provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** The phone holds these contacts, access to them granted; nothing imported yet (as the last user's sign-out leaves it). */
    public static void usePhoneBook(PhoneBook book) {
        // Each test gets a fresh application, so the grant and the registration are made again
        // every time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Routes the resolver's calls for the contacts authority to this book.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        ContactsManager.INSTANCE.resetSettings(); // what LoginManager.afterLogout does for the contacts
        // Stopped along with the reset, so the test starts with it not running.
        ContactsManagerChanges.INSTANCE.stop();
    }

    @Test
    public void phoneContactsAreImportedAndSyncedAndTheAppsUsersMarked() throws Exception {
        // The two numbers are written in different formats, and the import normalises both to full
        // numbers.
        usePhoneBook(new PhoneBook().add(1, "Dora Lane", "+1 202-555-0191").add(2, "Evan", "(202) 555-0192"));
        hasTheApp("2025550191"); // Dora has the app, Evan has not
        AppStart.signIn("1", "2025550157");

        // Home opens after sign-up; the signalling login that follows imports the phone's contacts
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        com.zalrebex.project.core.services.impl.IStorageService storage = ZangiEngine.getInstance().getStorageService();
        // "+1 202-555-0191" is stored as "12025550191" and "(202) 555-0192" as "12025550192", with
        // the country code added; an isZangi() of 1 marks a user of the app.
        await(() -> storage.getContactNumber("12025550191", null) != null && storage.getContactNumber("12025550191", null).isZangi() == 1);
        // The first name comes from the provider's single display name "Dora Lane".
        assertEquals("Dora", ContactsManager.INSTANCE.getContactByNumber("12025550191").getFirstName());
        assertEquals(0, storage.getContactNumber("12025550192", null).isZangi());

        // Evan gets the app later; when the person comes back to the app the contacts sync marks him too
        hasTheApp("2025550192");
        home.pause().stop();
        // Advances the clock five seconds, so work the stop posted with a delay runs before Home
        // comes back.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        home.restart().resume();
        await(() -> storage.getContactNumber("12025550192", null).isZangi() == 1);
        close(home);
    }

    static void close(ActivityController<HomeActivity> home) {
        // Drives Home through the end of its lifecycle, then runs what teardown posted before the
        // test continues.
        home.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Another person signs up with this (US) number on his own phone, so he has the app. */
    static void hasTheApp(String number) throws Exception {
        // Signs the number up the way the app does, asking for a verification SMS and then signing
        // in with that code.
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        AppStart.backend(); // up before the first sign-in
        // isOk is checked, so a refused request fails the test here rather than later.
        assertTrue(http.verifyNumberNewSMS(number, "1", "en", "US", false).isOk());
        // lastPin is the code the backend sent for this full number, which is "1" followed by the
        // national number.
        assertTrue(http.requestSignIn("1" + number, AppStart.backend().lastPin("1" + number), number + "-device",
                "Robolectric", "35", "1.0", "1.0", "en", "android", "", "1", "US", false).isOk());
    }

    /** Home (as it opens after sign-up) on its Contacts tab, once the tab lists these names. */
    static ActivityController<HomeActivity> contactsTab(String... names) throws Exception {
        // With no names the allMatch in the wait is true at once, so the tab is returned as soon
        // as it is set up.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(2); // the Contacts tab
        ShadowLooper.idleMainLooper();
        View root = home.get().getWindow().getDecorView();
        await(() -> Arrays.stream(names).allMatch(name -> row(root, name) != null));
        return home;
    }

    /** The row of the contacts list that shows the text, scrolled to as a person scrolls; null when no row shows it. */
    static View row(View root, String text) {
        // Requires the list to have its adapter.
        RecyclerView list = root.findViewById(R.id.rv_contacts);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The RecyclerView makes views only for positions on screen, so each position is
            // scrolled to and laid out before the search; the first match anywhere in the list's
            // bound rows is returned.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View shown = findText(list, text);
            if (shown != null) return shown;
        }
        return null;
    }

    /** Taps a contact picker's done button, shown once a contact is picked. */
    static void done(Activity picker) {
        View button = picker.findViewById(R.id.multi_select_functional_button);
        // The button must be visible and laid out, which happens only once a contact has been
        // picked.
        assertTrue(button.isShown() && button.getWidth() > 0);
        button.performClick();
    }

    /** The screen that the last tap started, built as the system does. */
    static Activity opened(Class<? extends Activity> screen) throws Exception {
        // The intent that started finds for this screen is started as the system would start it.
        return AppStart.start(started(screen));
    }

    @Test
    public void contactsTabSearchShowsOnlyTheMatchingContacts() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Anita", "2025550181").add(2, "Bruno", "2025550182"));
        AppStart.signIn("1", "2025550158");

        ActivityController<HomeActivity> home = contactsTab("Anita", "Bruno");
        View root = home.get().getWindow().getDecorView();
        // The rows are awaited again because contactsTab already returns once row finds them, but
        // that scrolls the list, so here both names must be in the tree at the same time.
        await(() -> findText(root, "Anita") != null && findText(root, "Bruno") != null);
        AppStart.screenshot(home.get(), "contacts-tab");
        AppStart.assertShows(root, home.get().getString(R.string.indicator_contacts));
        for (String name : new String[] {"Anita", "Bruno"}) {
            assertTrue(name, findText(root, name).isShown() && findText(root, name).getHeight() > 0);
        }

        // The fragment is found among Home's fragments; if several matched, the last would be
        // kept.
        ScreenTabContacts tab = null;
        for (androidx.fragment.app.Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabContacts) tab = (ScreenTabContacts) f;
        }
        // expandSearchView's result is asserted, so a search view that does not open fails the
        // test here.
        assertTrue(tab.expandSearchView()); // the search icon
        SearchView search = find(root, SearchView.class);
        // Passing false for submit only types the query, which filters the list as typing does.
        search.setQuery("Ani", false);
        // row scrolls through the whole list, so Bruno must be gone from every position, not just
        // the visible ones.
        await(() -> row(root, "Anita") != null && row(root, "Bruno") == null);

        search.setQuery("Zed", false); // nobody is called so: "not found" instead of the list
        View noneFound = tab.getView().findViewById(R.id.tv_no_found);
        await(() -> noneFound.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(); // laid out
        AppStart.screenshot(home.get(), "contacts-tab-no-match");
        AppStart.assertShows(root, home.get().getString(R.string.no_found_results));
        // The list is hidden, not just empty, while the "not found" text shows.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.rv_contacts).getVisibility());
        close(home);
    }

    @Test
    public void editRenamesOneContactAndDeletesTheOther() throws Exception {
        PhoneBook book = new PhoneBook().add(1, "Gail", "2025550171").add(2, "Hugo", "2025550172");
        usePhoneBook(book);
        AppStart.signIn("1", "2025550159");
        ActivityController<HomeActivity> home = contactsTab("Gail", "Hugo");
        View root = home.get().getWindow().getDecorView();

        // Gail's info -> Edit shows her number; her new name and number go to the phone book, the name to the list
        AddContact edit = editFromInfo(root, "Gail");
        assertEquals(edit.getString(R.string.edit_contact), String.valueOf(edit.getSupportActionBar().getTitle()));
        // The number field is found by the text it shows, which proves the edit screen loaded her
        // number.
        EditText number = (EditText) findText(edit.getWindow().getDecorView(), "2025550171");
        assertNotNull("her number is not shown", number);
        EditText firstName = edit.findViewById(R.id.add_contact_first_name_id);
        assertTrue(firstName.isEnabled());
        firstName.setText("Gwen");
        number.setText("2025550170");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // menu taps within a second are ignored
        shadowOf(edit).clickMenuItem(R.id.confirm_contact);
        await(edit::isFinishing);
        assertEquals("Gwen", book.name(1));
        // Only the digits are compared, so "+1 202-555-0170" as well as "2025550170" passes, with
        // the leading 1 optional.
        assertTrue(book.numbers(1), book.numbers(1).replaceAll("\\D", "").matches("1?2025550170"));
        // The list learns of the rename through the provider's change notification, not from the
        // edit screen.
        await(() -> row(root, "Gwen") != null && row(root, "Gail") == null);
        AppStart.close(); // back to the list

        // Hugo's info -> Edit -> Delete contact: gone from the phone book and the list
        edit = editFromInfo(root, "Hugo");
        View delete = edit.findViewById(R.id.delete_contact_layout_id);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting asks for confirmation, which the dialog's positive button gives.
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        // The deletion goes through the contacts URI, so her name is removed, not only her
        // numbers.
        assertNull(book.name(2));
        await(() -> row(root, "Hugo") == null && row(root, "Gwen") != null);
        close(home);
    }

    @Test
    public void editGivesTheContactTheChosenPhotoAndAHomeFaxNumber() throws Exception {
        // Iris already has a photo row, which update needs in order to write the new photo.
        PhoneBook book = new PhoneBook().add(1, "Iris", "2025550179").photo(1, new byte[] {1});
        usePhoneBook(book);
        AppStart.signIn("1", "2025550167");
        ActivityController<HomeActivity> home = contactsTab("Iris");
        AddContact edit = editFromInfo(home.get().getWindow().getDecorView(), "Iris");

        // her picture: "Choose photo", and the gallery (its reading allowed) hands back a photo on the phone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The gallery's result names a real file, so the crop has a picture to read.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "IMG_0179.png");
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.add_contact_avatar_layout).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is picked by its label rather than by its position in the dialog.
        for (int i = 0; i < choose.getListView().getCount(); i++)
            if (edit.getString(R.string.choose_photo).equals(String.valueOf(choose.getListView().getItemAtPosition(i)))) choose.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        // Delivers the gallery's result for the intent the app started, as if the person had
        // chosen this file.
        shadowOf(edit).receiveResult(started(ZangiFileGalleryActivity.class), Activity.RESULT_OK, new Intent().putExtra(Constants.PHOTO_URI, photo.getPath()));
        ShadowLooper.idleMainLooper(); // cropped

        // her number's label: "Home fax"
        edit.findViewById(R.id.number_adapter_tv_label).performClick();
        // The labels are listed in the latest popup window, where the label to pick is found by
        // its text.
        ListView labels = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < labels.getCount(); i++)
            if (edit.getString(R.string.title_home_fax).equals(String.valueOf(labels.getItemAtPosition(i)))) labels.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // menu taps within a second are ignored
        shadowOf(edit).clickMenuItem(R.id.confirm_contact);
        await(edit::isFinishing);
        // The stored photo is decoded from the bytes that update wrote.
        Bitmap saved = BitmapFactory.decodeByteArray(book.photos.get(1L), 0, book.photos.get(1L).length);
        assertNotNull("her photo is not written", saved);
        int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2); // red, as the crop's JPEG keeps it
        // The thresholds allow for the small colour changes the JPEG makes; the message shows the
        // pixel in hex.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 240 && Color.green(middle) < 16 && Color.blue(middle) < 16);
        // types is set only by insert, so saving wrote her number again with the home-fax type.
        assertEquals(Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME), book.types.get(1L));
        close(home);
    }

    @Test
    public void anEditThePhoneBookRefusesKeepsTheEditScreenOpen() throws Exception {
        PhoneBook book = new PhoneBook().add(1, "Jana", "2025550183");
        usePhoneBook(book);
        AppStart.signIn("1", "2025550168");
        ActivityController<HomeActivity> home = contactsTab("Jana");
        AddContact edit = editFromInfo(home.get().getWindow().getDecorView(), "Jana");
        ((EditText) edit.findViewById(R.id.add_contact_first_name_id)).setText("Jane");
        // The batch on save now throws, so nothing is written.
        book.refuse = true; // the phone's contacts store turns the write down
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // menu taps within a second are ignored
        shadowOf(edit).clickMenuItem(R.id.confirm_contact);
        String wrong = edit.getString(R.string.stripe_something_wrong);
        // The message is looked for in the toast's view, among the views it holds.
        await(() -> ShadowToast.getLatestToast() != null && findText(ShadowToast.getLatestToast().getView(), wrong) != null);
        assertFalse(edit.isFinishing());
        // The batch was turned down before any operation ran, so her name is still the old one.
        assertEquals("Jana", book.name(1));
        close(home);
    }

    @Test
    public void aReusedContactRowShowsTheDefaultAvatarForAContactWithoutIdentifier() throws Exception {
        Contact kim = new Contact(), lou = new Contact();
        // Kim has an identifier and Lou has none, which decides whether the row shows initials or
        // the default avatar.
        kim.setIdentifire("5");
        kim.setFirstName("Kim");
        lou.setFirstName("Lou"); // no identifier
        Activity screen = Robolectric.setupActivity(Activity.class);
        ContactsAdapter adapter = new ContactsAdapter(null, screen);
        adapter.update(Arrays.asList(kim, lou));
        ListView list = new ListView(screen);
        View row = adapter.getView(0, null, list);
        ImageView avatar = row.findViewById(R.id.avatar_icon);
        // The drawable right after binding is compared against, so the wait ends once Kim's
        // initials replace it.
        Drawable loading = avatar.getDrawable();
        await(() -> avatar.getDrawable() != loading); // Kim's initials

        // Passing the row back as the convertView reuses it, as a list does while scrolling.
        assertEquals(row, adapter.getView(1, row, list)); // the row reused for Lou
        // Drawable objects differ from one load to the next, so comparing their constant states
        // checks that the image is the default avatar.
        assertEquals(screen.getDrawable(R.drawable.ic_default_contact_avatar).getConstantState(), avatar.getDrawable().getConstantState());
    }

    /** Taps the contact in the list; returns his info screen. */
    static Activity info(View list, String name) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // rows ignore taps right after the last
        // row scrolls the contact into view, so the tap that follows can find him.
        assertNotNull(row(list, name));
        tap(list, name);
        return opened(ContactInfoActivity.class);
    }

    /** Taps the contact in the list, then Edit on his info screen; returns the edit screen. */
    static AddContact editFromInfo(View list, String name) throws Exception {
        Activity info = info(list, name);
        // The Edit item is found by its title in the toolbar menu, and performIdentifierAction
        // runs that item as a tap would.
        Menu menu = find(info.getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (info.getString(R.string.edit).contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        return (AddContact) opened(AddContact.class);
    }

    @Test
    public void aContactIsMadeAFavouriteFromTheContactsTabAndRemoved() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Kara", "2025550173").add(2, "Liam", "2025550174"));
        AppStart.signIn("1", "2025550162");
        ActivityController<HomeActivity> home = contactsTab("Kara", "Liam");
        View root = home.get().getWindow().getDecorView();
        String favorites = home.get().getString(R.string.favorites);
        // With no favourites yet, the tab shows no Favorites section.
        assertNull(row(root, favorites));

        assertNotNull(row(root, home.get().getString(R.string.add_to_favorites)));
        tap(root, home.get().getString(R.string.add_to_favorites));
        // The picker of contacts is started in a BaseFragmentActivity.
        Activity picker = opened(BaseFragmentActivity.class);
        View rows = picker.getWindow().getDecorView();
        await(() -> findText(rows, "Kara") != null && findText(rows, "Liam") != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(rows, "Kara");
        done(picker);
        ShadowLooper.idleMainLooper();
        // Confirming with done closes the picker.
        assertTrue(picker.isFinishing());

        // the tab's Favorites section now holds Kara, above the contacts; a long press removes her
        await(() -> row(root, favorites) != null);
        View favourite = row(root, "Kara");
        while (!favourite.isLongClickable()) favourite = (View) favourite.getParent();
        favourite.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The section disappears once it is empty, while Kara stays in the contacts list.
        await(() -> row(root, favorites) == null && row(root, "Kara") != null);
        close(home);
    }

    @Test
    public void twoContactsAreInvitedBySmsFromTheContactsTab() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Olga", "2025550175").add(2, "Piet", "2025550176"));
        AppStart.signIn("1", "2025550163");
        ActivityController<HomeActivity> home = contactsTab("Olga", "Piet");
        View root = home.get().getWindow().getDecorView();

        assertNotNull(row(root, home.get().getString(R.string.title_invite_to_zangi)));
        tap(root, home.get().getString(R.string.title_invite_to_zangi));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice in the invite dialog must be the SMS one, which is why item 0 is
        // clicked.
        assertEquals(home.get().getString(R.string.invite_by_SMS), choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Activity picker = opened(BaseFragmentActivity.class);
        View rows = picker.getWindow().getDecorView();
        await(() -> findText(rows, "Olga") != null && findText(rows, "Piet") != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(rows, "Olga");
        // The two taps are two seconds apart, so the second is not ignored as too close to the
        // first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(rows, "Piet");
        done(picker);

        Intent[] sms = new Intent[1];
        // The intent is assigned inside the condition, so the polling stops on the first started
        // activity and keeps it.
        await(() -> (sms[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, sms[0].getAction());
        // The recipients are the numbers as the phone book holds them, joined with commas in the
        // order they were picked.
        assertEquals("2025550175,2025550176", sms[0].getData().getSchemeSpecificPart());
        // the text ends with the link that opens a chat with the inviting user
        String body = String.valueOf(sms[0].getCharSequenceExtra("sms_body"));
        // The body must name the user's full number and end with a link whose last segments are a
        // run of digits and that number, with an optional plus sign.
        assertTrue(body, body.matches(".*12025550163.*Get the app: https://services\\.example/dl/\\d+/\\+?12025550163"));
        close(home);
    }

    @Test
    public void anAppUserIsBlockedFromTheBlockListAndEarlierBlocksStay() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Mona", "2025550193").add(2, "Nils", "2025550194"));
        // Both sign up before the user does, so the import after the user's sign-in marks both as
        // app users.
        hasTheApp("2025550193");
        hasTheApp("2025550194");
        AppStart.signIn("1", "2025550164");
        RegistrationService.INSTANCE.start(); // the signalling login the app makes after sign-in; the tunnel names the user by it
        await(RegistrationService.INSTANCE::isConnected);
        // Home opens after sign-up; the contacts import marks both as app users
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        com.zalrebex.project.core.services.impl.IStorageService storage = ZangiEngine.getInstance().getStorageService();
        await(() -> storage.getContactNumber("12025550194", null) != null && storage.getContactNumber("12025550194", null).isZangi() == 1
                && storage.getContactNumber("12025550193", null).isZangi() == 1);
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        Activity screen = blockListWith("12025550199"); // blocked before, not among the contacts
        ListView list = screen.findViewById(R.id.blocked_contact_list);
        // "+" opens the picker of app users
        shadowOf(screen).clickMenuItem(R.id.block_contact);
        Activity picker = opened(BaseFragmentActivity.class);
        View rows = picker.getWindow().getDecorView();
        await(() -> findText(rows, "Mona") != null && findText(rows, "Nils") != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(rows, "Mona");
        done(picker);

        // The list holds two numbers: the one blocked before and Mona.
        await(() -> blocks.getZangiBlockNumber("12025550193") != null && list.getCount() - list.getFooterViewsCount() == 2);
        assertNotNull(blocks.getZangiBlockNumber("12025550199"));
        // Nils was not picked, so he is not blocked.
        assertNull(blocks.getZangiBlockNumber("12025550194"));
        close(home);
    }

    @Test
    public void aBlockedContactDeselectedInThePickerIsUnblocked() throws Exception {
        usePhoneBook(new PhoneBook().add(1, "Mona", "2025550193"));
        hasTheApp("2025550193");
        AppStart.signIn("1", "2025550165");
        RegistrationService.INSTANCE.start();
        await(RegistrationService.INSTANCE::isConnected);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        com.zalrebex.project.core.services.impl.IStorageService storage = ZangiEngine.getInstance().getStorageService();
        await(() -> storage.getContactNumber("12025550193", null) != null && storage.getContactNumber("12025550193", null).isZangi() == 1);
        BlockContactService blocks = ZangiEngine.getInstance().getZangiBlockContactService();
        Activity screen = blockListWith("12025550193"); // Mona, blocked before
        ListView list = screen.findViewById(R.id.blocked_contact_list);
        shadowOf(screen).clickMenuItem(R.id.block_contact);
        Activity picker = opened(BaseFragmentActivity.class);
        View rows = picker.findViewById(R.id.recycler_view_send_contact);
        await(() -> findText(rows, "Mona") != null);
        // The picker's horizontal strip lists the picked contacts, so Mona starts as picked
        // because she is blocked.
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.recycler_view_send_contact_horizontal)).getAdapter().getItemCount()); // Mona, shown as picked
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tap(rows, "Mona"); // deselected
        done(picker);

        // Done with nobody picked removes her block, and the list is left with only its footer.
        await(() -> picker.isFinishing() && blocks.getZangiBlockNumber("12025550193") == null && list.getCount() - list.getFooterViewsCount() == 0);
        close(home);
    }
}
