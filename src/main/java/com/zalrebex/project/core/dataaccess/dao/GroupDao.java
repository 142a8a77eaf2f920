/*
 * Keeps group records in the SQLite table t_group and keeps their member rows in step through
 * GroupMembersDao. Writes use a writable database from GetDBHelper, and reads turn each cursor row
 * into a ZangiGroup through the groupColumns projection. insert and update also write the group's
 * member list, while the narrower update methods touch only the group row. createAndGet returns
 * the stored group for a uid, or builds, configures and inserts a new one. Most methods log and
 * swallow exceptions, then return an empty list, null or false.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.MemberConfiguration;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupDao {


    private static final String TAG = GroupDao.class.getSimpleName();
    private Context context;
    private GroupMembersDao groupMembersDao;
    /**
     * Projection used by every read that builds a ZangiGroup from a cursor, so the constructor
     * sees exactly these columns; a column added to the table stays invisible to reads until it is
     * listed here.
     */
    public final String[] groupColumns = {"g_group_id", "g_name", "g_uid", "g_state", "g_status", "g_members", "g_avatar", "g_type", "g_syncProfile", "g_configuration_id", "g_recent_id"};

    public GroupDao(Context context) {
        this.context = context;
        groupMembersDao = new GroupMembersDao(context);
    }

    private ZangiGroup get(Cursor cursor) {
        return new ZangiGroup(cursor);
    }

    /**
     * Only this method is synchronized, so concurrent inserts on one instance run one after
     * another, while the other methods run unguarded. g_group_id is not supplied, so the database
     * assigns it and the new id is written back onto the group.
     */
    public synchronized void insert(ZangiGroup group) {
        if (group == null) {
            return;
        }
        try {
            SQLiteDatabase dbh = GetDBHelper.getWritableDb(context);

            ContentValues values = new ContentValues();

            values.put("g_name", group.getFiledName());
            values.put("g_uid", group.getFiledUid());
            values.put("g_state", group.getFiledState());
            values.put("g_status", group.getFiledStatus());
            values.put("g_members", group.getMembers());
            values.put("g_avatar", group.getAvatar());
            // The flag is stored as 1 or 0 here, whereas update and updateGroupState pass the
            // boolean itself to ContentValues.
            values.put("g_syncProfile", group.isSyncProfile() ? 1 : 0);
            values.put("g_type", group.getFiledType());
            values.put("g_recent_id", group.getRecentId());
            // The configuration id is written only when a configuration is attached; otherwise the
            // column gets whatever the table supplies by default.
            if (group.getConfiguration() != null) {
                values.put("g_configuration_id", group.getConfiguration().getId());
            }

            // The chat member for the group's own uid is fetched or created and attached before
            // the group row exists, so it is kept even if the row insert below fails.
            ChatMember groupMember = groupMembersDao.createAndGet(group.getFiledUid());
            group.setGroupChatMember(groupMember);

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
            // value becomes the group's id either way.
            long groupId = dbh.insert("t_group", null, values);
            group.setFiledId(groupId);
            // Each member is tagged only with the group uid here, not the group id; update sets
            // both.
            if (group.getAllMembers() != null && group.getAllMembers().size() > 0) {
                Iterator groupIterator = group.getAllMembers().iterator();
                while (groupIterator.hasNext()) {
                    ChatMember groupMem = (ChatMember) groupIterator.next();
                    groupMem.setGroupUid(group.getFiledUid());
                    groupMembersDao.insert(groupMem);
                }
            }
            Log.i("DB_INSERT_ID", "GROUP_INSERT_ID" + groupId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Removes only groups whose recent id is -1, together with their member rows. A group with
     * recent id 7 stays, one with -1 is deleted.
     */
    public void deleteAllGroups() {
        List<ZangiGroup> allGroups = getAllGroups();
        for (ZangiGroup zangiGroup : allGroups) {
            if (zangiGroup.getRecentId() == -1) {
                deleteGroupById(zangiGroup.getFiledId());
                groupMembersDao.deleteMembersByID(zangiGroup.getFiledId());
            }
        }
    }

    /**
     * Member rows are cleared even when the group delete throws, because that call sits outside
     * the try.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase dbh = GetDBHelper.getWritableDb(context);
            if (dbh != null) {
                dbh.delete("t_group", null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        groupMembersDao.deleteAllMembers();
    }

    public void deleteGroupById(Long groupId) {
        if (groupId == null) {
            return;
        }

        // The id is embedded as a quoted literal, so id 42 gives the selection g_group_id = '42'.
        String criterion = "g_group_id = ";
        criterion += "'" + groupId + "'";

        try {
            SQLiteDatabase dbh = GetDBHelper.getWritableDb(context);
            if (dbh != null) {
                dbh.delete("t_group", criterion, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns an empty list when the database is null, the table is empty or the query throws; the
     * cursor is closed in every case.
     */
    public List<ZangiGroup> getAllGroups() {
        List<ZangiGroup> groupList = new ArrayList<ZangiGroup>();

        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                cursor = db.query("t_group", groupColumns, null,
                        null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        groupList.add(get(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupList;
    }

    /**
     * Returns true once the update call completes, whatever number of rows it changed; a null
     * group throws inside the try and yields false.
     */
    public boolean update(ZangiGroup group) {
        try {
            SQLiteDatabase dbh = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();

            values.put("g_name", group.getFiledName());
            values.put("g_uid", group.getFiledUid());
            values.put("g_state", group.getFiledState());
            values.put("g_status", group.getFiledStatus());
            values.put("g_members", group.getMembers());
            values.put("g_avatar", group.getAvatar());
            values.put("g_syncProfile", group.isSyncProfile());
            values.put("g_type", group.getFiledType());
            values.put("g_recent_id", group.getRecentId());
            if (group.getConfiguration() != null) {
                values.put("g_configuration_id", group.getConfiguration().getId());
            }

            // A non-null member list, even an empty one, first deletes all stored members of this
            // group id, then re-inserts each member with both group id and uid. An empty list
            // therefore leaves the group with no member rows.
            if (group.getAllMembers() != null) {
                groupMembersDao.deleteMembersByID(group.getFiledId());

                Iterator groupIterator = group.getAllMembers().iterator();
                while (groupIterator.hasNext()) {
                    ChatMember groupMem = (ChatMember) groupIterator.next();
                    groupMem.setGroupId(group.getFiledId());
                    groupMem.setGroupUid(group.getFiledUid());
                    groupMembersDao.insert(groupMem);
                }
            }

            // The group row is rewritten only after the members, so a failure here leaves the new
            // member rows in place with the old group row.
            dbh.update("t_group", values, "g_group_id='" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

    }

    /**
     * Writes the same columns as update except g_recent_id, and leaves member rows untouched.
     */
    public boolean updateGroupState(ZangiGroup group) {
        try {
            SQLiteDatabase dbh = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();

            values.put("g_name", group.getFiledName());
            values.put("g_uid", group.getFiledUid());
            values.put("g_state", group.getFiledState());
            values.put("g_status", group.getFiledStatus());
            values.put("g_members", group.getMembers());
            values.put("g_avatar", group.getAvatar());
            values.put("g_syncProfile", group.isSyncProfile());
            values.put("g_type", group.getFiledType());
            if (group.getConfiguration() != null) {
                values.put("g_configuration_id", group.getConfiguration().getId());
            }

            dbh.update("t_group", values, "g_group_id='" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Changes only g_recent_id; returns false when an exception is caught.
     */
    public boolean updateGroupRecentId(ZangiGroup group) {
        try {
            SQLiteDatabase dbh = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("g_recent_id", group.getRecentId());

            dbh.update("t_group", values, "g_group_id='" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Sets g_syncProfile to 0 on every row, but only when the query finds at least one row;
     * exceptions are dropped without logging.
     */
    public void updateAllGroupSyncProfile() {
        SQLiteDatabase db = GetDBHelper.getWritableDb(context);
        if (db == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("t_group", null, null,
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("g_syncProfile", 0);
                db.update("t_group", cv, null, null);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the flag to 1 on rows whose uid matches jid; String.valueOf turns a null jid into the
     * text "null". Nothing here catches exceptions.
     */
    public void updateGroupSyncProfile(String jid) {
        SQLiteDatabase db = GetDBHelper.getWritableDb(context);
        if (db == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("g_syncProfile", 1);
        db.update("t_group", cv, "g_uid=?", new String[]{String.valueOf(jid)});
    }

    /**
     * If several rows match, the loop leaves the last one in model; null is returned when none
     * match or an error occurs.
     */
    public ZangiGroup getZangiGroupById(Long groupId) {
        ZangiGroup model = null;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                String sel;

                sel = "g_group_id='" + groupId + "'";

                cursor = db.query("t_group", groupColumns, sel, null,
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        model = new ZangiGroup(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return model;
    }

    /**
     * Only the first matching row is used, and null is returned when no row has this uid.
     */
    public ZangiGroup getZangiGroupByUId(String uid) {
        ZangiGroup model = null;

        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                String sel;
                sel = "(g_uid = ?)";
                cursor = db.query("t_group", groupColumns, sel, new String[]{String.valueOf(uid)},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    model = new ZangiGroup(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }

    /**
     * Reads through a readable database, yet the not-found branch calls insert, which opens a
     * writable one. Null is returned when the database or cursor is null.
     */
    public ZangiGroup createAndGet(String uid) {
        ZangiGroup model = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null)
                return null;
            String sel = "(g_uid = ?)";
            cursor = db.query("t_group", groupColumns,
                    sel, new String[]{String.valueOf(uid)}, null, null, null);
            if (cursor == null)
                return null;
            if (cursor.moveToFirst()) {
                model = new ZangiGroup(cursor);
            }
            else {
                // A new group gets only its uid and a fresh configuration. The configuration is
                // inserted first under the same uid so that insert can store its id in
                // g_configuration_id.
                model = new ZangiGroup();
                model.setFiledUid(uid);
                MemberConfiguration configuration = new MemberConfiguration();
                MemberConfigurationDAO.INSTANCE.insert(configuration, uid);
                model.setConfiguration(configuration);
                insert(model);
            }
        } catch (Exception e) {
            // If an exception occurs after the new model was built, that model is still returned
            // even though it may not be stored.
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return model;
    }
}
