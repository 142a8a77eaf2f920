/*
 * Reads photos and videos from the device media store through the application context's content
 * resolver, and returns them either grouped into albums or as one flat mixed list. Photo and video
 * albums are kept in two final lists that also act as their own locks: photo albums are rebuilt on
 * every request, while video albums are loaded only when their list is empty, and clearCache
 * empties both. The flat list is cached in mItems after the first getItems or loadItems call and
 * is queried again only after clearItems resets it to null. One shared instance is created lazily
 * by getInstance.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.screens.sms.gallery.interfaces.IZangiGalleryService;
import com.zalrebex.project.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class implements the IZangiGalleryService interface to get fields from PhoneStorage. It can be used from any place to get fields.
 *  It is used as a singleton.
 *
 */
public class ZangiGalleryServiceImpl implements IZangiGalleryService {
    /**
     * Volatile so that a thread passing the unlocked first check in getInstance sees a fully built
     * instance published by another thread.
     */
    private static volatile ZangiGalleryServiceImpl sInstance = null;

    @Override
    public void clearItems() {
        // Set to null rather than emptied, because getItems and loadItems query the media store
        // again only when this field is null.
        mItems = null;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ZangiGalleryServiceImpl() {}

    public static IZangiGalleryService getInstance(){
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if(sInstance == null) {
            synchronized (ZangiGalleryServiceImpl.class) {
                if (sInstance == null) {
                    sInstance = new ZangiGalleryServiceImpl();
                }
            }
        }
        return sInstance;
    }

    // Array to store all an images and videos
    private List<ObjectType> mItems;

    @Override
    public ArrayList<AlbumEntry> getAllImagesAlbums() {
        // The list itself is the lock, so a reload here cannot interleave with clearCache. The
        // caller receives the shared field, so the next call clears and refills that same object.
        synchronized (mImagesAlbumsSorted) {
            loadAllImagesAlbums();
            return mImagesAlbumsSorted;
        }
    }

    @Override
    public ArrayList<VideoFilesFoldersFragment.AlbumEntry> getAllVideosAlbums() {
        synchronized (mVideosAlbumsSorted) {
            // Loads only when empty, so later calls return the cached albums until clearCache
            // runs. If the query finds no usable videos, the list stays empty and every call
            // queries again.
            if (mVideosAlbumsSorted.isEmpty()) {
                loadGalleryVideoAlbums();
            }
            return mVideosAlbumsSorted;
        }
    }

    @Override
    public void clearCache() {
        synchronized (mImagesAlbumsSorted) {
            mImagesAlbumsSorted.clear();
        }

        synchronized (mVideosAlbumsSorted) {
            mVideosAlbumsSorted.clear();
        }

    }

    /**
     * Column indexes are looked up by name in loadAllImagesAlbums, so the order of this array does
     * not matter.
     */
    private static final String[] projectionPhotos = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    private static final String[] projectionVideos = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC
    };

    /**
     * Final because both lists are used as monitors; reassigning either would split the locking.
     */
    private final ArrayList<AlbumEntry> mImagesAlbumsSorted = new ArrayList<>();
    private final ArrayList<VideoFilesFoldersFragment.AlbumEntry> mVideosAlbumsSorted = new ArrayList<>();

    /**
     * Load all images that are store on phone and add to mImagesAlbumsSorted array
     */
    private void loadAllImagesAlbums() {
        // Keyed by bucket id so that each bucket yields exactly one album entry while rows stream
        // in.
        SparseArray<AlbumEntry> mergedAlbums = new SparseArray<>();
        // Cleared before querying so that a reload does not duplicate albums. If the query fails
        // partway, the list keeps the albums built from the rows read before the failure.
        mImagesAlbumsSorted.clear();

        AlbumEntry allMediaAlbumEntry = null;

        Cursor cursor = null;
        try {
            // Sorted newest first, so the first usable row becomes the cover photo of the
            // all-photos album, and each bucket's first row becomes that album's cover.
            cursor = MediaStore.Images.Media.query(MainApplication.Companion.getMainContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, "", null, "datetaken DESC");
            if (cursor != null) {
                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int orientationColumn  = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

                // Only the first bucket named "Camera" is moved to the front. A later bucket with
                // the same name but a different id is appended at the end.
                Integer cameraAlbumId = null;

                while (cursor.moveToNext()) {
                    int imageId = cursor.getInt(imageIdColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String bucketName = cursor.getString(bucketNameColumn);
                    String path = cursor.getString(dataColumn);
                    long dateTaken = cursor.getLong(dateColumn);
                    int orientation = cursor.getInt(orientationColumn);

                    // Rows without a file path are skipped entirely; they never become a cover and
                    // are never added to any album.
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    PhotoEntry photoEntry = new PhotoEntry(bucketId, imageId, dateTaken, path, orientation);
                    // The all-photos album uses id 0 and is created from the first usable row
                    // only.
                    if (allMediaAlbumEntry == null) {

                        allMediaAlbumEntry = new AlbumEntry(0, MainApplication.Companion.getMainContext().getResources().getString(R.string.AllPhotos), photoEntry);
                        mImagesAlbumsSorted.add(0, allMediaAlbumEntry);
                    }

                    AlbumEntry albumEntry = mergedAlbums.get(bucketId);
                    if (albumEntry == null) {
                        albumEntry = new AlbumEntry(bucketId, bucketName, photoEntry);
                        mergedAlbums.put(bucketId, albumEntry);
                        // Trace: if the first rows are bucket 5 "Camera" and then bucket 9
                        // "Download", All Photos goes to index 0, Camera is inserted at 0 ahead of
                        // it, and Download is appended, giving Camera, All Photos, Download.
                        if (cameraAlbumId == null && bucketName != null && bucketName.equals("Camera")) {
                            mImagesAlbumsSorted.add(0, albumEntry);
                            cameraAlbumId = bucketId;
                        } else {
                            mImagesAlbumsSorted.add(albumEntry);
                        }
                    }

                    // Every photo is added to both the all-photos album and its own bucket album,
                    // so the all-photos count equals the sum of the bucket album counts.
                    allMediaAlbumEntry.addPhoto(photoEntry);
                    albumEntry.addPhoto(photoEntry);
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, so the caller still receives whatever albums were built
            // before the failure.
            Log.e("IZangiGalleryService","" + e);
        } finally {
            if (cursor != null) {
                try {
                    Log.e("IZangiGalleryService","CLOSE DB");
                    cursor.close();
                } catch (Exception e) {
                    Log.e("IZangiGalleryService","" + e);
                }
            }
        }
    }

    /**
     * Load all videos that are store on phone and add to mVideosAlbumsSorted array
     */
    private void loadGalleryVideoAlbums() {
        // Unlike the photo loader, this method appends without clearing mVideosAlbumsSorted, which
        // is why getAllVideosAlbums calls it only when that list is empty.
        SparseArray<VideoFilesFoldersFragment.AlbumEntry> mergedAlbums = new SparseArray<>();
        VideoFilesFoldersFragment.AlbumEntry allMediaAlbumEntry = null;

        Cursor cursor = null;
        try {
            // No sort order is passed, so which video becomes each album's cover depends on the
            // provider's default row order.
            cursor = MediaStore.Video.query(MainApplication.Companion.getMainContext().getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionVideos);
            if (cursor != null) {
                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);

                Integer cameraAlbumId = null;

                while (cursor.moveToNext()) {
                    int imageId = cursor.getInt(imageIdColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String bucketName = cursor.getString(bucketNameColumn);
                    String path = cursor.getString(dataColumn);
                    long dateTaken = cursor.getLong(dateColumn);

                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    VideoEntry videoEntry = new VideoEntry(bucketId, imageId, dateTaken, path);

                    // As with photos, the first usable row creates the all-videos album with id 0
                    // at index 0.
                    if (allMediaAlbumEntry == null) {
                            allMediaAlbumEntry = new VideoFilesFoldersFragment.AlbumEntry(0, MainApplication.Companion.getMainContext().getResources().getString(R.string.AllVideos), videoEntry);
                            mVideosAlbumsSorted.add(0, allMediaAlbumEntry);
                    }

                    VideoFilesFoldersFragment.AlbumEntry albumEntry = mergedAlbums.get(bucketId);
                    if (albumEntry == null) {
                        albumEntry = new VideoFilesFoldersFragment.AlbumEntry(bucketId, bucketName, videoEntry);
                        mergedAlbums.put(bucketId, albumEntry);
                        // The same Camera rule applies here: the first bucket named "Camera" is
                        // inserted at index 0, ahead of the all-videos album.
                        if (cameraAlbumId == null && bucketName != null && bucketName.equals("Camera")) {
                            mVideosAlbumsSorted.add(0, albumEntry);
                            cameraAlbumId = bucketId;
                        } else {
                            mVideosAlbumsSorted.add(albumEntry);
                        }
                    }

                    allMediaAlbumEntry.addVideo(videoEntry);
                    albumEntry.addVideo(videoEntry);
                }
            }
        } catch (Exception e) {
            Log.e("IZangiGalleryService","" + e);
        } finally {
            if (cursor != null) {
                try {
                    Log.e("IZangiGalleryService","CLOSE DB");
                    cursor.close();
                } catch (Exception e) {
                    Log.e("IZangiGalleryService","" + e);
                }
            }
        }
    }

    final String[] video_and_image_projection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.DURATION
    };

    /**
     * Omits WIDTH and HEIGHT; this is the projection that getImagesAndVideos queries.
     */
    final String[] video_and_image_projection_Low = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.DURATION
    };

    @Override
    public ArrayList<ObjectType> getImagesAndVideos() {
        long start = System.currentTimeMillis();
        Uri uri = MediaStore.Files.getContentUri("external");
        ArrayList<ObjectType> results = new ArrayList<>();

        // When the permission check fails, an empty list is returned without querying. loadItems
        // stores that empty list in mItems, so getItems does not retry until clearItems is called.
        if (!ZangiPermissionUtils.hasPermission(MainApplication.Companion.getMainContext(),
                1007, false, null)) {
            return results;
        }

        // The selection keeps only image and video rows from the Files table, ordered by most
        // recently added first.
        Cursor cursor = MainApplication.Companion.getMainContext()
                .getContentResolver()
                .query(uri, video_and_image_projection_Low,
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                + " OR "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null,
                        MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

        // Reading errors are not caught here: the finally block closes the cursor and the
        // exception then reaches the caller.
        try {

            if (cursor != null) {
                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                int typeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int bucketColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
                int durationColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);


                while (cursor.moveToNext()) {

                    // getColumnIndex returns -1 for a column the cursor lacks, so the bucket id
                    // falls back to -1 and the orientation, whose index is held in bucketIdColumn,
                    // falls back to 0.
                    int bucketId = bucketColumn == -1 ? -1 : cursor.getInt(bucketColumn);
                    int imageId = cursor.getInt(imageIdColumn);
                    int type = cursor.getInt(typeColumn);
                    int orientation = bucketIdColumn == -1 ? 0 : cursor.getInt(bucketIdColumn);
                    long date = cursor.getLong(dateColumn);
                    String path = cursor.getString(dataColumn);
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    // With no default branch, rows of any other media type are not added.
                    switch (type) {
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                            // DATE_ADDED is stored in seconds, so it is multiplied by 1000 to get
                            // milliseconds; for example, 1,500 becomes 1,500,000.
                            results.add(new PhotoEntry(bucketId, imageId, date * 1000, path, orientation));
                            break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                            // Duration is read only for video rows.
                            long duration = cursor.getLong(durationColumn);
                            results.add(new VideoEntry(bucketId, imageId, date * 1000, path, duration));
                            break;
                    }
                }
            }

            // The timing is logged only when the loop completes without throwing.
            long finish = System.currentTimeMillis();
            Log.d("____IMAGE_AND_VIDEO___", "DURATION = " + (finish - start));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    @Override
    public List<ObjectType> getItems() {
        // The first call runs the full media query on the calling thread; later calls return the
        // cached list until clearItems runs.
        if (mItems == null) {
            loadItems();
        }
        return mItems;
    }

    @Override
    public void loadItems() {
        // Does nothing when the list is already loaded, so clearItems is the only way to force a
        // fresh query.
        if (mItems == null) {
            mItems = getImagesAndVideos();
        }
    }
}
