/*
 * Reads the device contacts through the Android contacts provider into Contact objects and
 * searches the stored contacts. getPhoneDisplayContacts first lists contacts with
 * getContactsNamesExtIds and then, unless only names are wanted, fillContactsNumbers adds each
 * contact's data-version sum and phone numbers, both keyed by the contact id string, and drops
 * contacts that have no numbers. getContactsNamesExtIds, getPhoneDisplayContacts,
 * getPhoneContactExtIdByNumber and searchContacts check the same permission first and return an
 * empty list or -1 without it. searchContacts can split a multi-number contact into one entry per
 * number, taking names and photos from stored profiles through isShowContactProfile and
 * fillProfileToContact.
 */
package com.zalrebex.project.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ZangiContactUtils {

    private static final String TAG = "ZangiContactUtils";


    /**
     * Selects whether a data row is read as a phone number or as an email; getOrdinal exposes the
     * fixed code, 0 or 1.
     */
    public enum IDType {
        PHONE(0),
        EMAIL(1);

        private final int ordinal;

        IDType(int ordinal) {
            this.ordinal = ordinal;
        }

        public int getOrdinal() {
            return ordinal;
        }
    }

    /**
     * Walks every row of the cursor and groups the resulting ContactNumber entries by contact id
     * string in numbers, adding to lists that are already present. The cursor is closed here
     * whenever it is non-null. An exception stops the walk, and the entries collected so far stay
     * in the map.
     */
    private static void putNumbersByCursor(Cursor a_cur, ArrayMap<String, List<ContactNumber>> numbers, IDType type) {

        try {
            if (a_cur != null && a_cur.moveToFirst()) {
                do {
                    String phone = a_cur.getString(a_cur.getColumnIndex("data1"));
                    String fullNumber = "";
                    // data4 is projected only on JELLY_BEAN and newer, so on older releases
                    // fullNumber starts empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fullNumber = a_cur.getString(a_cur.getColumnIndex("data4"));
                    }
                    // When a phone row has no full number from the provider, the number is
                    // converted to E.164 without the plus using getZipCode. If that gives null or
                    // empty, the raw number is used, so fullNumber is not empty while phone is
                    // non-empty.
                    if ((fullNumber == null || fullNumber.equals("")) && phone != null && !phone.equals("") && type == IDType.PHONE) {
                        fullNumber = ZangiEngineUtils.getE164WithoutPlus(phone, ZangiEngineUtils.getZipCode(), true);
                        if ((fullNumber == null || fullNumber.equals(""))) {
                            fullNumber = phone;
                        }
                    }
                    if (fullNumber == null) {
                        fullNumber = "";
                    }
                    if (phone == null) {
                        phone = "";
                    }
                    // A row with neither value is skipped. In a do-while, continue still evaluates
                    // moveToNext, so the walk goes on.
                    if (fullNumber.equals("") && phone.equals("")) {
                        continue;
                    }
                    String _id = "" + a_cur.getLong(a_cur.getColumnIndex("contact_id"));
                    // starred equal to 1 marks a favourite; any other value counts as not
                    // favourite.
                    int isFavoriteInt = a_cur.getInt(a_cur.getColumnIndex("starred"));
                    boolean isFavorite = (isFavoriteInt == 1);
                    ContactNumber contactNumber = new ContactNumber();
                    String label = "";
                    if (type == IDType.PHONE) {
                        // Phone numbers lose spaces, dashes and parentheses, so "(555) 12-34" is
                        // stored as "5551234". The email branch below keeps dashes.
                        phone = phone.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        // data2 holds the provider's type code, which getPhoneLabel turns into a
                        // text label.
                        label = getPhoneLabel(a_cur.getInt(a_cur.getColumnIndex("data2")));
                        contactNumber.setNumber(phone);
                    } else if (type == IDType.EMAIL) {
                        phone = phone.replace(" ", "").replace("(", "").replace(")", "");
                        label = getEmailLabel(a_cur.getInt(a_cur.getColumnIndex("data2")));
                        contactNumber.setEmail(phone);
                    }
                    contactNumber.setLabel(label);
                    // Every entry read from the device starts with setZangi(0).
                    contactNumber.setZangi(0);
                    contactNumber.setFavorite(isFavorite);
                    contactNumber.setFullNumber(fullNumber);

                    // An entry whose compareTo returns 0 against any entry already listed for the
                    // same contact is dropped, so a number saved twice on one contact is kept
                    // once.
                    if (numbers.containsKey(_id)) {
                        List<ContactNumber> existNumbers = numbers.get(_id);
                        boolean isAdd = true;
                        for (ContactNumber item : existNumbers) {
                            if (contactNumber.compareTo(item) == 0) {
                                isAdd = false;
                            }
                        }
                        if (isAdd) {
                            existNumbers.add(contactNumber);
                        }
                    } else {
                        List<ContactNumber> newNumbers = new ArrayList<>();
                        newNumbers.add(contactNumber);
                        numbers.put(_id, newNumbers);
                    }
                } while (a_cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        } finally {
            if (a_cur != null && !a_cur.isClosed()) {
                a_cur.close();
            }
        }
    }

    /**
     * Queries every phone data row whose contact_id is not 0 and returns the numbers grouped by
     * contact id string. A failed query leaves the map empty. putNumbersByCursor closes the
     * cursor.
     */
    public static ArrayMap<String, List<ContactNumber>> getContactsNumbers(ContentResolver cr) {
        ArrayMap<String, List<ContactNumber>> numbers = new ArrayMap<>();
        String[] proj = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            proj = new String[]{"contact_id", "data1", "data4", "starred", "data2"};
        } else {
            proj = new String[]{"contact_id", "data1", "starred", "data2"};
        }
        Cursor a_cur;
        try {
            a_cur = cr.query(CommonDataKinds.Phone.CONTENT_URI, proj, "contact_id<>0", null, null);
            putNumbersByCursor(a_cur, numbers, IDType.PHONE);
        } catch (Exception e) {
            Log.e(TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        }
        return numbers;
    }

    /**
     * Sums data_version over all data rows of each contact, so the total changes whenever any row
     * of that contact changes. For example, rows at versions 3 and 5 give 8. On an exception, the
     * sums collected so far are returned.
     */
    public static ArrayMap<String, Integer> getContactsVersionsByData(ContentResolver cr) {
        String[] proj = new String[]{"data_version", "contact_id"};
        ArrayMap<String, Integer> versions = new ArrayMap<>();
        Cursor cr_cur = null;
        try {
            cr_cur = cr.query(ContactsContract.Data.CONTENT_URI, proj, "contact_id<>0", null, null);
            if (cr_cur.moveToFirst()) {
                do {
                    long contact_id = cr_cur.getLong(cr_cur.getColumnIndex("contact_id"));
                    int version = cr_cur.getInt(cr_cur.getColumnIndex("data_version"));
                    if (versions.containsKey("" + contact_id)) {
                        int sum = versions.get("" + contact_id) + version;
                        versions.put("" + contact_id, sum);
                    } else {
                        versions.put("" + contact_id, version);
                    }
                } while (cr_cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cr_cur != null) {
                cr_cur.close();
            }
        }
        return versions;
    }

    /**
     * Changes contacts in place: it sets each version sum that is found and attaches phone
     * numbers. Contacts with no phone numbers are removed through the iterator, so the list can be
     * edited while it is being walked.
     */
    private static void fillContactsNumbers(ContentResolver cr, List<Contact> contacts) {
        ArrayMap<String, Integer> versions = getContactsVersionsByData(cr);
        ArrayMap<String, List<ContactNumber>> numbers = getContactsNumbers(cr);

        for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext(); ) {
            Contact contact = iterator.next();
            Integer version = versions.get(contact.getIdentifire());
            if (version != null) {
                contact.setVersion(version);
            }
            List<ContactNumber> contactsList = numbers.get(contact.getIdentifire());
            if (contactsList != null) {
                contact.addContactNumbers(contactsList);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Lists every contact row whose _id is not 0, ordered by sort_key, into a synchronized list;
     * numbers are not read here. The last-updated timestamp is read only on API 18 and newer and
     * is 0 otherwise. Any exception empties the list, so callers get either all contacts or none.
     */
    public static List<Contact> getContactsNamesExtIds(ContentResolver cr) {
        List<Contact> contact_ids = Collections.synchronizedList(new ArrayList<Contact>());

        // Without the permission, an empty list is returned before any query is made.
        boolean permissionGranted = ZangiPermissionUtils.hasPermission(MainApplication.Companion.getMainContext(), 1006, false, null);
        if (!permissionGranted) {
            return contact_ids;
        }
        String[] proj = null;
        if (Build.VERSION.SDK_INT >= 18) {
            proj = new String[]{"_id", "display_name", "display_name_source", "has_phone_number", "contact_last_updated_timestamp", "photo_thumb_uri"};
        } else {
            proj = new String[]{"_id", "display_name", "display_name_source", "has_phone_number", "photo_thumb_uri"};
        }
        Cursor cr_cur = null;
        try {
            cr_cur = cr.query(ContactsContract.Contacts.CONTENT_URI, proj, "_id<>0", null, "sort_key ASC");
            if (cr_cur != null && cr_cur.moveToFirst()) {
                do {
                    long contact_id = cr_cur.getLong(cr_cur.getColumnIndex("_id"));
                    String contact_name = cr_cur.getString(cr_cur.getColumnIndex("display_name"));
                    String photoUri = cr_cur.getString(cr_cur.getColumnIndex("photo_thumb_uri"));
                    long timeSTamp = 0;
                    if (Build.VERSION.SDK_INT >= 18) {
                        timeSTamp = cr_cur.getLong(cr_cur.getColumnIndex("contact_last_updated_timestamp"));
                    }
                    Contact contact = new Contact();
                    contact.setIdentifire("" + contact_id);
                    contact.setModificationDate(timeSTamp);

                    if (!TextUtils.isEmpty(contact_name)) {
                        // A name is split only when it has exactly two space-separated words: "Ann
                        // Lee" gives Ann and Lee, while "Ann Marie Lee" stays whole as the first
                        // name with an empty last name. An empty name leaves both fields unset.
                        String[] fullName = contact_name.split(" ");
                        if (fullName.length == 2) {
                            contact.setFirstName(fullName[0]);
                            contact.setLastName(fullName[1]);
                        } else {
                            contact.setFirstName(contact_name);
                            contact.setLastName("");
                        }
                    }
                    contact.setStatus(0);
                    // photo_thumb_uri is null for contacts without a thumbnail, and the image is
                    // then left unset.
                    if (photoUri != null) {
                        contact.setImageUri(Uri.parse(photoUri));
                    }
                    contact_ids.add(contact);
                } while (cr_cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            contact_ids.clear();
            return contact_ids;
        } finally {
            if (cr_cur != null) {
                cr_cur.close();
            }
        }
        return contact_ids;
    }

    /**
     * With onlyNames true, only names are returned. Otherwise the numbers step also removes
     * contacts that have no phone numbers. The elapsed time is logged in milliseconds.
     */
    public static List<Contact> getPhoneDisplayContacts(Context context, boolean onlyNames) {
        List<Contact> contacts = new ArrayList<>();
        boolean permissionGranted = ZangiPermissionUtils.hasPermission(MainApplication.Companion.getMainContext(), 1006, false, null);
        if (!permissionGranted) {
            return contacts;
        }

        long start = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();
        contacts = getContactsNamesExtIds(cr);
        if (!onlyNames) {
            fillContactsNumbers(cr, contacts);
        }
        Log.i(TAG, "!!!!!getPhoneDisplayContacts duration= " + (System.currentTimeMillis() - start));
        return contacts;
    }

    /**
     * Maps a Phone type code from data2 to a fixed lowercase label; any code not listed gives
     * "default".
     */
    private static String getPhoneLabel(int pType) {
        String type = "";
        switch (pType) {
            case Phone.TYPE_ASSISTANT:
                type = "assistant";
                break;
            case Phone.TYPE_CALLBACK:
                type = "callback";
                break;
            case Phone.TYPE_CAR:
                type = "car";
                break;
            case Phone.TYPE_COMPANY_MAIN:
                type = "company_main";
                break;
            case Phone.TYPE_CUSTOM:
                type = "custom";
                break;
            case Phone.TYPE_FAX_HOME:
                type = "fax_home";
                break;
            case Phone.TYPE_FAX_WORK:
                type = "fax_work";
                break;
            case Phone.TYPE_HOME:
                type = "home";
                break;
            case Phone.TYPE_ISDN:
                type = "isdn";
                break;
            case Phone.TYPE_MAIN:
                type = "main";
                break;
            case Phone.TYPE_MMS:
                type = "mms";
                break;
            case Phone.TYPE_MOBILE:
                type = "mobile";
                break;
            case Phone.TYPE_OTHER:
                type = "other";
                break;
            case Phone.TYPE_OTHER_FAX:
                type = "other_fax";
                break;
            case Phone.TYPE_PAGER:
                type = "pager";
                break;
            case Phone.TYPE_RADIO:
                type = "radio";
                break;
            case Phone.TYPE_TELEX:
                type = "telex";
                break;
            case Phone.TYPE_TTY_TDD:
                type = "tty_tdd";
                break;
            case Phone.TYPE_WORK:
                type = "work";
                break;
            case Phone.TYPE_WORK_MOBILE:
                type = "work_mobile";
                break;
            case Phone.TYPE_WORK_PAGER:
                type = "work_pager";
                break;
            default:
                type = "default";
                break;
        }
        return type;
    }

    /**
     * The same mapping for Email type codes, where any unlisted code gives "default".
     */
    public static String getEmailLabel(int pType) {
        String type = "";
        switch (pType) {
            case Email.TYPE_HOME:
                type = "home";
                break;
            case Email.TYPE_MOBILE:
                type = "mobile";
                break;
            case Email.TYPE_OTHER:
                type = "other";
                break;
            case Email.TYPE_WORK:
                type = "work";
                break;
            case Email.TYPE_CUSTOM:
                type = "custom";
                break;
            default:
                type = "default";
                break;
        }
        return type;
    }

    /**
     * Looks the number up through PhoneLookup and returns the matching contact id. It returns -1
     * when the number is null or empty, the permission is missing, nothing matches, or the query
     * throws before any row is read.
     */
    public static long getPhoneContactExtIdByNumber(ContentResolver cr, String phoneNumber) {
        String extID = null;
        Cursor a_cur = null;
        boolean permissionGranted = ZangiPermissionUtils.hasPermission(MainApplication.Companion.getMainContext(), 1006, false, null);

        if (ZangiStringUtils.isNullOrEmpty(phoneNumber) || !permissionGranted) {
            return -1L;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        try {
            a_cur = cr.query(uri, new String[]{"_id"}, "has_phone_number<>0", null, null);
            if (a_cur != null && a_cur.moveToFirst()) {
                // the id of the last matching row wins
                do {
                    extID = a_cur.getLong(a_cur.getColumnIndex("_id")) + "";
                } while (a_cur.moveToNext());
                // Returning inside try still runs the finally block, so the cursor is closed.
                return Long.valueOf(extID);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (a_cur != null) {
                a_cur.close();
            }
        }
        return extID != null ? Long.valueOf(extID) : -1L;
    }

    /**
     * Replaces the contact's photo suffix and name with data from the stored profile at
     * uriOnProfile, one part for each false flag: isShow[0] controls the photo and isShow[1] the
     * name, so isShow needs at least two entries. A null or empty uri, or a missing profile,
     * leaves the contact untouched.
     */
    public static void fillProfileToContact(Contact contact, boolean[] isShow, String uriOnProfile) {
        if (uriOnProfile == null || uriOnProfile.isEmpty()) {
            return;
        }

        Profile userProfile = ZangiEngine.getInstance().getStorageService().getUserProfile(uriOnProfile);

        if (userProfile == null) {
            return;
        }

        //PpUriSuffix
        if (!isShow[0]) {
            String img = userProfile.getImg();
            if (img != null && !img.isEmpty()) {
                // The suffix is set to the profile uri itself, and only when the profile has a
                // non-empty image.
                contact.setPpUriSuffix(uriOnProfile);
            }

        }

        //Name
        if (!isShow[1]) {
            String initNameProfile = ZangiProfileServiceImpl.getNameByProfileWithoutChecking(userProfile, "");
            if (initNameProfile.isEmpty()) {
                return;
            }

            // Unlike the device-name split, the first word becomes the first name and everything
            // after the first space becomes the last name: "Ann Marie Lee" gives Ann and "Marie
            // Lee".
            String[] fullName = initNameProfile.split(" ");
            String firstName = fullName[0];
            String lastName = "";

            if (fullName.length >= 2) {
                lastName = initNameProfile.substring(fullName[0].length() + 1);
            }

            contact.setFirstName(firstName);
            contact.setLastName(lastName);

            try {
                // The group is the first character of the profile name, which is non-empty at this
                // point.
                contact.setGroup(initNameProfile.substring(0, 1));
            } catch (Exception ex) {
                Log.e(TAG, "GROUPP");
            }
        }
    }

    /**
     * Builds the flags for fillProfileToContact. Index 0 is always false, so a profile photo is
     * always applied. Index 1 is false, which lets the profile name replace the contact's, when
     * the name is null, empty, or numeric once spaces are removed, as with "+1 555 1234".
     */
    public static boolean[] isShowContactProfile(Contact contact) {
        boolean[] out = new boolean[2];
        out[0] = false;
        String name = contact.getName();
        if (name == null || name.isEmpty() || isNumeric(name.replaceAll(" ", ""))) {
            out[1] = false;
        } else {
            out[1] = true;
        }
        return out;
    }

    /**
     * Returns true when the text, after one leading plus is removed, parses as a long. Spaces,
     * dashes, parentheses or more digits than a long holds make it false, so "+37410" is numeric
     * while "374 10" and "(374)10" are not. A leading minus still parses. str must not be null.
     */
    public static boolean isNumeric(String str) {
        if (str.startsWith("+")) {
            str = str.substring(1);
        }
        try {
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the provider lookup key for the contact id. It returns an empty string when the id
     * is null, no row matches, or the query throws. Column 0 is LOOKUP_KEY because of the
     * projection order.
     */
    public static String getContactLookupKey(Long contactId) {
        String lookupKey = "";
        if (contactId == null) {
            return lookupKey;
        }

        Cursor cursor = null;
        try {
            ContentResolver cr = MainApplication.Companion.getMainContext().getContentResolver();
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID},
                    ContactsContract.Contacts._ID + " = ?",
                    new String[]{contactId.toString()},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lookupKey = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage(), ex);
        }
        return lookupKey;
    }

    /**
     * contactId must not be null; values ≤ 0 give null. Builds the lookup URI from the lookup key,
     * the id, and the contact photo directory segment.
     */
    public static Uri getContactLookedUpImageUri(Long contactId) {
        if (contactId <= 0) return null;
        // getContactLookupKey runs its own query through the application context.
        String lookupKey = getContactLookupKey(contactId);
        Uri uri = ContactsContract.Contacts.CONTENT_LOOKUP_URI;
        uri = Uri.withAppendedPath(uri, lookupKey);
        uri = ContentUris.withAppendedId(uri, contactId);
        uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        return uri;
    }

    /**
     * @param firstLastName +-, (), first and last name
     * @return Contact to show
     */
    public static List<Contact> searchContacts(String firstLastName, int isZangi, boolean fromTo) {

        // Without the permission, an empty list is returned before storage is touched.
        boolean permissionGranted = ZangiPermissionUtils.hasPermission(MainApplication.Companion.getMainContext(), 1006, false, null);
        if (!permissionGranted) {
            return new ArrayList<>();
        }

        // isNumber decides both the number-prefix filter below and the numberSearch flag set on
        // each result.
        boolean isNumber = isNumeric(firstLastName);
        if (isNumber) {
            firstLastName = firstLastName.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        }

        // With fromTo false, the storage results are returned as they are. With fromTo true, a
        // single-number contact is kept with that number as its display number, and a contact
        // without numbers is dropped. Every other contact becomes new Contact entries, one per
        // kept number, each carrying only the id, that number, and the profile data.
        List<Contact> contactUsers = ZangiEngine.getInstance().getStorageService().searchContactsWithNumbers(firstLastName, isZangi);
        if (fromTo) {
            List<Contact> contacts = new ArrayList<>();
            for (Contact contact : contactUsers) {
                contact.setNumberSearch(isNumber);
                if (contact.getContactNumbers().size() == 1) {
                    contact.setDisplayNumber(contact.getContactNumbers().get(0).getNumber());
                    contacts.add(contact);
                    continue;
                }
                for (int i = 0; i < contact.getContactNumbers().size(); i++) {
                    String number = contact.getContactNumbers().get(i).getNumber();
                    if (number != null) {
                        number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                    }
                    if (isNumber) {
                        // Matching ignores spaces, dashes and parentheses in the stored number and
                        // allows a leading plus: the query "374" matches "+374 10-20" because it
                        // becomes "+3741020".
                        if (number != null && (number.startsWith(firstLastName) || number.startsWith("+" + firstLastName))) {
                            Contact _contact = new Contact();
                            ArrayList<ContactNumber> numbers = new ArrayList<>();
                            numbers.add(contact.getContactNumbers().get(i));
                            _contact.addContactNumbers(numbers);
                            _contact.setIdentifire(contact.getIdentifire());
                            _contact.setDisplayNumber(contact.getContactNumbers().get(i).getNumber());
                            // isShowContactProfile, applied to the new entry, decides which
                            // profile parts are copied from the parent's profile uri.
                            fillProfileToContact(_contact, isShowContactProfile(_contact), contact.getPpUriSuffix());
                            contacts.add(_contact);
                        }
                    } else {
                        // A name search keeps every number of a multi-number contact as its own
                        // entry.
                        Contact _contact = new Contact();
                        ArrayList<ContactNumber> numbers = new ArrayList<>();
                        numbers.add(contact.getContactNumbers().get(i));
                        _contact.addContactNumbers(numbers);
                        _contact.setIdentifire(contact.getIdentifire());
                        _contact.setDisplayNumber(contact.getContactNumbers().get(i).getNumber());
                        fillProfileToContact(_contact, isShowContactProfile(_contact), contact.getPpUriSuffix());
                        contacts.add(_contact);
                    }
                }
            }
            return contacts;
        } else {
            return contactUsers;
        }
    }
}
