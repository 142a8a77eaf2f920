/*
 * Stores and reads call-history entries in the "recents" SQLite table, getting a readable or
 * writable database from GetDBHelper on each call. Every query uses the same column list, and one
 * private mapper turns each row into a ZangiRecent, loading any linked group through the engine's
 * storage service. Most history lookups keep only rows whose startTime is within the last
 * 2629746000 ms (about 30.4 days), newest first. Other writes insert a whole entry, delete rows,
 * or update one column matched by call id, network id or row id, and status and call-name changes
 * post an UPDATE_RECENT_LIST notification. Exceptions are caught and logged, so failures show up
 * as null, an empty list, false or an unchanged table.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.recent.RecentStatus;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class RecentDao {

	/**
	 * Projection used by every query here; the mapper looks columns up by name, so their order
	 * does not matter.
	 */
	public final String[] columns = { "id", "startTime", "endTime", "status",
			"number", "email", "e164number", "call_traffic", "call_id","network_id","network_call_name","recent_back_termination","recent_group_fled_uid" };

	private static final String TAG = "RecentDao";
	private Context context;

	public RecentDao(Context _context) {
		context = _context;
	}

	/**
	 * The cursor must already be on a row. Fields other than back-termination and group are read
	 * only when the id column is present. A stored back-termination of 1 means true and any other
	 * int means false. A group id of -1, which insert writes when there is no group, leaves the
	 * group unset. Any other group id triggers a storage lookup, one per mapped row.
	 */
	private ZangiRecent get(Cursor cursor) {
		ZangiRecent recent = new ZangiRecent();
		int idPos = cursor.getColumnIndex("id");
		int statusPos = cursor.getColumnIndex("status");
		int startTimePos = cursor.getColumnIndex("startTime");
		int endTimePos = cursor.getColumnIndex("endTime");
		int numberPos = cursor.getColumnIndex("number");
		int emailPos = cursor.getColumnIndex("email");
		int e164numberPos = cursor.getColumnIndex("e164number");
		int callTrafficPos = cursor.getColumnIndex("call_traffic");
		int callIdPos = cursor.getColumnIndex("call_id");
        int networkIDPos = cursor.getColumnIndex("network_id");
        int networkCallNamePos = cursor.getColumnIndex("network_call_name");
        int recentBackTerminationPos = cursor.getColumnIndex("recent_back_termination");
		int recentGroupFieldIdPos = cursor.getColumnIndex("recent_group_fled_uid");

		if (idPos != -1) {
			recent.setId(cursor.getLong(idPos));
		}
		if (idPos != -1) {
			recent.setStatus(RecentStatus.getEnum(cursor.getInt(statusPos)));
		}
        if (idPos != -1) {
            recent.setStartTime(cursor.getLong(startTimePos));
        }
        if (idPos != -1) {
            recent.setEndTime(cursor.getLong(endTimePos));
        }
		if (idPos != -1) {
			recent.setDisplayNumber(cursor.getString(numberPos));
		}
		if (idPos != -1) {
			recent.setEmail(cursor.getString(emailPos));
		}
		if (idPos != -1) {
			recent.setE164Number(cursor.getString(e164numberPos));
		}
		if (idPos != -1) {
			recent.setCallTrafficBytes(cursor.getInt(callTrafficPos));
		}
		if (idPos != -1) {
			recent.setCallId(cursor.getString(callIdPos));
		}
		if (idPos != -1) {
			recent.setNetworkId(cursor.getLong(networkIDPos));
		}
		if (idPos != -1) {
			recent.setNetworkCallName(cursor.getString(networkCallNamePos));
		}
		if (recentBackTerminationPos != -1) {
			int backtTermination = cursor.getInt(recentBackTerminationPos);
			recent.setBackTermination(backtTermination == 1 ? true : false);
		}
		if (recentGroupFieldIdPos != -1) {
			long id = cursor.getLong(recentGroupFieldIdPos);
			if (id != -1) {
				recent.setGroup(ZangiEngine.getInstance().getStorageService().getGroup(id));
			}
		}
		return recent;
	}

	/**
	 * Deletes the row whose primary id equals the string. A missing id deletes nothing, and errors
	 * are only logged.
	 */
	public void delete(String id) {
		try {
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			if (db != null) {
				db.delete("recents", "id = ?", new String[]{id});
				Log.e(TAG,"!!!!!Delete Recent" + id);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Empties the whole table; a null database skips the delete silently.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			if (db != null) {
				db.delete("recents", null, null);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Returns the newest entry with this call id that started inside the window, or null when none
	 * matches, the database is null, or the query throws. Sorting by startTime DESC and taking the
	 * first row picks the latest when several rows share a call id.
	 */
	public ZangiRecent getRecentByCallId(String callId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ZangiRecent recent = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db != null) {
				// only recents from roughly the last month
				final String[] whereArgs = {callId, String.valueOf(System.currentTimeMillis() - 2629746000L)};
				String where = "(call_id = ? AND startTime>= ? )";
				cursor = db.query("recents", columns, where, whereArgs,
						null, null, "startTime DESC");
				if (cursor != null && cursor.moveToFirst()) {
					recent = get(cursor);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recent;
	}

	/**
	 * Works like getRecentByCallId but matches the stored group id. The -1 check returns null
	 * early because insert stores -1 for entries without a group, so a -1 query would otherwise
	 * match every group-less entry. The argument must not be null, since comparing it with -1
	 * unboxes it before the try block.
	 */
	public ZangiRecent getRecentByGroupFieldId(Long groupFieId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ZangiRecent recent = null;
		if (groupFieId == -1) {
			return null;
		}
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db != null) {
				long oldTime = System.currentTimeMillis() - 2629746000L;
				final String[] whereArgs = {String.valueOf(groupFieId), String.valueOf(oldTime)};
				String where = "(recent_group_fled_uid = ? AND startTime>= ? )";
				cursor = db.query("recents", columns, where, whereArgs,
						null, null, "startTime DESC");
				if (cursor != null && cursor.moveToFirst()) {
					recent = get(cursor);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return recent;
	}


	/**
	 * Returns every entry started within the window, newest first. The cutoff is computed at call
	 * time and written into the where clause as a number. The result is an empty list, never null,
	 * when there are no rows or an error occurs.
	 */
	public List<ZangiRecent> getRecentHistory() {
		List<ZangiRecent> recentsList = new ArrayList<ZangiRecent>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db != null) {
                String where = "startTime >= " + (System.currentTimeMillis() - 2629746000L);
                cursor = db.query("recents", columns, where, null,
				null, null, "startTime DESC");
				if (cursor != null && cursor.moveToFirst()) {
					do {
						recentsList.add(get(cursor));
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
		return recentsList;
	}

	/**
	 * Looks up by E.164 number, adding a leading "+" when missing, so "123" is queried as "+123".
	 * A null argument throws before the try block. The loop maps each matching row and keeps the
	 * last one. There is no ordering or time window, so with several matches the row returned is
	 * whichever SQLite yields last.
	 */
	public ZangiRecent getRecentInfo(String e164num) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ZangiRecent recent = null;

		if (!e164num.startsWith("+")) {
			e164num = "+" + e164num;
		}

		try {
			db = GetDBHelper.getReadableDb(context);
			String where = "e164number = ?";
			if (db != null) {
				cursor = db.query("recents", columns, where, new String[]{e164num},
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						recent = get(cursor);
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
		return recent;
	}

	/**
	 * Same window and order as getRecentHistory, restricted to rows whose status equals the MISSED
	 * id.
	 */
	public List<ZangiRecent> getRecentMissedHistory() {
		List<ZangiRecent> recentsList = new ArrayList<ZangiRecent>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db != null) {
                long oldTime = System.currentTimeMillis() - 2629746000L;
				String where = "(status = " + RecentStatus.MISSED.getId() + " AND startTime >= " + oldTime + ")";
				cursor = db.query("recents", columns, where, null,
						null, null, "startTime DESC");
				if (cursor != null && cursor.moveToFirst()) {
					do {
						recentsList.add(get(cursor));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return recentsList;
	}

	/**
	 * Sets endTime on every row with this call id; no match changes nothing. Any exception,
	 * including one from a null database, is logged and dropped.
	 */
	public void updateRecentEndTime(long time, String callId) {
		try {
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			ContentValues endTimeValues = new ContentValues();
			endTimeValues.put("endTime", time);
			db.update("recents", endTimeValues, "call_id = ?", new String[]{String.valueOf(callId)});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Updates status on all rows with the call id, then posts UPDATE_RECENT_LIST so listeners
	 * reload. The post sits inside the try, so a failed update skips the notification.
	 */
	public void updateRecentStatus(long recentStatus, String callId) {
		try {
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			ContentValues statusValues = new ContentValues();
			statusValues.put("status", recentStatus);
			db.update("recents", statusValues, "call_id = ?", new String[]{String.valueOf(callId)});
			NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_LIST, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Stores the traffic byte count on every row with this call id; failures are only logged.
	 */
	public void updateRecentCallTraffic(long traffic, String callId) {
		try {
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			ContentValues endTimeValues = new ContentValues();
			endTimeValues.put("call_traffic", traffic);
			db.update("recents", endTimeValues, "call_id = ?", new String[]{String.valueOf(callId)});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Runs on a new thread and returns at once, so the change may not be visible yet when the
	 * caller continues. It first maps every entry with this network id. It then issues one update
	 * per mapped entry, each setting the new name on all rows with that network id; with no
	 * matches nothing is written. The notification is posted after both phases, whether or not
	 * they failed.
	 */
	public void updateRecentCallNameByNetworkId(final Long networkId, final String dnsName) {
		new Thread(() -> {
			List<ZangiRecent> recentsList = new ArrayList<>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = GetDBHelper.getReadableDb(context);
				if (db != null) {
					String where = "network_id = " + networkId;
					cursor = db.query("recents", columns, where, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							recentsList.add(get(cursor));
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
			try {
				for (ZangiRecent recent : recentsList) {
					SQLiteDatabase writeDB = GetDBHelper.getWritableDb(context);
					ContentValues cv = new ContentValues();
					cv.put("network_call_name", dnsName);
					writeDB.update("recents", cv, "network_id='" + recent.getNetworkId() + "'", null);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_LIST, null);
		}).start();
	}

	/**
	 * Returns false for null input, on any exception, or when SQLite's insert returns a row id of
	 * 0 or less; failed inserts give -1. A null status throws inside the try and also yields
	 * false. Missing values get defaults: empty call id and call name, network id 0, and group id
	 * -1, the value get() and getRecentByGroupFieldId treat as no group. A null or empty E.164
	 * number falls back to the display number, so getRecentInfo can still find the entry by that
	 * number.
	 */
	public boolean insert(ZangiRecent recent) {
		if (recent == null) {
			return false;
		}
		boolean result = false;
		try {
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			ContentValues values = new ContentValues();
			values.put("status", recent.getStatus().getId());
			values.put("startTime", recent.getStartTime());
            values.put("endTime", recent.getEndTime());
			values.put("number", recent.getDisplayNumber());
			values.put("email", recent.getEmail());
			values.put("e164number", recent.getE164Number() == null || "".equals(recent.getE164Number()) ? recent.getDisplayNumber() : recent.getE164Number());
			values.put("call_traffic", recent.getCallTrafficBytes());
			values.put("call_id", recent.getCallId() != null ? recent.getCallId() : "");
            values.put("network_call_name", recent.getNetworkCallName() != null ? recent.getNetworkCallName() : "");
            values.put("network_id", recent.getNetworkId() != null ? recent.getNetworkId() : 0);
            values.put("recent_group_fled_uid", recent.getGroup() != null ? recent.getGroup().getFiledId() : -1);
			if (recent.isBackTermination()) {
				values.put("recent_back_termination", 1);
			} else {
				values.put("recent_back_termination", 0);
			}
            result = db.insert("recents", null, values) > 0 ? true : false;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return result;
	}

    /**
     * Sets the group id on the row with this primary id. Passing -1 makes get() treat the entry as
     * having no group.
     */
    public void updateRecentGroupFieldId(long groupFieldId, long recentId) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues endTimeValues = new ContentValues();
            endTimeValues.put("recent_group_fled_uid", groupFieldId);
            db.update("recents", endTimeValues, "id='" + recentId + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

	/**
	 * True when at least one row has this call id, whatever its start time. False on no match, a
	 * null database, or an error.
	 */
	public boolean isRecentExist(String callId) {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = GetDBHelper.getReadableDb(context);
			if (db != null) {
                String where = "(call_id = ?)";
                cursor = db.query("recents", columns, where, new String[]{String.valueOf(callId)},null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
}
