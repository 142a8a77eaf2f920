/*
 * Stores and looks up blocked phone numbers in the blocked_numbers table, getting a database from
 * GetDBHelper on each call. Rows are read with the columns array and mapped to ZangiBlockNumber
 * objects by get(cursor), and they are written from ContentValues built out of the same objects.
 * Write methods catch any exception and only log it. The two read methods catch nothing and just
 * close their cursor, so query errors reach the caller.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiContactUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.util.ArrayList;
import java.util.List;

public class BlockNumberDAO {

	private static final String TAG = "BlockNumberDAO";
	
	private static final String BUCKET_ORDER_BY = "id ASC";
	
	private Context context;
	
	public BlockNumberDAO(Context context) {
		this.context = context;
	}
	
	/**
	 * Columns requested by both reads; get(cursor) looks them up by name, so their order here does
	 * not matter, but each must be present.
	 */
	public final String[] columns = { 
			"id", 
			"ext_field", 
			"number" };
	
	
	/**
	 * The id is not put, so on insert the database decides it.
	 */
	private ContentValues constructBlockContactContentValues(ZangiBlockNumber block) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("number", block.getBlockedNumber());
		contentValues.put("ext_field", block.getBlockedExField());
		return contentValues;
	}
	
	public void saveZangiBlockNumber(ZangiBlockNumber block){
		try{
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			// The row id returned by insert is not kept, so the passed object's id stays as it
			// was.
			db.insert("blocked_numbers", null, constructBlockContactContentValues(block));
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}

	}
	
	/**
	 * Finds the row by the object's id and rewrites id, ext_field and number from it; if no row
	 * has that id, nothing changes.
	 */
	public void update(ZangiBlockNumber block){
		try{
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			ContentValues values = new ContentValues();
			values.put("id", block.getId());
			values.put("ext_field", block.getBlockedExField());
			values.put("number", block.getBlockedNumber());
			db.update("blocked_numbers", values, "id='" + block.getId() + "'", null);
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	
	public void delete(String blockedNumber) {
		try{
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			if (db != null){
				// Removes every row whose number text equals the argument exactly, so the stored
				// form must match what the caller passes.
				db.delete("blocked_numbers", "number = ?", new String[] {blockedNumber});
				Log.e(TAG, "!!!!!Delete Recent" + blockedNumber);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void deleteAll() {
		try{
			SQLiteDatabase db = GetDBHelper.getWritableDb(context);
			if (db != null){
				db.delete("blocked_numbers", null, null);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	
	/**
	 * Normalises the digits first, then returns null early for a null input, a null conversion
	 * result, the literal "Volta Secure" compared ignoring case, or a value that is not numeric;
	 * only the first matching row is mapped.
	 */
	public ZangiBlockNumber getGetBlockNumber(String number){
		if (number == null){
			return null;
		}
		number = ZangiFileUtils.convertNumberArabicToEnglish(number);
		if(number==null){
			return null;
		}
		if (number.equalsIgnoreCase("Volta Secure"))
			return null;
		// Only numeric values reach the query below
		if (!ZangiContactUtils.isNumeric(number)){
			return null;
		}
		
		String queryString = "(number = " + number + ")";
		ZangiBlockNumber contact = null;
		Cursor cursor = null;
		
		// There is no catch here, so a failure to open the database or run the query propagates,
		// and the finally block still closes any cursor that was opened.
		try {
			SQLiteDatabase db = GetDBHelper.getReadableDb(context);
			cursor = db.query("blocked_numbers", columns, queryString, null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				contact = get(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contact;
	}
	
	/**
	 * Returns every row in the order the database yields, since no orderBy is passed; an empty
	 * table gives an empty list.
	 */
	public List<ZangiBlockNumber> getAllBlockContacts() {
        List<ZangiBlockNumber> buckets = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            cursor = db.query(
                    "blocked_numbers",
                    columns,
                    null,
                    null, null, null, null
            );

            // The finally block runs after fillBucketsWithQuery returns, so all rows are read
            // before the cursor closes.
            return fillBucketsWithQuery(buckets, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
	
	
	private List<ZangiBlockNumber> fillBucketsWithQuery(List<ZangiBlockNumber> buckets, Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				buckets.add(get(cursor));
				cursor.moveToNext();
			}
		}
		return buckets;
	}
	
	/**
	 * Reads the row the cursor currently points at without moving it. getColumnIndex gives -1 for
	 * a column the query did not select, which is why the columns array must include all three
	 * names.
	 */
	private ZangiBlockNumber get(Cursor cursor) {
		ZangiBlockNumber block = new ZangiBlockNumber();
		
		int idIndex = cursor.getColumnIndex("id");
		int blockedExfield = cursor.getColumnIndex("ext_field");
		int blockedNumber = cursor.getColumnIndex("number");
		
		block.setId(cursor.getLong(idIndex));
		block.setBlockedExField(cursor.getString(blockedExfield));
		block.setBlockedNumber(cursor.getString(blockedNumber));

		return block;
	}
}
