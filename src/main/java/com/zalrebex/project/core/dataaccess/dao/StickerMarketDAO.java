/*
 * Maps four tables (bucket, bucket_images, bucket_box and box_images) to and from the sticker
 * model objects. Reads build nested objects: each box row loads its box images, and each box image
 * then queries bucket_images for its linked image, so every row adds more queries.
 * saveBucketWithAllData writes a bucket's images, boxes and box images in parent-before-child
 * order, so that each generated row id exists before a child row copies it. The remaining methods
 * delete rows or rewrite single bucket columns by id.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.dataaccess.DBConnector;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketBox;
import com.zalrebex.project.core.model.sticker.BucketBoxImage;
import com.zalrebex.project.core.model.sticker.BucketImage;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class StickerMarketDAO {
    /**
     * The aggregate query always yields one row, holding the largest sort_id in the bucket table.
     */
    private static final String NEW_SORT_ID_SQL = "Select max(sort_id) from bucket";
    private static final String TAG = StickerMarketDAO.class.getSimpleName();
    /**
     * Buckets with is_for_info 0 come before those with 1, and each group is ordered by ascending
     * sort_id. For example, (info 1, sort 1), (info 0, sort 5) and (info 0, sort 2) come back in
     * the order sort 2, sort 5, then the info bucket.
     */
    private static final String BUCKET_ORDER_BY = "is_for_info ASC , sort_id ASC";
    private Context context;

    public StickerMarketDAO(Context context) {
        this.context = context;
    }

    /**
     * These names are the projections used in the queries. The cursorTo methods look columns up by
     * these same names, and getColumnIndex returns -1 for any name that is not in the projection.
     */
    public static final String[] bucketColumns = {
            "id",
            "key",
            "title",
            "path",
            "downloaded",
            "fake",
            "show",
            "sort_id",
            "is_sticker_seen",
            "is_for_info",
    };

    public static final String[] bucketImagesColumns = {
            "id",
            "bucket_id",
            "title",
            "path",
    };

    public static final String[] boxColumns = {
            "id",
            "bucket_id",
            "row_count",
            "column_count",
    };

    /**
     * This table has no id column, so cursorToBucketBoxImage reads none and box image rows are
     * written without one.
     */
    public static final String[] boxImagesColumns = {
            "box_id",
            "image_id",
            "x_count",
            "y_count",
            "x_position",
            "y_position",
            "file_path",
    };


    private ContentValues constructBoxImageContentValues(BucketBoxImage boxImage) {
        ContentValues values = new ContentValues();
        values.put("box_id", boxImage.getBoxId());
        values.put("image_id", boxImage.getImageId());
        values.put("x_count", boxImage.getxCount());
        values.put("y_count", boxImage.getyCount());
        values.put("x_position", boxImage.getxPosition());
        values.put("y_position", boxImage.getyPosition());
        values.put("file_path", boxImage.getFilePath());
        return values;
    }

    private ContentValues constructBucketBoxContentValues(BucketBox box) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", box.getBucketId());
        values.put("row_count", box.getRowCount());
        values.put("column_count", box.getColumnCount());
        return values;
    }

    /**
     * Booleans are stored as 1 or 0. id is not written, so updateBucket selects the row through
     * its where clause and never changes the id.
     */
    private ContentValues constructBucketContentValues(Bucket bucket) {
        ContentValues values = new ContentValues();
        values.put("key", bucket.getKey());
        values.put("title", bucket.getTitle());
        values.put("path", bucket.getPath());
        values.put("downloaded", bucket.isDownloaded() ? 1 : 0);
        values.put("is_for_info", bucket.isForInfoOnly() ? 1 : 0);
        values.put("is_sticker_seen", bucket.isStickerSeen() ? 1 : 0);
        values.put("fake", bucket.isFake() ? 1 : 0);
        values.put("show", bucket.isShow() ? 1 : 0);
        values.put("sort_id", bucket.getSortId());
        return values;
    }

    private ContentValues constructBucketImageContentValues(BucketImage bucketImage) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", bucketImage.getBucketId());
        values.put("title", bucketImage.getTitle());
        values.put("path", bucketImage.getPath());
        return values;
    }

    // Data -> model

    private BucketBoxImage cursorToBucketBoxImage(Cursor cursor) {
        // Only the column values are copied here. The linked image is attached later by
        // fillBucketBoxImagesWithQuery.
        BucketBoxImage boxImage = new BucketBoxImage();
        boxImage.setBoxId(cursor.getInt(cursor.getColumnIndex("box_id")));
        boxImage.setImageId(cursor.getInt(cursor.getColumnIndex("image_id")));
        boxImage.setxCount(cursor.getInt(cursor.getColumnIndex("x_count")));
        boxImage.setyCount(cursor.getInt(cursor.getColumnIndex("y_count")));
        boxImage.setxPosition(cursor.getInt(cursor.getColumnIndex("x_position")));
        boxImage.setyPosition(cursor.getInt(cursor.getColumnIndex("y_position")));
        boxImage.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

        return boxImage;
    }

    private BucketBox cursorToBucketBox(Cursor cursor) {
        BucketBox box = new BucketBox();
        box.setId(cursor.getInt(cursor.getColumnIndex("id")));
        box.setBucketId(cursor.getInt(cursor.getColumnIndex("bucket_id")));
        box.setRowCount(cursor.getInt(cursor.getColumnIndex("row_count")));
        box.setColumnCount(cursor.getInt(cursor.getColumnIndex("column_count")));

        return box;
    }

    private Bucket cursorToBucket(Cursor cursor) {
        Bucket bucket = new Bucket();
        bucket.setId(cursor.getInt(cursor.getColumnIndex("id")));
        bucket.setKey(cursor.getInt(cursor.getColumnIndex("key")));
        bucket.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        bucket.setPath(cursor.getString(cursor.getColumnIndex("path")));
        // Only a stored value of exactly 1 reads as true. Any other number reads as false.
        bucket.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")) == 1);
        bucket.setForInfoOnly(cursor.getInt(cursor.getColumnIndex("is_for_info")) == 1);
        bucket.setStickerSeen(cursor.getInt(cursor.getColumnIndex("is_sticker_seen")) == 1);
        bucket.setFake(cursor.getInt(cursor.getColumnIndex("fake")) == 1);
        bucket.setShow(cursor.getInt(cursor.getColumnIndex("show")) == 1);
        // sort_id is read as an int and turned into a long through its decimal text. For example,
        // 7 becomes "7" and then 7L.
        bucket.setSortId(Long.parseLong(String.valueOf(cursor.getInt(cursor.getColumnIndex("sort_id")))));

        return bucket;
    }

    private BucketImage cursorToBucketImage(Cursor cursor) {
        BucketImage bucketImage = new BucketImage();
        bucketImage.setId(cursor.getInt(cursor.getColumnIndex("id")));
        bucketImage.setBucketId(cursor.getInt(cursor.getColumnIndex("bucket_id")));
        bucketImage.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        bucketImage.setPath(cursor.getString(cursor.getColumnIndex("path")));

        return bucketImage;
    }

    // Get Data From Db
    private List<BucketBoxImage> fillBucketBoxImagesWithQuery(List<BucketBoxImage> boxImages, Cursor cursor) {
        // Each row runs one more query, getBucketImageById, while this cursor is still open. The
        // image stays null when no bucket_images row has that id.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BucketBoxImage boxImage = this.cursorToBucketBoxImage(cursor);
                boxImage.setImage(this.getBucketImageById(boxImage.getImageId()));
                boxImages.add(boxImage);
                cursor.moveToNext();
            }
        }

        return boxImages;
    }

    /**
     * Each box row loads its box images, and each box image loads its bucket image. A box with 3
     * images therefore costs 1 query for the box images plus 3 image lookups.
     */
    private List<BucketBox> fillBucketBoxesWithQuery(List<BucketBox> boxes, Cursor cursor){
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BucketBox box = this.cursorToBucketBox(cursor);
                box.setImages(this.getAllBucketBoxImagesByBoxId(box.getId()));
                boxes.add(box);
                cursor.moveToNext();
            }
        }

        return boxes;
    }

    private List<BucketImage> fillBucketImagesWithQuery(List<BucketImage> bucketImages, Cursor cursor){
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BucketImage bucketImage = this.cursorToBucketImage(cursor);
                bucketImages.add(bucketImage);
                cursor.moveToNext();
            }
        }

        return bucketImages;
    }

    /**
     * Rows are appended to the list passed in, and that same list is returned. Only bucket columns
     * are filled; this method does not load images or boxes.
     */
    private List<Bucket> fillBucketsWithQuery(List<Bucket> bucketList, Cursor cursor){
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Bucket bucket = this.cursorToBucket(cursor);
                bucketList.add(bucket);
                cursor.moveToNext();
            }
        }

        return bucketList;
    }

    private int getBucketNewSortId(){
        Cursor cursor = null;
        // The default of 1 is returned only when the query throws, because exceptions are ignored
        // here.
        int sortId = 1;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            cursor = db.rawQuery(NEW_SORT_ID_SQL, null);
            if(cursor.moveToFirst()) {
                // The value read is the current maximum sort_id as it stands; no offset is added.
                sortId = cursor.getInt(0);
            }
        } catch (Exception ignored) {
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return sortId;
    }

    public void deleteAllBucket() {
        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(this.context);
            if(database != null) {
                // Only bucket rows are deleted. No rows in bucket_images, bucket_box or box_images
                // are removed by this method.
                database.delete("bucket", null, null);
            }
        } catch (Exception ignored) {
            Log.e(TAG, ignored.getMessage());
        }
    }

    public void deleteBucketByBucketID(long bucketID) {
        try {
            SQLiteDatabase database = DBConnector.Companion.getDbConnector(this.context).getWritableDatabase();
            if(database != null) {
                // The match is on the key column, not on id, and the value is quoted. For example,
                // 42 gives the clause key = '42'. The connection comes from DBConnector rather
                // than GetDBHelper.
                database.delete("bucket", "key = '" + bucketID + "'", null);
            }
        } catch (Exception ignored) {
            Log.e(TAG, ignored.getMessage());
        }
    }

    public List<BucketBoxImage> getAllBucketBoxImagesByBoxId(int boxId) {
        List<BucketBoxImage> boxImages = new ArrayList<BucketBoxImage>();
        // For example, boxId 5 gives the clause (box_id = 5).
        String sqlQuery = "(box_id = " + boxId + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            cursor = db.query("box_images", boxImagesColumns, sqlQuery, null, null, null, null);
            // The fill finishes, including its nested queries, before the finally block closes the
            // cursor. There is no catch, so query errors reach the caller.
            return this.fillBucketBoxImagesWithQuery(boxImages, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<BucketBox> getAllBucketBoxes(){
        List<BucketBox> boxes =  new ArrayList<BucketBox>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            // No where clause and no ordering are used, so every box row is returned in whatever
            // order the database gives. Each box is filled with its images.
            cursor = db.query("bucket_box", boxColumns, null, null, null, null, null);
            return this.fillBucketBoxesWithQuery(boxes, cursor);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public List<BucketBox> getAllBucketBoxesByBucketId(int bucketId) {
        String sqlQuery = "(bucket_id = " + bucketId + ")";
        List<BucketBox> boxes = new ArrayList<BucketBox>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            cursor = db.query("bucket_box", boxColumns, sqlQuery, null, null, null, null);
            return this.fillBucketBoxesWithQuery(boxes, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<BucketImage> getAllBucketImagesByBucketId(int bucketId) {
        String sqlQuery = "(bucket_id = " + bucketId + ")";
        List<BucketImage> bucketImages = new ArrayList<BucketImage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            cursor = db.query("bucket_images", bucketImagesColumns, sqlQuery, null, null, null, null);
            return this.fillBucketImagesWithQuery(bucketImages, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Bucket> getAllBuckets() {
        List<Bucket> countryList = new ArrayList<Bucket>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            // Only the bucket rows are loaded, in BUCKET_ORDER_BY order. The image and box lists
            // of each bucket are not filled here.
            cursor = db.query("bucket", bucketColumns, null, null, null, null, BUCKET_ORDER_BY);
            return this.fillBucketsWithQuery(countryList, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Bucket getBucketByKey(int key) {
        String sqlQuery = "(key = " + key + ")";
        Bucket bucket = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            cursor = db.query("bucket", bucketColumns, sqlQuery, null, null, null, null);

            // Only the first matching row is used. The result is null when no row matches or when
            // an exception is caught and logged as a warning.
            if (cursor.moveToFirst()) {
                bucket = this.cursorToBucket(cursor);
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bucket;
    }

    public BucketImage getBucketImageById(int id) {
        String sqlQuery = "(id = " + id + ")";
        BucketImage bucketImage = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);
            cursor = db.query("bucket_images", bucketImagesColumns, sqlQuery, null, null, null, null);
            // The result is null when no bucket_images row has this id.
            if (cursor.moveToFirst()) {
                bucketImage = this.cursorToBucketImage(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bucketImage;
    }

    public void saveBucket(Bucket bucket) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
            ContentValues values = this.constructBucketContentValues(bucket);
            // The row id returned by insert is discarded, so bucket.getId() is not updated with
            // it.
            db.insert("bucket", null, values);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The bucket must already carry its row id, since every child row stores bucket.getId().
     * Bucket images are inserted first so their new ids exist before box images copy them through
     * getImage().getId(). The steps run in one transaction, so an exception midway rolls back the
     * rows already inserted. The last step rewrites the bucket row itself.
     */
    public void saveBucketWithAllData(Bucket bucket) {
        SQLiteDatabase db = null;
        try {
            db = GetDBHelper.getWritableDb(this.context);
            db.beginTransaction();
            // Every child row below stores this same id, read once before any insert.
            int bucketId = bucket.getId();
            for(BucketImage bucketImage : bucket.getImages()) {
                bucketImage.setBucketId(bucketId);
                // SQLiteDatabase.insert returns the new row id as a long, or -1 when the row is
                // not inserted. The value is narrowed to int and stored on the model, where the
                // box image step reads it.
                bucketImage.setId(((Long)db.insert("bucket_images", null, this.constructBucketImageContentValues(bucketImage))).intValue());
            }

            for(BucketBox bucketBox : bucket.getBoxes()) {
                bucketBox.setBucketId(bucketId);
                // The box id must be set before its box images are written, because each one
                // copies it.
                bucketBox.setId(((Long)db.insert("bucket_box", null, this.constructBucketBoxContentValues(bucketBox))).intValue());

                for(BucketBoxImage bucketBoxImage : bucketBox.getImages()) {
                    bucketBoxImage.setBoxId(bucketBox.getId());
                    // getImage() must be one of the bucket images inserted above, so that its id
                    // is the new one. If it returns null, the exception ends the loop and the
                    // transaction is not marked successful.
                    bucketBoxImage.setImageId(bucketBoxImage.getImage().getId());
                    db.insert("box_images", null, this.constructBoxImageContentValues(bucketBoxImage));
                }
            }

            // updateBucket catches its own exceptions. A failure inside it therefore does not stop
            // setTransactionSuccessful from running.
            this.updateBucket(bucket);
            // This line is reached only when every insert above ran without throwing. Only then
            // does endTransaction commit the work.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // db stays null if getWritableDb throws. inTransaction makes sure endTransaction is
            // called only while a transaction is open.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public void setBucketSeenByKey(int _id, boolean _isSeen){
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
            ContentValues values = new ContentValues();
            values.put("is_sticker_seen", _isSeen ? 1 : 0);
            // Despite the method name, the parameter is matched against the id column, not key.
            db.update("bucket", values, "id=" + _id, null);
        } catch (Exception e){
            Log.e(TAG,"setBucketSeenByKey e = " + e.toString());
        }
    }

    public void updateBucket(Bucket bucket) {
        try {
            // The row is matched by id, and every bucket column except id is rewritten from the
            // model.
            String where = "id=" + bucket.getId();
            SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
            ContentValues values = this.constructBucketContentValues(bucket);
            db.update("bucket", values, where, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void updateBucketIsDownloaded(int bucketId, boolean isDownloaded) {
        // This method has no try/catch, so database errors reach the caller, as they do in the
        // three updaters below. When no row has this id, the update changes zero rows.
        SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
        ContentValues values = new ContentValues();
        values.put("downloaded", isDownloaded ? 1 : 0);
        db.update("bucket", values, "id=" + bucketId, null);
    }

    public void updateBucketIsFake(int bucketId, boolean isFake) {
        SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
        ContentValues values = new ContentValues();
        values.put("fake", isFake ? 1 : 0);
        db.update("bucket", values, "id=" + bucketId, null);
    }

    public void updateBucketIsShow(int bucketId, boolean isShow) {
        SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
        ContentValues values = new ContentValues();
        values.put("show", isShow ? 1 : 0);
        db.update("bucket", values, "id=" + bucketId, null);
    }

    public void updateBucketSortId(int bucketId, long sortId) {
        SQLiteDatabase db = GetDBHelper.getWritableDb(this.context);
        ContentValues values = new ContentValues();
        // sort_id is written as a long, although cursorToBucket reads it back through getInt.
        values.put("sort_id", sortId);
        db.update("bucket", values, "id=" + bucketId, null);
    }
}
