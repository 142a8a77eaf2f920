/*
 * Stores group chat members as rows of t_chat_members and reads them back as ChatMember objects.
 * Each method gets its own database handle from GetDBHelper using the context passed to the
 * constructor, and builds its own selection. Each method also catches and logs exceptions instead
 * of throwing, so callers see a failure only as an unchanged object, a false, a null or an empty
 * list. insert and update share one column mapping, with the role stored as the MemberRole
 * ordinal. Every query projects membersColumns and turns each cursor row into a ChatMember.
 * createAndGet looks a member up by uid and falls back to insert when no row matches.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersDao {
    private Context context = null;
    private static final String TAG = GroupDao.class.getSimpleName();

    public GroupMembersDao(Context _context) {
        this.context = _context;
    }

    /**
     * Projection used by every query in this class, so each cursor handed to ChatMember(Cursor)
     * carries exactly these columns in this order.
     */
    public final String[] membersColumns = {
        "m_id",
        "m_chatjid",
        "m_chatemail",
        "m_memberjid",
        "m_memberrole",
        "m_member_group_id",
        "m_member_chat_uid",
        "m_member_configuration_id"
    };

    /**
     * Turns the current cursor row into a member without moving the cursor; callers loop with
     * moveToFirst and moveToNext around it.
     */
    private ChatMember get(Cursor _cursor) {
        ChatMember result = new ChatMember(_cursor);
        return result;
    }

    public void insert(ChatMember chatMembers) {
        if (chatMembers == null) {
            return;
        }

        try {
            SQLiteDatabase mDatabase = GetDBHelper.getWritableDb(context);
            ContentValues initialValues = new ContentValues();
            // m_chatjid takes getMemberJid and m_memberjid takes getUserJidl; update uses the same
            // mapping, so a change here must be repeated there.
            initialValues.put("m_chatjid", chatMembers.getMemberJid());
            initialValues.put("m_chatemail", chatMembers.getMemberEmail());
            initialValues.put("m_member_group_id", chatMembers.getGroupId());
            initialValues.put("m_member_chat_uid", chatMembers.getGroupUid());
            // The role is stored as its enum ordinal, so getDeletedMembers and other readers
            // depend on the MemberRole constants keeping their order. A null member type throws
            // here, and the whole insert is skipped after logging.
            initialValues.put("m_memberrole", chatMembers.getMemberType().ordinal());
            initialValues.put("m_memberjid", chatMembers.getUserJidl());
            // Without a configuration the column is left out of the insert, so the row takes the
            // table default for it.
            if (chatMembers.getMemberConfiguration() != null) {
                initialValues.put("m_member_configuration_id", chatMembers.getMemberConfiguration().getId());
            }
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
            // written back to the member as is; an id of -1 after this call means no row was
            // stored.
            long newId = mDatabase.insert("t_chat_members", null, initialValues);
            chatMembers.setId(newId);
            Log.i("DB_INSERT_ID", "MEMBERS_INSERT_ID" + newId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void update(ChatMember chatMembers) {
        try {
            SQLiteDatabase mDatabase = GetDBHelper.getWritableDb(context);
            ContentValues initialValues = new ContentValues();
            initialValues.put("m_chatjid", chatMembers.getMemberJid());
            initialValues.put("m_chatemail", chatMembers.getMemberEmail());
            initialValues.put("m_member_group_id", chatMembers.getGroupId());
            initialValues.put("m_member_chat_uid", chatMembers.getGroupUid());
            initialValues.put("m_memberrole", chatMembers.getMemberType().ordinal());
            initialValues.put("m_memberjid", chatMembers.getUserJidl());
            if (chatMembers.getMemberConfiguration() != null) {
                initialValues.put("m_member_configuration_id", chatMembers.getMemberConfiguration().getId());
            }

            // The row is matched on m_id alone. update returns the number of affected rows, which
            // is the value logged here, for example 0 when no row has that id.
            int id = mDatabase.update("t_chat_members", initialValues, "m_id" + "=" + chatMembers.getId(), null);
            Log.i(TAG, "updated member id=" + id);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns true whenever a writable database was obtained and delete did not throw, even if no
     * row had the member's id. Returns false for a null member, a missing database or an
     * exception.
     */
    public boolean deleteMemberById(ChatMember contacts) {
        if (contacts == null) {
            return false;
        }

        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            if (database != null) {
                database.delete("t_chat_members", "m_id" + " = " + contacts.getId(), null);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    public List<ChatMember> getAllGroupMembers() {
        List<ChatMember> groupMemberList = new ArrayList<ChatMember>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);
            if (database != null) {
                cursor = database.query("t_chat_members", membersColumns, null, null, null, null, null);

                // moveToFirst is false on an empty result, so the caller gets an empty list rather
                // than null.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        groupMemberList.add(get(cursor));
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

        return groupMemberList;
    }

    /**
     * Removes every member of the given group, comparing the id as a quoted string against
     * m_member_group_id; a null id is ignored.
     */
    public void deleteMembersByID(Long groupId) {
        if (groupId == null) {
            return;
        }
        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            if (database != null) {
                database.delete("t_chat_members", "m_member_group_id" + " = '" + groupId + "'", null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Matches m_chatjid, the column insert fills from getMemberJid, and returns the first matching
     * row, or null when none matches or the query fails.
     */
    public ChatMember getMemberByNumber(String _number) {
        ChatMember resultGroupMember = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);
            if (database != null) {
                String whereClause = "m_chatjid" + "=?";

                // String.valueOf turns a null number into the text "null", so a null argument
                // searches for that literal rather than for SQL NULL.
                cursor = database.query("t_chat_members", membersColumns, whereClause, new String[]{String.valueOf(_number)}, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    resultGroupMember = new ChatMember(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultGroupMember;
    }


    public void deleteAllMembers() {
        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            if (database != null) {
                database.delete("t_chat_members", null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Uses the same group filter as deleteMembersByID, so for one id it returns exactly the rows
     * that method would remove. An empty list means either no members or a failed query.
     */
    public List<ChatMember> getGroupMembersById(Long id) {
        List<ChatMember> groupMemberList = new ArrayList<ChatMember>();

        Cursor cursor = null;
        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);
            if (database != null) {
                String sql = "m_member_group_id" + "='" + id + "'";

                cursor = database.query("t_chat_members", membersColumns, sql, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        groupMemberList.add(new ChatMember(cursor));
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

        return groupMemberList;
    }

    // Returns the member stored for the given uid, inserting a new one if none exists.
    public ChatMember createAndGet(String _cuid) {
        ChatMember resultGroupMember = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);

            // With no database, null is returned and nothing is inserted.
            if (database == null) {
                return resultGroupMember;
            }
            String where = "(" + "m_member_chat_uid" + " = ?)";
            cursor = database.query("t_chat_members", membersColumns, where, new String[]{String.valueOf(_cuid)}, null, null, null);

            if (cursor == null) {
                return resultGroupMember;
            }

            // When several rows share the uid, the first one wins. Otherwise a new member carrying
            // only the uid is passed to insert, which sets its id from the new row. A failed
            // insert is only logged, so the returned object can be one that was never stored.
            if (cursor.moveToFirst()) {
                resultGroupMember = get(cursor);
            } else {
                resultGroupMember = new ChatMember();
                resultGroupMember.setGroupUid(_cuid);

                insert(resultGroupMember);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultGroupMember;
    }

    /**
     * Selects rows whose stored role equals MemberRole.DELETED.ordinal(); the comparison is
     * numeric because insert stores ordinal().
     */
    public List<ChatMember> getDeletedMembers() {
        List<ChatMember> groupMemberList = new ArrayList<ChatMember>();

        Cursor cursor = null;
        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);
            if (database != null) {
                String sql = "(" + "m_memberrole" + " = " + MemberRole.DELETED.ordinal() + ")";

                cursor = database.query("t_chat_members", membersColumns, sql, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        groupMemberList.add(get(cursor));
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

        return groupMemberList;
    }
}
