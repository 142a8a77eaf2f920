/*
 * Stores and reads RegistrationInfo rows in the users table of the common database, which it gets
 * from GetDBHelper. Every method is synchronized on the DAO instance, so calls through one
 * instance run one at a time. Failures are logged and yield null or no write.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.registr.RegistrationInfo;
import com.zalrebex.project.core.utils.Log;

public class UsersDao {
	
	private static final String TAG = UsersDao.class.getSimpleName();
	
	private Context context;
    /**
     * get ignores id and user_country, although every query fetches them.
     */
    public static final String[] columns = { "id", "user_id", "user_password", "is_generated_password", "user_country"};

    public UsersDao(Context context) {
        this.context = context;
    }

    /**
     * Builds the row without id and always sets user_country to an empty string, so update also
     * resets that column.
     */
    private synchronized ContentValues constructRegistrationInfoValues(RegistrationInfo registrationInfo) {
        ContentValues values = new ContentValues();
        values.put("user_id", registrationInfo.getUserId());
        values.put("user_password", registrationInfo.getPassword());
        values.put("is_generated_password", registrationInfo.getIsGeneratedPassword());
        values.put("user_country", "");
        return values;
    }
    
    /**
     * Maps the current cursor row. The caller must position the cursor first.
     */
    private synchronized RegistrationInfo get(Cursor cursor) {
    	RegistrationInfo registrationInfo = new RegistrationInfo();
    	int columnIndexForUserId = cursor.getColumnIndex("user_id");
    	int columnIndexForPassword = cursor.getColumnIndex("user_password");
    	int columnIndexForIsGeneratedPassword = cursor.getColumnIndex("is_generated_password");
    	registrationInfo.setUserId(cursor.getString(columnIndexForUserId));
    	registrationInfo.setPassword(cursor.getString(columnIndexForPassword));
    	registrationInfo.setIsGeneratedPassword(cursor.getInt(columnIndexForIsGeneratedPassword));
    	return registrationInfo;
    }
    
    /**
     * Returns the first row whose user_id matches. Returns null when there is none, the database
     * is unavailable, or the query throws.
     */
    public synchronized RegistrationInfo getRegistrationInfoByUserId(String userId) {
        RegistrationInfo registrationInfo = null;
        SQLiteDatabase database;
        Cursor cursor = null;
        try {
            database = GetDBHelper.getCommonReadableDb(context);
            if (database == null) {
                return null;
            }
            String where = "user_id=?";
            cursor = database.query("users",columns,where,new String[]{userId},null,null,null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                registrationInfo = get(cursor);
            }
        } catch(Exception e) {
        	Log.e(TAG, e.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return registrationInfo;
    }
    
    /**
     * Adds a new row without checking whether this user_id already exists.
     */
    public synchronized void insertRegistrationInfo(RegistrationInfo registrationInfo) {
    	try{
    		SQLiteDatabase mydb = GetDBHelper.getCommonWritableDb(context);
    		mydb.insert("users", null, constructRegistrationInfoValues(registrationInfo));
    	}catch(Exception e){
    		Log.e(TAG, e.getMessage());
    	}
    }
    
    /**
     * Rewrites the rows whose user_id matches. When no row matches, nothing changes and nothing is
     * inserted.
     */
    public synchronized void update(RegistrationInfo registrationInfo) {
        try {
				SQLiteDatabase mydb = GetDBHelper.getCommonWritableDb(context);
				mydb.update("users", constructRegistrationInfoValues(registrationInfo), "user_id=?", new String[]{registrationInfo.getUserId()});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

}
