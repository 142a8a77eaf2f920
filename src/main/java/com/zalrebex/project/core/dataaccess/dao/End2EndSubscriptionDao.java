/*
 * Stores one end-to-end subscription status per user id in the end_to_end_subscription table.
 * setUserSubscription first looks the id up with getUserSubscription, then calls insert or update.
 * getUserSubscriptionsByUsers reads many ids in one IN query, and deleteUserSubscription removes
 * one id. The public methods share the per-instance lock syncObj, so on one instance a read, a
 * delete and the lookup-then-write of setUserSubscription never interleave. The private insert and
 * update take no lock themselves and are called only while it is held.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.endtoend.UserSubscription;
import com.zalrebex.project.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class End2EndSubscriptionDao {
    private final String TAG = End2EndSubscriptionDao.class.getSimpleName();
    /**
     * Lock shared by all public methods; it is per instance, so two DAO objects do not exclude
     * each other.
     */
    private final Object syncObj = new Object();
    /**
     * Projection for both queries; get() finds these columns by name, so their order does not
     * matter.
     */
    public final String[] columns = new String[]{
            "end_to_end_subscription_id",
            "end_to_end_subscription_status"
    };
    private Context context;

    public End2EndSubscriptionDao(Context _context) {
        this.context = _context;
    }
    /**
     * The username is stored as the subscription id, and the status is stored in its int form.
     */
    private ContentValues constructValues(UserSubscription _userSubscription) {
        ContentValues values = new ContentValues();
        values.put("end_to_end_subscription_id", _userSubscription.getUsername());
        values.put("end_to_end_subscription_status", _userSubscription.getStatusInt());
        return values;
    }

    private UserSubscription get(Cursor _cursor) {
        UserSubscription userSubscription = new UserSubscription();
        int usernameIndex = _cursor.getColumnIndex("end_to_end_subscription_id");
        int subscriptionStatusIndex = _cursor.getColumnIndex("end_to_end_subscription_status");
        userSubscription.setUsername(_cursor.getString(usernameIndex));
        userSubscription.setStatusInt(_cursor.getInt(subscriptionStatusIndex));
        return userSubscription;
    }

    private void insert(UserSubscription _userSubscription) {
        SQLiteDatabase db = GetDBHelper.getWritableDb(context);
        ContentValues values = constructValues(_userSubscription);
        db.insert("end_to_end_subscription", null, values);
    }

    /**
     * Only the status changes, on the row whose id equals the username stored by insert. When no
     * row matches, nothing is added, which is why setUserSubscription checks for an existing row
     * first.
     */
    private void update(UserSubscription _userSubscription) {
        SQLiteDatabase db = GetDBHelper.getWritableDb(context);
        ContentValues values = new ContentValues();
        values.put("end_to_end_subscription_status", _userSubscription.getStatusInt());
        String whereClause = "end_to_end_subscription_id=?";
        db.update("end_to_end_subscription", values, whereClause,
                new String[]{String.valueOf(_userSubscription.getUsername())});
    }

    public void deleteUserSubscription(String _userId) {
        synchronized (syncObj) {
            // A null or empty id is a no-op; database failures are logged, not thrown.
            if (_userId == null || _userId.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = GetDBHelper.getWritableDb(context);
                if (db != null) {
                    db.delete("end_to_end_subscription", "end_to_end_subscription_id = ?", new String[]{_userId});
                }
            } catch (Exception _ex) {
                Log.e(TAG, _ex.getMessage());
            }
        }
    }

    public UserSubscription getUserSubscription(String _userId) {
        synchronized (syncObj) {
            // A null id, a missing database, a null cursor or no matching row each give null; if
            // several rows share the id, only the first is mapped.
            if (_userId != null) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = GetDBHelper.getReadableDb(context);
                    if (db == null) {
                        return null;
                    }
                    String selection = "(end_to_end_subscription_id = ?)";
                    cursor = db.query("end_to_end_subscription", columns, selection, new String[]{_userId}, null, null, null);
                    if (cursor == null) {
                        return null;
                    }
                    if (cursor.moveToFirst()) {
                        UserSubscription userSubscription = get(cursor);
                        return userSubscription;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return null;
        }
    }

    public List<UserSubscription> getUserSubscriptionsByUsers(List<String> _userIdList) {
        synchronized (syncObj) {
            List<UserSubscription> retValue = new ArrayList<UserSubscription>();
            // Null or empty input returns an empty list without touching the database, which also
            // avoids an IN clause with no placeholders.
            if (_userIdList == null || _userIdList.isEmpty()) {
                return retValue;
            }
            Cursor cursor = null;
            try {
                SQLiteDatabase db = GetDBHelper.getReadableDb(context);
                if (db == null) {
                    return retValue;
                }
                // one "?" placeholder per user id, e.g. "(?, ?)"
                StringBuilder placeholders = new StringBuilder("(");
                String[] selectionArgs = new String[_userIdList.size()];
                for (int i = 0; i < selectionArgs.length; i++) {
                    if (i > 0) {
                        placeholders.append(", ");
                    }
                    placeholders.append("?");
                    // Example: ids u1 and u2 give the selection (end_to_end_subscription_id IN (?,
                    // ?)) with arguments u1 and u2. String.valueOf turns a null entry into the
                    // text null rather than failing.
                    selectionArgs[i] = String.valueOf(_userIdList.get(i));
                }
                placeholders.append(")");
                String selection = "(end_to_end_subscription_id IN " + placeholders + ")";
                cursor = db.query("end_to_end_subscription", columns, selection, selectionArgs, null, null, null);
                if (cursor == null) {
                    return retValue;
                }
                Log.d(TAG, "getUserSubscriptionsByUsers _OPEN_");
                if (cursor.moveToFirst()) {
                    // The list is replaced by one sized to the row count. Ids with no row are
                    // simply absent, and the order follows the database, not the input list.
                    retValue = new ArrayList<UserSubscription>(cursor.getCount());
                    do {
                        UserSubscription userSubscription = get(cursor);
                        retValue.add(userSubscription);
                    }while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Errors are logged, and whatever rows were read so far are returned.
                Log.d(TAG, "getUserSubscriptionsByUsers EX = "+ e.toString());
            } finally {
                if (cursor != null) {
                    Log.d(TAG, "getUserSubscriptionsByUsers _CLOSE_");
                    cursor.close();
                }
            }
            return retValue;
        }
    }

    /**
     * The subscription must be non-null, since its username is read before the lock is taken.
     */
    public CryptStatusInfo setUserSubscription(UserSubscription _userSubscription) {
        String username = _userSubscription.getUsername();
        synchronized (syncObj) {
            // Java monitors are reentrant, so the nested synchronized block in getUserSubscription
            // does not block while this lock is held. Holding the lock across the lookup and the
            // write stops another call on this instance from inserting the same id in between.
            UserSubscription current = getUserSubscription(username);
            if (current == null) {
                insert(_userSubscription);
            } else {
                update(_userSubscription);
            }
            return null;
        }
    }
}
