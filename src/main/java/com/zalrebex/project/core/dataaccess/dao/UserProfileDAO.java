/*
 * Reads and writes rows of the user_profile table, turning each row into a Profile through
 * get(Cursor) on the way out and through ContentValues or a compiled INSERT on the way in. Each
 * method asks GetDBHelper for a database on every call, and no connection is kept between calls.
 * Most methods log failures instead of throwing, so callers get an empty list, null, zero or no
 * write. List and map readers pass their cursors to the two fill helpers and close the cursor in a
 * finally block. multiInsert batches new rows in one transaction and sends ids that already exist
 * to update.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserProfileDAO {
	
	private final String TAG = UserProfileDAO.class.getSimpleName();
	private Context context;
	private final String ORDER_BY = "id ASC";
	/**
	 * Projection used by every query here. get(Cursor) looks up each of these names, so any cursor
	 * handed to it must include all seven.
	 */
	public final String[] columns = {"id", "first_name", "last_name",
										"photo_hash", "profile_state",
										"cont_extid", "TABLE_USER_PROFILE_PATH"};
	
	public UserProfileDAO(Context context) {
		this.context = context;
	}
	
	/**
	 * Builds a full row, id included. user must be a decimal string, because Long.valueOf throws
	 * NumberFormatException otherwise; for example, "12345" is stored as 12345L.
	 */
	private ContentValues constructUserProfileValues(Profile profile, String user){
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", Long.valueOf(user));
		contentValues.put("first_name", profile.getFirstName());
		contentValues.put("last_name", profile.getLastName());
		contentValues.put("photo_hash", profile.getImg());
		contentValues.put("profile_state", profile.getState());
		contentValues.put("cont_extid", profile.getContExtId());
        contentValues.put("TABLE_USER_PROFILE_PATH", profile.getPath());
		return contentValues;
	}

	/**
	 * Steps through the cursor from the first row to the last, converting each row with get. A
	 * null or empty cursor gives an empty list. The caller still owns the cursor and must close
	 * it.
	 */
	private List<Profile> fillProfileByCursor(Cursor cursor) {
		List<Profile> result = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				result.add(get(cursor));
				cursor.moveToNext();
			}
		}
		return result;
	}
	
	/**
	 * Keys each profile by cont_extid in a TreeMap, so entries come back in ascending ext id
	 * order, and a later row with the same ext id replaces an earlier one. Unlike the list helper,
	 * this returns null rather than an empty map when there are no rows.
	 */
	private Map<Long, Profile> fillProfileExtIdByCursor(Cursor cursor) {
		Map<Long, Profile> result = null;
		if (cursor != null && cursor.moveToFirst()) {
			result = new TreeMap<>();
			while (!cursor.isAfterLast()) {
				 Profile profile = get(cursor);
				 result.put(profile.getContExtId(), profile);
				cursor.moveToNext();
			}
		}
		return result;
	}
	
	/**
	 * A null where clause deletes every row. Errors are only logged.
	 */
	public void deleteAll() {
		try{
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			if (db != null) {
				db.delete("user_profile", null, null);
			}
		}catch(Exception e){
			Log.e(TAG, "PROF_ILE " + e.getMessage());
		}
	}
	
	/**
	 * Returns the number of rows removed. It is 0 when the database is unavailable, nothing
	 * matched, or the delete threw.
	 */
	public int deleteProfileById(String _id) {
		int deletedRowCount = 0;
		try{
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			if (db != null) {
				String where = "(id = ?)";
				deletedRowCount = db.delete("user_profile", where, new String[]{_id});	
			}
		}catch(Exception e){
			Log.e(TAG, "PROF_ILE " + e.getMessage());
		}
		return deletedRowCount;
	}
	
    /**
     * Maps the row the cursor currently points at, so the caller must position the cursor first.
     * The id is read as a string and passed to the Profile constructor.
     */
    public Profile get(Cursor cursor) {
    	int columnIndexForiId = cursor.getColumnIndex("id");
    	int columnIndexForFirstName = cursor.getColumnIndex("first_name");
    	int columnIndexForLastName = cursor.getColumnIndex("last_name");
    	int columnIndexForPhotoHAsh = cursor.getColumnIndex("photo_hash");
    	int columnIndexForState = cursor.getColumnIndex("profile_state");
    	int columnIndexForContExt = cursor.getColumnIndex("cont_extid");
        int columnIndexForPath = cursor.getColumnIndex("TABLE_USER_PROFILE_PATH");

    	Profile profile = new Profile(cursor.getString(columnIndexForiId));
    	profile.setFirstName(cursor.getString(columnIndexForFirstName));
    	profile.setLastName(cursor.getString(columnIndexForLastName));
    	profile.setImg(cursor.getString(columnIndexForPhotoHAsh));
    	profile.setState(cursor.getInt(columnIndexForState));
    	profile.setContExtId(cursor.getLong(columnIndexForContExt));
        profile.setPath(cursor.getString(columnIndexForPath));
    	return profile;
    }

	/**
	 * No ORDER BY is passed, so row order is whatever SQLite returns. result is replaced only
	 * after filling completes, so any exception leaves the empty list.
	 */
	public List<Profile> getAllProfiles() {
		List<Profile> result = new ArrayList<>();
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db == null) {
			    return result;
            }
			cursor = db.query("user_profile", columns, null, null, null, null, null);
			result = fillProfileByCursor(cursor);
		} catch (Exception e) {
			Log.e(TAG, "filed to get all profiles" + e.getMessage());
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Same flow as getAllProfiles, except that rows are filtered by the profile_state condition
	 * below.
	 */
	public List<Profile> getUnfinishedProfiles() {
		List<Profile> result = new ArrayList<>();
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db == null) {
			    return result;
            }
			String where = "(profile_state <>  + 2 OR profile_state <>  + 2)";
			cursor = db.query("user_profile", columns, where, null, null, null, null);
			result = fillProfileByCursor(cursor);
		} catch (Exception e) {
			Log.e(TAG, "filed to get all profiles" + e.getMessage());
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;		
	}

	/**
	 * Passes the key through getNumberFromJidWithoutPlus before comparing it with id, and maps
	 * only the first matching row. Returns null when nothing matches, the database is unavailable,
	 * or the query throws.
	 */
	public Profile getUserProfile(String key) {
		key = ZangiEngineUtils.getNumberFromJidWithoutPlus(key);
		Profile profile = null;
		String where = "(id = ?)";
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db == null) {
			    return null;
            }
			cursor = db.query("user_profile", columns, where, new String[]{key}, null, null, null);
			if (cursor == null) {
			    if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
				return null;
			}
			if(cursor.moveToFirst()){ 
				profile = get(cursor); 
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return profile;
	}
	
	/**
	 * Overwrites every column except id in the row whose id equals _jid. Here _jid is compared
	 * exactly as given, with no normalization or number parsing.
	 */
	public void update(Profile _profile, String _jid) {
		try{
			SQLiteDatabase mydb = GetDBHelper.getWritableDb(context);
			ContentValues contentValues  = new ContentValues();
			contentValues.put("first_name", _profile.getFirstName());
			contentValues.put("last_name", _profile.getLastName());
			contentValues.put("photo_hash", _profile.getImg());
			contentValues.put("profile_state", _profile.getState());
			contentValues.put("cont_extid", _profile.getContExtId());
			contentValues.put("TABLE_USER_PROFILE_PATH", _profile.getPath());
			mydb.update("user_profile", contentValues, "id=?", new String[]{_jid});
		}catch(Exception e){
			Log.e(TAG, "PROF_ILE " + e.getMessage());
		}
	}

	/**
	 * Null or empty input is logged and ignored.
	 */
	public void multiInsert(Collection<Profile> profileList) {
		if (profileList == null || profileList.isEmpty()) {
			Log.e(TAG, "PROF_ILE multiInsert on empty list");
			return;
		}
		SQLiteStatement insert = null;
		boolean transactionStarted = false;
		SQLiteDatabase ownDb = GetDBHelper.getWritableDb(context);
		try {
			insert = ownDb.compileStatement("INSERT INTO user_profile ("
					+"id,"
					+"first_name,"
					+"last_name,"
					+"photo_hash,"
					+"profile_state,"
					+"cont_extid,"
					+"TABLE_USER_PROFILE_PATH)"
					+" VALUES (?,?,?,?,?,?,?)");
			// The inserts share one transaction. If any step throws, the catch skips
			// setTransactionSuccessful, so endTransaction in finally rolls those inserts back.
			if (ownDb.isOpen()) {
				ownDb.beginTransaction();
				transactionStarted = true;
				for (Profile profile : profileList) {
					if(profile != null && profile.getKey() != null) {
						// profiles already stored are updated instead of inserted
						if (getUserProfile(profile.getKey()) != null) {
							update(profile, profile.getKey());
							continue;
						}
						// Bindings on a compiled statement persist between executions, so they are
						// cleared for each profile.
						insert.clearBindings();
						if (profile.getKey() != null) {
							// The key must be a decimal string. A non-numeric key throws
							// NumberFormatException here, which ends the loop and rolls back the
							// batch.
							insert.bindLong(1, Long.parseLong(profile.getKey()));
						} else {
							insert.bindNull(1);
						}
						if (profile.getFirstName() != null) {
							insert.bindString(2, profile.getFirstName());
						} else {
							insert.bindNull(2);
						}		
						if (profile.getLastName() != null) {
							insert.bindString(3, profile.getLastName());
						} else {
							insert.bindNull(3);
						}	
						if (profile.getImg() != null) {
							insert.bindString(4, profile.getImg());
						} else {
							insert.bindNull(4);
						}			
						// State is bound directly as a long, with no null branch.
						insert.bindLong(5, profile.getState());
						if (profile.getContExtId() != null) {
							insert.bindLong(6, profile.getContExtId());
						} else {
							insert.bindNull(6);
						}
						if (profile.getPath() != null) {
							insert.bindString(7, profile.getPath());
						} else {
							insert.bindNull(7);
						}
						insert.executeInsert();
					}
				}
				// Reached only after the whole loop finishes without an exception.
				ownDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, "PROF_ILE " + e.getMessage(), e);
		} finally {
			// endTransaction runs only when beginTransaction did, because ending a transaction
			// that was never started throws.
			if (transactionStarted) {
				ownDb.endTransaction();
			}
			if (insert != null) {
				insert.close();
			}
		}
	}
	
	/**
	 * Returns without writing when user contains "gid". Otherwise it inserts a full row, and user
	 * must parse as a long to become the id.
	 */
	public void saveUserProfileValues(Profile profile, String user){
		if(user.contains("gid")){
			return;
		}
		try{
			SQLiteDatabase mydb = GetDBHelper.getWritableDb(context);
			mydb.insert("user_profile", null, constructUserProfileValues(profile, user));
		}catch(Exception e){
			Log.e(TAG, "PROF_ILE " + e.getMessage());
		}
	}

	/**
	 * Matches id exactly, so _number must already be in stored form. Unlike getUserProfile, no
	 * normalization is applied.
	 */
	public List<Profile> searchProfileByNumber(String _number) {
		List<Profile> result = new ArrayList<>();
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db == null) {
			    return result;
            }
			String where = "(id = ? )";
			cursor = db.query("user_profile", columns, where, new String[]{_number}, null, null, null);
			result = fillProfileByCursor(cursor);
		} catch (Exception e) {
			Log.e(TAG, "searchProfileByNumber _number = " + _number + " Exception = " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Prefix search: the pattern is _key followed by %, matched against "first last", first_name
	 * and last_name, plus id when _withNumber is true. For example, _key "An" matches the first
	 * name "Anna". SQLite LIKE ignores ASCII case, and any % or _ inside _key acts as a wildcard.
	 * Returns null when the database is unavailable, nothing matches, or the query throws.
	 */
	public Map<Long, Profile> searchProfileExtIds(String _key, boolean _withNumber) {
		Map<Long, Profile> result = null;
		SQLiteDatabase db;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db == null) {
			    return result;
            }
			String pattern = _key + "%";
			String where = "(first_name|| ' ' ||last_name like ? " + " or id like ? " + " or " + 
					"first_name like ? " + " or " + 
					"last_name like ? )";
			String[] whereArgs = {pattern, pattern, pattern, pattern};
			
			// Drops the id clause together with its argument, so the three placeholders still
			// match the three arguments.
			if(!_withNumber) {
				where = "(first_name|| ' ' ||last_name like ? " + " or " + 
                        "first_name like ? " + " or " + 
                        "last_name like ? )";
				whereArgs = new String[]{pattern, pattern, pattern};
			}
			
			cursor = db.query("user_profile", columns, where, whereArgs, null, null, null);
			result = fillProfileExtIdByCursor(cursor);
		} catch (Exception e) {
			Log.e(TAG, "filed to get all profiles by extId" + e.getMessage());
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
