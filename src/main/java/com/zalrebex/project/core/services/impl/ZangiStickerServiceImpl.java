/*
 * Manages sticker packs: bucket records kept through StickerMarketDAO, a cached remote catalog,
 * downloads of whole packs as archives and of single images, and a per-user list of recently used
 * stickers. A pack download goes from bucketZipDownload into fileTransferService, whose
 * fetchTransferInfo prepares the target file. Its callbacks relay progress to NotificationCenter,
 * one system notification and the caller's callback. On completion they unpack the archive and
 * call updateBucket, which records the images and boxes found on disk. Single-image downloads each
 * run on their own thread, and dowloadingIds, guarded by syncObject, blocks a second request for
 * the same bucket and name pair. loadFeaturedStickers refreshes the catalog at most once every
 * three days unless IS_DELETE_STICKER is set, and recent stickers are stored as JSON in
 * SharedPreferences named per user.
 */
package com.zalrebex.project.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.dataaccess.dao.StickerMarketDAO;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.ServiceResultEnum;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketBox;
import com.zalrebex.project.core.model.sticker.BucketBoxImage;
import com.zalrebex.project.core.model.sticker.BucketImage;
import com.zalrebex.project.core.model.sticker.DownloadingItem;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.aws.FileTransferInfo;
import com.zalrebex.project.core.services.aws.ZangiFileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.zalrebex.project.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZangiStickerServiceImpl extends BaseService implements ZangiStickerService {
	/**
	 * When true, the next loadFeaturedStickers call skips the three-day freshness check and
	 * reloads; that call then resets it to false.
	 */
	public static boolean IS_DELETE_STICKER = false;
	private static final String TAG = ZangiStickerService.class.getSimpleName();
	private static final String LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO = "LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO";
	private StickerMarketDAO stickerMarketDAO = null;

	/**
	 * One id is shared by every pack download, so each notify call replaces the same system
	 * notification instead of stacking new ones.
	 */
	private int DOWNLOAD_NOTIFICATION_ID = 19833900;

	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private int incr = 0;

	/**
	 * Pack downloads in flight. Access in this file is wrapped in synchronized(downloadingItems),
	 * and the casts to StickerDownloadingItem rely on bucketZipDownload adding only that type.
	 */
	private final ArrayList<DownloadingItem> downloadingItems = new ArrayList<>();

	/**
	 * Serializes loadFeaturedStickers, so two concurrent refreshes cannot both pass the freshness
	 * check and download the catalog twice.
	 */
	private final Object mLockObject = new Object();

	/**
	 * Last sorted recent-stickers list. getRecentStickersItemArrayList keeps returning it when the
	 * stored map is missing or cannot be parsed.
	 */
	private ArrayList<RecentStickersItem> recentStickersItemArrayList = new ArrayList<RecentStickersItem>(6);

	/**
	 * Bound to the main looper, so caller-supplied callbacks run on the UI thread even though
	 * transfer events arrive elsewhere.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards dowloadingIds. Every add, remove and contains check on that set in this file happens
	 * inside this lock.
	 */
	private final Object syncObject = new Object();

	/**
	 * Holds bucket name concatenated with sticker name for each single-sticker download that has
	 * not yet finished or failed; it is the duplicate guard for downloadSingleSticker.
	 */
	private Set<Object> dowloadingIds = new HashSet<Object>();

	/**
	 * Last catalog body returned by the server, replaced only by a successful downloadMarketList
	 * call and read under marketListLock.
	 */
	private StickersServiceResultItem marketList = new StickersServiceResultItem();

	private final Object marketListLock = new Object();

	/**
	 * The DAO is built from the service context once; all bucket, box and image queries below
	 * delegate to it.
	 */
	public ZangiStickerServiceImpl() {
		stickerMarketDAO = new StickerMarketDAO(getContext());
	}

	@Override
	public boolean start() {
		// The native bucket is created only on the first start; later starts find it by key and
		// skip both steps.
		Bucket bucketFeatured = getBucketByKey(Constants.NATIVE_STICKER_BUCKET_KAY);
		if (bucketFeatured == null) {
			bucketFeatured = new Bucket();
			bucketFeatured.setTitle("Defailt");
			bucketFeatured.setKey(Constants.NATIVE_STICKER_BUCKET_KAY);
			bucketFeatured.setShow(true);
			bucketFeatured.setDownloaded(true);
			saveBucket(bucketFeatured);
			// Must follow saveBucket, because loadDefStickersFromAssets looks the bucket up again
			// by key and does nothing when it is absent.
			loadDefStickersFromAssets();
		}
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	@Override
	public ServiceResult<StickersServiceResultItem> downloadMarketList(String _lang, String _country) {
		// Requests the catalog for the "android" platform; the result is returned to the caller
		// whatever its status.
		ServiceResult<StickersServiceResultItem> resultList = ZangiHTTPServices.getInstance().getStickersList(_lang, _country, "android", false);
		// A null result or a FAILED status leaves the previous cached catalog in place, so lookups
		// keep working on stale data rather than on nothing.
		if (resultList != null && resultList.getStatus() != ServiceResultEnum.FAILED) {
			synchronized (marketListLock) {
				marketList = resultList.getBody();
			}

		}
		return resultList;
	}

	@Override
	public StickerListItem getMarketListItem(int key) {
		synchronized (marketListLock) {
			if (marketList == null || marketList.getStickers() == null) {
				return null;
			}
			for (int i = 0; i < marketList.getStickers().size(); i++) {
				if (key == marketList.getStickers().get(i).getStickerPackageId()) {
					return marketList.getStickers().get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Fire-and-forget single image download. The key is bucket name plus sticker name, so a repeat
	 * call for a pair still in dowloadingIds returns at once. The message, if found, is flagged as
	 * needing download before the worker thread starts.
	 */
	@Override
	public void downloadSingleSticker(String buckName, String sName, final String msgId) {
		synchronized (syncObject) {
			// Check and add happen in one synchronized block, so two threads asking for the same
			// sticker cannot both pass.
			if (dowloadingIds.contains(buckName + sName)) {
				Log.i(TAG, "Sticker in download queue!!!!!");
				return;
			} else {
				dowloadingIds.add(buckName + sName);
			}
		}
		// The message is flagged before the download so that a failure or crash still leaves it
		// marked for a later retry.
		ZangiMessage item = getStorageService().getMessageById(msgId);
		if (item != null && !item.isNeedToDownload()) {
			item.setNeedToDownload(true);
			getStorageService().updateMessage(item);
		}
		// downloadingStickers is keyed by sticker name alone, unlike dowloadingIds, and the worker
		// removes the name once it has handed the transfer over.
		AddStickerToDownQueue(sName);
		// A low-priority thread per sticker; the runnable does the storage and path checks, not
		// this method.
		Runnable downloadRunnable = new DownloadSingleStickerRunnable(buckName, sName, msgId);
		Thread aThread = new Thread(downloadRunnable, "FileDownloadThread");
		aThread.setPriority(Thread.MIN_PRIORITY);
		aThread.start();
	}

	/**
	 * Same as the three-argument overload, but the caller's callback is registered with the
	 * transfer once it receives an id, and _sendBroadcast false suppresses the completion and
	 * failure broadcasts and message updates.
	 */
	@Override
	public void downloadSingleSticker(String buckName, String sName, final String msgId, AwsEventCallback _awsEventCallback, boolean _sendBroadcast) {
		synchronized (syncObject) {
			if (dowloadingIds.contains(buckName + sName)) {
				Log.i(TAG, "Sticker in download queue!!!!!");
				return;
			} else {
				dowloadingIds.add(buckName + sName);
			}
		}
		ZangiMessage item = getStorageService().getMessageById(msgId);
		if (item != null && !item.isNeedToDownload()) {
			item.setNeedToDownload(true);
			getStorageService().updateMessage(item);
		}
		AddStickerToDownQueue(sName);
		Runnable downloadRunnable = new DownloadSingleStickerRunnable(buckName, sName, msgId, _awsEventCallback, _sendBroadcast);
		Thread aThread = new Thread(downloadRunnable, "FileDownloadThread");
		aThread.setPriority(Thread.MIN_PRIORITY);
		aThread.start();
	}

	/**
	 * Starts a whole-pack download; see bucketZipDownload for the flow and callbacks.
	 */
	@Override
	public void loadStickersBucket(final String buckName, final String sName, final String msgId, int groupId, Activity _activity, AwsEventCallback _awsEventCallback) {
		bucketZipDownload(buckName, sName, msgId, groupId, _activity, _awsEventCallback);
	}

	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are expanded before
	 * comparing. A separator is appended to the base before the prefix test, so a sibling such as
	 * "stickersX" next to "stickers" does not match. An IOException counts as outside.
	 */
	private static boolean isInsideStickersDir(File file) {
		try {
			String base = new File(PathManager.INSTANCE.getSTICKERS_DIR()).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Cleanup for single-sticker failure callbacks. It only acts when the pair was still in
	 * dowloadingIds, so if several failure callbacks fire for one download, the file is deleted
	 * and the message updated once.
	 */
	private void deleteFailedFile(String buckName, String sName, final String msgId, File saveFile) {
		boolean removed;
		synchronized (syncObject) {
			removed = dowloadingIds.remove(buckName + sName);
		}
		if (removed) {
			Log.i(TAG, "Removed from download queue!!!!!");
			// The partial file is removed so a later download starts from an empty file and image
			// checks do not see a truncated image.
			if (saveFile.getAbsoluteFile().exists()) {
				saveFile.getAbsoluteFile().delete();
			}
			// The message is marked as still needing download so the sticker can be requested
			// again.
			ZangiMessage item = getStorageService().getMessageById(msgId);
			if (item != null) {
				item.setNeedToDownload(true);
				getStorageService().updateMessage(item);
			}
		}
	}

	@Override
	public List<BucketImage> getAllBucketImagesByBucketId(int bucketId) {
		return stickerMarketDAO.getAllBucketImagesByBucketId(bucketId);
	}

	@Override
	public List<BucketBox> getAllBucketBoxes() {
		return stickerMarketDAO.getAllBucketBoxes();
	}

	@Override
	public List<BucketBox> getAllBucketBoxesByBucketId(int bucketId) {
		return stickerMarketDAO.getAllBucketBoxesByBucketId(bucketId);
	}

	@Override
	public List<BucketBoxImage> getAllBucketBoxImagesByBoxId(int boxId) {
		return stickerMarketDAO.getAllBucketBoxImagesByBoxId(boxId);
	}

	@Override
	public BucketImage getBucketImageById(int imageId) {
		return stickerMarketDAO.getBucketImageById(imageId);
	}

	@Override
	public List<Bucket> getAllBuckets() {
		return stickerMarketDAO.getAllBuckets();
	}

	@Override
	public Bucket getBucketByKey(int key) {
		return stickerMarketDAO.getBucketByKey(key);
	}

	@Override
	public void updateBucketIsFake(int id, boolean isFake) {
		stickerMarketDAO.updateBucketIsFake(id, isFake);
	}

	@Override
	public void updateBucketIsShow(int id, boolean isShow) {
		stickerMarketDAO.updateBucketIsShow(id, isShow);
	}

	@Override
	public void updateBucketIsDownloaded(int id, boolean downloaded) {
		stickerMarketDAO.updateBucketIsDownloaded(id, downloaded);
	}

	@Override
	public void deleteAllBuckets() {
		stickerMarketDAO.deleteAllBucket();
	}

	/**
	 * Walks two levels under the stickers folder, bucket folders and then their children, and
	 * deletes every child directory named "baners", leaving the rest of each pack.
	 */
	@Override
	public void deleteBanners() {
		List<File> bucketFolders = ZangiFileUtils.INSTANCE.getFileCount(PathManager.INSTANCE.getSTICKERS_DIR());
		if (bucketFolders != null) {
			for (int i = 0; i < bucketFolders.size(); i++) {
				List<File> subFolders = ZangiFileUtils.INSTANCE.getFileCount(bucketFolders.get(i).getAbsolutePath());
				for (int j = 0; j < subFolders.size(); j++) {
					if (subFolders.get(j).getName().equals("baners")) {
						ZangiFileUtils.INSTANCE.deleteDirectory(subFolders.get(j));
					}
				}
			}
		}
	}

	@Override
	public void saveBucket(Bucket bucket) {
		stickerMarketDAO.saveBucket(bucket);
	}

	@Override
	public void saveBucketWithAllData(Bucket bucket) {
		stickerMarketDAO.saveBucketWithAllData(bucket);
	}

	@Override
	public void deleteBucketByBucketID(long id) {
		stickerMarketDAO.deleteBucketByBucketID(id);
	}

	@Override
	public void updateBucket(Bucket bucket) {
		stickerMarketDAO.updateBucket(bucket);
	}

	/**
	 * Rebuilds a bucket's content from an unpacked pack folder. Top-level ".png" files become
	 * plain images. Each text file under "boxes" becomes one box, and that folder is deleted
	 * afterwards. The bucket is then marked downloaded, not info-only and unseen, saved with all
	 * data and announced by broadcast. A bucket with this key must already exist, since a null
	 * from getBucketByKey fails on the next line.
	 */
	@Override
	public void updateBucket(int groupId, String filePath) {
		synchronized (this) {
			List<BucketImage> imageList = new ArrayList<BucketImage>();
			List<BucketBox> boxList = new ArrayList<BucketBox>();
			Bucket bucket = getBucketByKey(groupId);
			// Negative current time: a bucket updated later gets a smaller sort id than one
			// updated earlier.
			bucket.setSortId(-System.currentTimeMillis());
			List<File> files = ZangiFileUtils.INSTANCE.getFileCount(filePath);
			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					File file = files.get(i);
					// Case-insensitive, so "ICON.PNG" is also taken as a plain image.
					if (file.getName().toLowerCase().endsWith(".png")) {
						BucketImage img = new BucketImage();
						img.setPath(file.getAbsolutePath());
						imageList.add(img);
					} else {
						// Sorted so that box order, and the index stored below, follow file-name
						// order.
						if (file.getName().equals("boxes")) {
							List<File> boxFiles = ZangiFileUtils.INSTANCE.getFileCount(file.getAbsolutePath());
							Collections.sort(boxFiles);
							for (int j = 0; j < boxFiles.size(); j++) {
								// every entry of the "boxes" folder has to be a box description
								if (!boxFiles.get(j).getName().toLowerCase().endsWith(".txt")) {
									// Returning here leaves the bucket unsaved and sends no
									// broadcast, and earlier box files stay on disk because the
									// folder is deleted only after the loop.
									return;
								}
								// The file's own name, extension included, is the JSON key
								// parsJson reads: "1.txt" must contain {"1.txt":[...]}.
								List<BucketBoxImage> list = parsJson(ZangiFileUtils.INSTANCE.getTextFromFile(boxFiles.get(j).getPath()), boxFiles.get(j).getName());
								for (int k = 0; k < list.size(); k++) {
									BucketImage img = new BucketImage();
									// Box entries name images relative to the pack folder without
									// extension, so an entry "a" in folder P becomes path P +
									// "a.png"; filePath is expected to end with a separator.
									img.setPath(filePath + list.get(k).getFilePath() + ".png");
									// The loop index of the box file, not a real bucket id, is
									// stored here.
									img.setBucketId(j);
									list.get(k).setFilePath(filePath + list.get(k).getFilePath() + ".png");
									list.get(k).setImage(img);
								}
								BucketBox box = new BucketBox();
								box.setImages(list);
								boxList.add(box);
							}
							// Removed once its descriptions have been read, so a later rescan of
							// the same folder finds no boxes folder.
							ZangiFileUtils.INSTANCE.deleteDirectory(file);
						}
						if (file.getName().equals("name.txt")) {
							try {
								FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
								BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
								StringBuilder builder = new StringBuilder();
								String line;
								while ((line = reader.readLine()) != null) {
									builder.append(line);
								}
								reader.close();
								builder.toString();
							} catch (Exception e) {
								Log.e(TAG, e.getMessage());
								return;
							}
						}
					}
				}
				// Reached only when the folder listing is not null and no early return happened.
				bucket.setDownloaded(true);
				bucket.setForInfoOnly(false);
				bucket.setStickerSeen(false);
				bucket.setImages(imageList);
				bucket.setBoxes(boxList);
				saveBucketWithAllData(bucket);
				// DOWNLOADED_BUCKET_ID is put as a String here, while the failure broadcasts in
				// bucketZipDownload put it as an int.
				Intent intent = new Intent(Constants.STICKER_BUCKET_IS_READY);
				intent.putExtra(Constants.DOWNLOADED_BUCKET_ID, String.valueOf(groupId));
				intent.putExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
				MainApplication.Companion.getMainContext().sendBroadcast(intent);
			}
		}
	}

	@Override
	public void updateBucketSortId(int id, long sortId) {
		stickerMarketDAO.updateBucketSortId(id, sortId);
	}

	@Override
	public void setBucketSeenByKey(int bucketId, boolean seen) {
		stickerMarketDAO.setBucketSeenByKey(bucketId, seen);
	}

	/**
	 * True while a single-sticker download for this pair is between its request and its completion
	 * or failure cleanup.
	 */
	@Override
	public boolean isSticlerInProcess(String buckName, String sName) {
		synchronized (syncObject) {
			return dowloadingIds.contains(buckName + sName);
		}
	}

	/**
	 * Builds the native bucket's boxes from JSON files under the "boxes" asset folder. Each file
	 * is parsed with its own name as key, and image paths are taken from the JSON unchanged. The
	 * result is saved only if the native bucket already exists, which start guarantees by saving
	 * it first. An IOException stops processing and nothing is saved.
	 */
	private void loadDefStickersFromAssets() {

		AssetManager assetManager = MainApplication.Companion.getMainContext().getAssets();
		List<BucketImage> imageList = new ArrayList<BucketImage>();
		List<BucketBoxImage> boxImageList = new ArrayList<BucketBoxImage>();
		List<BucketBox> boxList = new ArrayList<BucketBox>();
		try {
			// AssetManager.list returns names relative to "boxes", so the folder is prefixed again
			// when opening.
			List<String> imagesNameList = Arrays.asList(assetManager.list("boxes"));
			for (int i = 0; i < imagesNameList.size(); i++) {
				InputStream f = assetManager.open("boxes/" + imagesNameList.get(i));
				// available() is taken as the whole asset length and read in one call.
				int size = f.available();
				byte[] buffer = new byte[size];
				f.read(buffer);
				f.close();
				String jsonText = new String(buffer);
				List<BucketBoxImage> list = parsJson(jsonText, imagesNameList.get(i) + "");
				for (int j = 0; j < list.size(); j++) {
					BucketImage img = new BucketImage();
					img.setPath(list.get(j).getFilePath());
					// Every default image carries the native bucket key as its bucket id.
					img.setBucketId(Constants.NATIVE_STICKER_BUCKET_KAY);
					list.get(j).setFilePath(list.get(j).getFilePath());
					list.get(j).setImage(img);
				}

				BucketBox box = new BucketBox();
				box.setImages(list);
				boxList.add(box);
			}

			// Plain images are never collected here, so the native bucket gets an empty image list
			// and only boxes.
			Bucket bucket = getBucketByKey(Constants.NATIVE_STICKER_BUCKET_KAY);
			if (bucket != null) {
				bucket.setDownloaded(true);
				bucket.setForInfoOnly(false);
				bucket.setImages(imageList);
				bucket.setBoxes(boxList);
				saveBucketWithAllData(bucket);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a box description: a JSON object whose member named indexName is an array of objects
	 * with name, startX, startY, xCount and yCount. For
	 * {"b.txt":[{"name":"s1","startX":0,"startY":0,"xCount":2,"yCount":1}]} and indexName "b.txt",
	 * one image is returned with path "s1" and a 2 by 1 span at (0,0). Null input gives an empty
	 * list.
	 */
	@Override
	public List<BucketBoxImage> parsJson(String _contents, String indexName) {
		List<BucketBoxImage> boxImageList = new ArrayList<BucketBoxImage>();
		if (_contents != null) {
			try {
				JSONObject json = new JSONObject(_contents);
				// A missing key or wrong type throws JSONException, which is caught below;
				// elements parsed before the failure stay in the returned list.
				JSONArray boxImageArray = json.getJSONArray(indexName);
				for (int i = 0; i < boxImageArray.length(); i++) {
					JSONObject boxImageObj = boxImageArray.getJSONObject(i);
					BucketBoxImage boxImage = new BucketBoxImage();
					boxImage.setFilePath(boxImageObj.getString("name"));
					boxImage.setxPosition(boxImageObj.getInt("startX"));
					boxImage.setyPosition(boxImageObj.getInt("startY"));
					boxImage.setxCount(boxImageObj.getInt("xCount"));
					boxImage.setyCount(boxImageObj.getInt("yCount"));
					boxImageList.add(boxImage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return boxImageList;
	}

	/**
	 * Lazy singleton: InstanceHolder is initialized on first use, and the JVM runs a class
	 * initializer only once.
	 */
	public static ZangiStickerServiceImpl getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		private static final ZangiStickerServiceImpl instance = new ZangiStickerServiceImpl();
	}

	/**
	 * Builds the local file for a market sticker from a path-like string. The last "/" segment is
	 * the file name; its first character must be a digit of at least 2, and the part before the
	 * first "_" names the pack folder. For "x/3_12.png" the result is STICKERS_DIR + "3" + density
	 * name + "/3_12.png". A non-digit first character leaves number at 0, so null is returned.
	 */
	@Override
	public File searchSingleSticker(String loadingIcon, Context context) {
		String[] packageName = loadingIcon.split("/");
		String stickerName = packageName[packageName.length - 1];
		if (stickerName != null) {
			String[] sPackage = stickerName.split("_");
			int number = 0;
			try {
				number = Integer.valueOf(stickerName.substring(0, 1));
			} catch (NumberFormatException e) {

			}
			if (number >= 2) {
				return new File(
						PathManager.INSTANCE.getSTICKERS_DIR() + sPackage[0] + ZangiFileUtils.INSTANCE.getDensityName(context) + "/" + stickerName);
			}
		}
		return null;
	}

	/**
	 * Same file-name extraction as searchSingleSticker, but always resolves into the
	 * "missdefaultstickers" folder with no digit check.
	 */
	@Override
	public File searchDefaultSingleSticker(String loadingIcon, Context context) {
		String[] packageName = loadingIcon.split("/");
		String stickerName = packageName[packageName.length - 1];
		if (stickerName != null) {
			stickerName.split("_");
			return new File(PathManager.INSTANCE.getSTICKERS_DIR() + "missdefaultstickers" + ZangiFileUtils.INSTANCE.getDensityName(context) + "/" + stickerName);
		}
		return null;
	}

	/**
	 * The banner path puts the density name after the "baners" folder, while the icon and avatar
	 * paths below put it directly after the key.
	 */
	@Override
	public String getDovnloadedBanersPath(String key) {
		return PathManager.INSTANCE.getSTICKERS_DIR() + key + "/baners" + ZangiFileUtils.INSTANCE.getDensityName(getContext()) + "/baner.png";
	}

	@Override
	public String getDownloadedBucketIconPath(String key) {
		return PathManager.INSTANCE.getSTICKERS_DIR() + key + ZangiFileUtils.INSTANCE.getDensityName(getContext()) + "/other/icon.png";
	}

	@Override
	public String getDownloadedBucketAvatarPath(String key) {
		return PathManager.INSTANCE.getSTICKERS_DIR() + key + ZangiFileUtils.INSTANCE.getDensityName(getContext()) + "/other/avatar.png";
	}

	@Override
	public String getBucketAvatarPath(String key) {
		return PathManager.INSTANCE.getSTICKERS_DIR() + key + ZangiFileUtils.INSTANCE.getDensityName(getContext()) + "/avatar.png";
	}

	/**
	 * Takes the text before the first "_" as the bucket key, so "12_hdpi" checks bucket 12. A
	 * non-numeric prefix makes Integer.valueOf throw NumberFormatException. A bucket counts as
	 * downloaded when it exists and is not info-only.
	 */
	@Override
	public boolean isBucketDownloaded(String folderPath) {
		String[] k = folderPath.split("_");
		String key = k[0];
		Bucket b = null;
		if (key != null) {
			b = getBucketByKey(Integer.valueOf(key));
		}
		return b != null && !b.isForInfoOnly();
	}

	/**
	 * Case-insensitive match on the item key; -1 for a null or empty key, or when no item matches.
	 * Items get their id only after onCreateId, so an earlier lookup may return whatever id the
	 * item held before then.
	 */
	@Override
	public int getTransferIdFromDownloadingItems(String _key) {
		int _transferID = -1;
		if (_key != null && !_key.isEmpty()) {
			synchronized (downloadingItems) {
				for (DownloadingItem item : downloadingItems) {
					if (item != null) {
						if (_key.equalsIgnoreCase(item.getKey())) {
							_transferID = item.getId();
							break;
						}
					}
				}
			}
		}
		return _transferID;
	}

	/**
	 * Returns the shared list itself; code in this file synchronizes on it before every iteration
	 * or change.
	 */
	@Override
	public ArrayList<DownloadingItem> getDownloadingItems() {
		return downloadingItems;
	}

	/**
	 * Translates a download key into its transfer id and registers under that id; an unmatched key
	 * is passed through as -1.
	 */
	@Override
	public void registerAwsCallback(String key, AwsEventCallback _awsEventCallback) {
		int _transferID = getTransferIdFromDownloadingItems(key);
		registerAwsCallback(_transferID, _awsEventCallback);
	}

	/**
	 * Transfer service for sticker files, keyed by the local target path; it resolves each item
	 * into one FileTransferInfo before the transfer runs.
	 */
	private final ZangiFileTransferServiceImpl<StickerDownloadingItem, String> fileTransferService = new ZangiFileTransferServiceImpl<StickerDownloadingItem, String>() {

		@Override
		public String getId(StickerDownloadingItem item) {
			// The local target path is the id, so two items aimed at the same file share one id.
			return item.getZipFilePath();
		}

		// Runs on the shared AsyncTask pool and always reports back through the main handler.
		// Unreadable storage yields an empty list. Otherwise the bucket folder is created and the
		// target file created or truncated, and one FileTransferInfo carries the remote bucket,
		// key and that file.
		@Override
		public void fetchTransferInfo(final StickerDownloadingItem _obj, boolean _isDownload, final IZangiFileTransferService.FetchTransferListener fetchTransferListener) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					final List<FileTransferInfo> transferInfoList = new ArrayList<>();

					// The listener still gets an empty list, so the transfer side learns the fetch
					// produced nothing instead of waiting.
					if (!ZangiFileUtils.INSTANCE.checkFoldersExisting()) {
						Log.e(IZangiFileTransferService.TAG, "CAN NOT ACCESS STORAGE");
						MainApplication.Companion.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								fetchTransferListener.onComplete(transferInfoList);
							}
						});
						return;
					}

					FileTransferInfo transferInfo = new FileTransferInfo();
					File saveFile = new File(_obj.getZipFilePath());

					// The folder uses the pack name; for archives the target path is this folder
					// plus the file name, so it must exist before the file can be created.
					File folderFile = new File(
							PathManager.INSTANCE.getSTICKERS_DIR()
									+ _obj.getStickerBucketName());

					if (!folderFile.exists()) {
						folderFile.mkdirs();
					}

					try {
						// an already existing file is truncated
						if (!saveFile.createNewFile()) {
							BufferedOutputStream outputStream = null;
							try {
								outputStream = new BufferedOutputStream(new FileOutputStream(saveFile));
								outputStream.close();
							} catch (Exception e) {
								Log.e(IZangiFileTransferService.TAG, e.toString());
							}
						}
					} catch (IOException e) {
						Log.e(IZangiFileTransferService.TAG, e.toString());
					}

					// The item keeps the prepared file, and bucketZipDownload's failure branch
					// deletes the archive through this reference.
					_obj.setDownloadingFile(saveFile);
					transferInfo.setBucket(_obj.getBucket());
					transferInfo.setAmazonBucketName(_obj.getBucket());
					transferInfo.setKey(_obj.getKey());
					transferInfo.setFile(_obj.getDownloadingFile());
					transferInfo.setAmazonBucketName(_obj.getBucket());
					transferInfo.setAmazonFilePath(_obj.getKey());
					transferInfoList.add(transferInfo);

					// Posted rather than called directly, so the listener always runs on the main
					// thread.
					MainApplication.Companion.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							fetchTransferListener.onComplete(transferInfoList);
						}
					});
				}
			});
		}
	};

	@Override
	public void registerAwsCallback(int _transferId, AwsEventCallback _awsEventCallback) {
		fileTransferService.registerAwsCallback(_transferId, _awsEventCallback);
	}

	/**
	 * Starts a pack archive download into STICKERS_DIR/buckName/sName, unpacking into the same
	 * folder. Only one download per bucket name can be in downloadingItems; a second request
	 * returns early. The callbacks keep the shared notification, NotificationCenter, the caller's
	 * callback and the broadcasts in step, and completion hands the unpacked folder to
	 * updateBucket.
	 */
	private void bucketZipDownload(final String buckName, final String sName, final String msgId, int groupId, Activity _activity,
								   final AwsEventCallback _awsEventCallback) {
		mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The archive lands inside the folder it will be unpacked into, so the archive path and
		// unpack folder plus file name are the same path.
		String file = PathManager.INSTANCE.getSTICKERS_DIR() + buckName + "/" + sName;
		String savePath = PathManager.INSTANCE.getSTICKERS_DIR() + buckName + "/";
		// Both paths are checked, so a bucket or file name containing ".." that resolves outside
		// the stickers folder stops here before any file is touched.
		if (!isInsideStickersDir(new File(file)) || !isInsideStickersDir(new File(savePath))) {
			Log.e(TAG, "Sticker path is outside of stickers folder");
			return;
		}

		StickerDownloadingItem downloadingItem = new StickerDownloadingItem();
		downloadingItem.setBucket("voltastickers");
		downloadingItem.setKey("android" + "/" + buckName + "/" + sName);
		downloadingItem.setZipFilePath(file);
		downloadingItem.setOutputUnzipFile(savePath);
		downloadingItem.setGroupId(groupId);
		downloadingItem.setFileName(sName);
		downloadingItem.setStickerBucketName(buckName);
		// Check and add share one lock, so concurrent calls for the same bucket cannot both
		// enqueue.
		synchronized (downloadingItems) {
			for (DownloadingItem item : downloadingItems) {
				if (((StickerDownloadingItem) item).getStickerBucketName().equals(buckName)) {
					return;
				}
			}
			downloadingItems.add(downloadingItem);
		}
		// Every event is first broadcast internally and then forwarded to the caller's callback
		// through mainHandler, so UI callers receive it on the main thread.
		AwsEventCallback awsEventCallback = new AwsEventCallback() {

			@Override
			public void onProgress(final int _id, final long _progress) {
				SitckerNotification stickerNotification = new SitckerNotification();
				stickerNotification.bucket = buckName;
				stickerNotification.isComplete = false;
				stickerNotification.progress = _progress;
				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.STICKER_DOWNLOAD_PROGRESS, stickerNotification);
				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onProgress(_id, _progress);
						}
					});
				}

				// Progress is matched by transfer id, which onCreateId sets on the item, so events
				// before that id is assigned update nothing.
				synchronized (downloadingItems) {
					for (int i = 0; i < downloadingItems.size(); i++) {

						StickerDownloadingItem downloadingItem = (StickerDownloadingItem) downloadingItems.get(i);
						if (downloadingItem.getId() == _id) {
							downloadingItem.setProgress((int) _progress);
						}
					}
				}
				// Recomputes the averaged notification progress over all pack downloads in flight.
				downloadProgress();
			}

			// Error, failure and fetch failure share one cleanup: drop the bucket's item and
			// broadcast STICKER_BUCKET_IS_FAILED with its group id. The id is 0 if the item was
			// already gone.
			@Override
			public void onError(final int _id, final Object _obj) {
				SitckerNotification stickerNotification = new SitckerNotification();
				stickerNotification.bucket = buckName;
				stickerNotification.isComplete = false;
				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.STICKER_DOWNLOAD_COMPLETE, stickerNotification);
				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onError(_id, _obj);
						}
					});
				}

				mBuilder.setContentText(getContext().getText(R.string.download_failed));
				mNotifyManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
				// Read before removal so the failure broadcast can tell receivers which bucket
				// failed.
				int groupId = 0;
				synchronized (downloadingItems) {
					for (DownloadingItem item : downloadingItems) {
						if (((StickerDownloadingItem) item).getStickerBucketName().equals(buckName)) {
							groupId = item.getGroupId();
							downloadingItems.remove(item);
							break;
						}
					}
				}

				Intent intent = new Intent(Constants.STICKER_BUCKET_IS_FAILED);
				intent.putExtra(Constants.DOWNLOADED_BUCKET_ID, groupId);
				intent.putExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
				MainApplication.Companion.getMainContext().sendBroadcast(intent);
			}

			// Removes the bucket's item, then unpacks the archive when the file name ends with
			// ".zip". After a successful unpack the folder is scanned by updateBucket and the
			// archive file deleted; on unpack failure only the archive is deleted. Breaking right
			// after the removal keeps the for-each loop from continuing over the modified list.
			@Override
			public void onComplete(final int _id, final String _filePath) {
				SitckerNotification stickerNotification = new SitckerNotification();
				stickerNotification.bucket = buckName;
				stickerNotification.isComplete = true;
				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.STICKER_DOWNLOAD_COMPLETE, stickerNotification);
				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onComplete(_id, _filePath);
						}
					});
				}
				// Unpacking and updateBucket run while holding the downloadingItems lock, so other
				// progress and failure callbacks for any pack wait until this finishes.
				synchronized (downloadingItems) {
					// Remove item from list
					for (DownloadingItem item : downloadingItems) {
						if (((StickerDownloadingItem) item).getStickerBucketName().equals(buckName)) {
							downloadingItems.remove(item);
							// unzip file
							if (item.getFileName().toLowerCase().endsWith(".zip")) {
								// unpack file
								if (ZangiFileUtils.INSTANCE.mUnpackZipFile(item.getZipFilePath(), item.getOutputUnzipFile())) {
									// This is the downloaded archive itself, since the unpack
									// folder plus file name equals the archive path.
									File unzippedFile = new File(item.getOutputUnzipFile() + item.getFileName());
									if (unzippedFile.exists()) {
										// Must run before the delete below; updateBucket only
										// reads the unpacked images, boxes and name file from the
										// folder.
										updateBucket(item.getGroupId(), item.getOutputUnzipFile());
										unzippedFile.delete();
									}
								} else {
									// A failed unpack leaves no usable pack, so the archive is
									// removed and a later request starts fresh.
									File zipFile = item.getDownloadingFile();
									zipFile.delete();
								}
							}
							break;
						}
					}
				}
				downloadProgress();
			}

			@Override
			public void onFailed(final int _id) {
				SitckerNotification stickerNotification = new SitckerNotification();
				stickerNotification.bucket = buckName;
				stickerNotification.isComplete = false;
				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.STICKER_DOWNLOAD_COMPLETE, stickerNotification);

				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onFailed(_id);
						}
					});
				}
				int groupId = 0;
				mBuilder.setContentText(getContext().getText(R.string.download_failed));
				mNotifyManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
				synchronized (downloadingItems) {
					for (DownloadingItem item : downloadingItems) {
						if (((StickerDownloadingItem) item).getStickerBucketName().equals(buckName)) {
							groupId = item.getGroupId();
							downloadingItems.remove(item);
							break;
						}
					}
				}
				Intent intent = new Intent(Constants.STICKER_BUCKET_IS_FAILED);
				intent.putExtra(Constants.DOWNLOADED_BUCKET_ID, groupId);
				intent.putExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
				MainApplication.Companion.getMainContext().sendBroadcast(intent);
			}

			// The id from the transfer service is stored on the item; progress matching and
			// getTransferIdFromDownloadingItems depend on it.
			@Override
			public void onCreateId(final int _id) {
				downloadingItem.setId(_id);
				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onCreateId(_id);
						}
					});
				}
			}

			// Unlike onError and onFailed, this path leaves the system notification text
			// untouched.
			@Override
			public void onFetchFailed() {
				SitckerNotification stickerNotification = new SitckerNotification();
				stickerNotification.bucket = buckName;
				stickerNotification.isComplete = false;
				NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.STICKER_DOWNLOAD_COMPLETE, stickerNotification);

				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onFetchFailed();
						}
					});
				}
				int groupId = 0;
				synchronized (downloadingItems) {
					for (DownloadingItem item : downloadingItems) {
						if (((StickerDownloadingItem) item).getStickerBucketName().equals(buckName)) {
							groupId = item.getGroupId();
							downloadingItems.remove(item);
							break;
						}
					}
				}
				Intent intent = new Intent(Constants.STICKER_BUCKET_IS_FAILED);
				intent.putExtra(Constants.DOWNLOADED_BUCKET_ID, groupId);
				intent.putExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, true);
				MainApplication.Companion.getMainContext().sendBroadcast(intent);
			}

			// Only forwarded; the download item stays in the list.
			@Override
			public void onLowMemory(final int _id) {
				if (_awsEventCallback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_awsEventCallback.onLowMemory(_id);
						}
					});
				}
			}
		};
		// The transfer starts before mBuilder is configured below, so the notification setup
		// follows the request.
		fileTransferService.downloadFile(downloadingItem, awsEventCallback);

		// Tapping the notification reopens the calling activity's class, reusing an existing
		// instance at the top instead of stacking a new one.
		Intent notificationIntent = new Intent(getContext(), _activity.getClass());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0, so each pack download replaces the pending intent of the previous one.
		final PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		mBuilder = new NotificationCompat.Builder(getContext());
		mBuilder.setAutoCancel(true);
		mBuilder.setColor(1668817);

		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setContentTitle(getContext().getText(R.string.downloading_sticker));
		mBuilder.setSmallIcon(R.drawable.sticker_download_icn_notification);

	}

	/**
	 * Payload posted to NotificationCenter for pack progress and completion events.
	 */
	public class SitckerNotification {
		public String bucket;
		public Boolean isComplete;
		/**
		 * Stays -1 except in progress events; completion and failure events leave it unset.
		 */
		public long progress = -1;
	}

	/**
	 * Pack folder name and sticker file name split out of a message's sticker info string by
	 * getStickerDataFromInfo.
	 */
	public class StickerMarketData {
		String buckName;
		String stickName;

		public StickerMarketData(String bName, String sName) {
			buckName = bName;
			stickName = sName;
		}

		public String getBuckName() {
			return buckName;
		}

		public void setBuckName(String buckName) {
			this.buckName = buckName;
		}

		/**
		 * With haveExt a name without a dot gets ".png" added, so "3_12" becomes "3_12.png".
		 * Without it, everything from the first dot on is dropped, so "3_12.png" becomes "3_12".
		 */
		public String getStickName(boolean haveExt) {
			if (haveExt) {
				if (stickName.contains(".")) {
					return stickName;
				} else {
					return stickName + ".png";
				}
			} else {
				if (stickName.contains(".")) {
					String[] k = stickName.split("\\.");
					return k[0];
				} else {
					return stickName;
				}
			}

		}

		public void setStickName(String stickName) {
			this.stickName = stickName;
		}

	}

	/**
	 * Worker for one single-sticker download. It checks storage and paths, creates the empty
	 * target file and starts the transfer. Its callbacks then clear the duplicate guard and, when
	 * mSendBroadcast is set, update the message and broadcast the result.
	 */
	private class DownloadSingleStickerRunnable implements Runnable {

		private String buckName;
		private String stickName;
		private String msgId;
		private AwsEventCallback mCallback;
		private boolean mSendBroadcast;

		/**
		 * The short constructor always broadcasts and registers no extra callback.
		 */
		private DownloadSingleStickerRunnable(String bName, String sName, String msgId) {
			this.buckName = bName;
			this.stickName = sName;
			this.msgId = msgId;
			mSendBroadcast = true;
		}

		private DownloadSingleStickerRunnable(String bName, String sName, String msgId, AwsEventCallback _callback, boolean _sendBroadcast) {
			this.buckName = bName;
			this.stickName = sName;
			this.msgId = msgId;
			mCallback = _callback;
			mSendBroadcast = _sendBroadcast;
		}


		/**
		 * Every early exit removes the pair from both queues so a later request for the same
		 * sticker is not rejected as a duplicate.
		 */
		@Override
		public void run() {
			// Storage is checked before any path is built; failing here only clears the queues and
			// leaves the message flagged for download.
			if(!ZangiFileUtils.INSTANCE.checkFoldersExisting()){
				Log.e(TAG, "CAN NOT ACCESS STORAGE");
				synchronized (syncObject) {
					dowloadingIds.remove(buckName + stickName);
				}
				RemoveStickerFromDownQueue(stickName);
				return;
			}
			// The pair is joined as STICKERS_DIR + buckName + "/" + stickName; buckName may itself
			// contain "/" as in the bucket_id extra below.
			final File saveFile = new File(PathManager.INSTANCE.getSTICKERS_DIR() + buckName + "/" + stickName);
			final File folderFile = new File(PathManager.INSTANCE.getSTICKERS_DIR() + buckName);
			// Names resolving outside the stickers folder are rejected before any folder or file
			// is created.
			if (!isInsideStickersDir(saveFile) || !isInsideStickersDir(folderFile)) {
				Log.e(TAG, "Sticker path is outside of stickers folder");
				synchronized (syncObject) {
					if (dowloadingIds.contains(buckName + stickName)) {
						dowloadingIds.remove(buckName + stickName);
					}
				}
				RemoveStickerFromDownQueue(stickName);
				return;
			}
			if (!folderFile.exists()) {
				folderFile.mkdirs();
			}

			try {

				// Throws IOException if the folder could not be created, which the catch below
				// handles like any other failure.
				saveFile.createNewFile();

				String file = PathManager.INSTANCE.getSTICKERS_DIR() + buckName + "/" + stickName;
				String savePath = PathManager.INSTANCE.getSTICKERS_DIR() + buckName + "/";

				final StickerDownloadingItem downloadingItem = new StickerDownloadingItem();
				downloadingItem.setBucket("voltastickers");
				downloadingItem.setKey("android" + "/" + buckName + "/" + stickName);
				downloadingItem.setZipFilePath(file);
				downloadingItem.setOutputUnzipFile(savePath);
				downloadingItem.setFileName(stickName);
				downloadingItem.setStickerBucketName(buckName);

				// Progress and low-memory events are ignored; failures go through
				// deleteFailedFile, success clears the guard and optionally notifies the messaging
				// service and receivers.
				AwsEventCallback awsEventCallback = new AwsEventCallback() {
					@Override
					public void onProgress(int _id, long _progress) {

					}

					// Error, failure and fetch failure all use deleteFailedFile, which acts only
					// once per pending pair.
					@Override
					public void onError(int _id, Object _obj) {
						deleteFailedFile(buckName, stickName, msgId, saveFile);

					}

					// The guard is cleared first so a new request for the same sticker is accepted
					// even before receivers react.
					@Override
					public void onComplete(int _id, String _filePath) {
						synchronized (syncObject) {
							if (dowloadingIds.contains(buckName + stickName)) {
								Log.i(TAG, "Removed from download queue!!!!!");
								dowloadingIds.remove(buckName + stickName);
							}
						}

						// Downloads started with _sendBroadcast false, such as catalog icons and
						// previews, finish silently here.
						if (mSendBroadcast) {
							ZangiMessage msg = getStorageService().getMessageById(msgId);
							ZangiEngine.getInstance().getMessagingService().singleStickerDownloaded(true, msg);

							Intent intent = new Intent(Constants.DOWNLOAD_SINGL_STICKER);
							intent.putExtra("download_complite", true);
							intent.putExtra("msg_id", msgId);
							intent.putExtra("file_path", saveFile.getAbsolutePath());
							intent.putExtra("fileName", saveFile.getName());
							// bucket_id is the part of the bucket name before the first "/", so
							// "12/sub" yields "12".
							intent.putExtra("bucket_id", (buckName.split("/"))[0]);
							MainApplication.Companion.getMainContext().sendBroadcast(intent);
						}
					}

					@Override
					public void onFailed(int _id) {
						deleteFailedFile(buckName, stickName, msgId, saveFile);
					}

					// With a caller callback, the caller is registered for this transfer's events
					// as soon as its id exists.
					@Override
					public void onCreateId(final int _id) {
						downloadingItem.setId(_id);
						if (mCallback != null) {
							registerAwsCallback(_id, mCallback);
						}
					}

					@Override
					public void onFetchFailed() {
						deleteFailedFile(buckName, stickName, msgId, saveFile);
					}

					@Override
					public void onLowMemory(int _id) {

					}
				};
				// The transfer runs on; this thread only started it.
				fileTransferService.downloadFile(downloadingItem, awsEventCallback);

				// Runs once the transfer is handed over, not when it ends; dowloadingIds remains
				// the guard until a callback fires.
				RemoveStickerFromDownQueue(stickName);

			} catch (Exception e) {
				// Any exception before the hand-off, including file creation errors, clears both
				// queues and deletes the empty target file.
				synchronized (syncObject) {
					if (dowloadingIds.contains(buckName + stickName)) {
						Log.i(TAG, "Removed from download queue!!!!!");
						dowloadingIds.remove(buckName + stickName);
					}
				}
				RemoveStickerFromDownQueue(stickName);
				e.printStackTrace();
				saveFile.delete();
				// The message is flagged for retry and receivers told of failure only when
				// broadcasts are enabled and the message exists.
				if (mSendBroadcast) {
					ZangiMessage msg = getStorageService().getMessageById(msgId);
					if (msg != null) {
						msg.setNeedToDownload(true);
						getStorageService().updateMessage(msg);

						ZangiEngine.getInstance().getMessagingService().getPresenter().singleStickerDownloaded(false, msg);
						Intent intent = new Intent(Constants.DOWNLOAD_SINGL_STICKER);
						intent.putExtra("download_complite", false);
						intent.putExtra("msg_id", msgId);
						MainApplication.Companion.getMainContext().sendBroadcast(intent);
					}
				}
			}
		}
	}


	/**
	 * Shows the average progress of all pack downloads in flight on the shared notification.
	 * Integer division: items at 40 and 80 give 60, and items at 99 and 100 give 99, so "complete"
	 * appears only when every item reports 100.
	 */
	@Override
	public void downloadProgress() {
		synchronized (downloadingItems) {
			// This runs under the list lock and reads mBuilder and mNotifyManager, both set up by
			// bucketZipDownload.
			int items_count = downloadingItems.size();
			if (items_count > 0) {
				int summ_progress = 0;
				for (int i = 0; i < downloadingItems.size(); i++) {
					summ_progress += downloadingItems.get(i).getProgress();
				}
				int progress = summ_progress / items_count;
				// Sets the progress indicator to a max value, the
				// current completion percentage, use "false" if undeterminate
				if (progress == 100) {
					mBuilder.setContentText(getContext().getText(R.string.download_complete)).setProgress(0, 0, false);
					mNotifyManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
				} else {
					mBuilder.setProgress(100, progress, false);
					mNotifyManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
				}
			} else {
				// An empty list, after the last item was removed on completion, also shows the
				// complete text and clears the bar.
				mBuilder.setContentText(getContext().getText(R.string.download_complete)).setProgress(0, 0, false);
				mNotifyManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
			}
		}

	}

	/**
	 * Adds the pack folder name, which the pack callbacks use to find and remove their own entry
	 * in downloadingItems.
	 */
	private class StickerDownloadingItem extends DownloadingItem {
		private String mStickerBucketName;

		public String getStickerBucketName() {
			return this.mStickerBucketName;
		}

		public void setStickerBucketName(String _stickerbucketName) {
			this.mStickerBucketName = _stickerbucketName;
		}
	}

	/**
	 * Splits a sticker info string like searchSingleSticker, but accepts any first digit above 0.
	 * For "p/5_7.png" it returns pack "5" and name "5_7.png"; an empty last segment or a non-digit
	 * or zero first character gives null.
	 */
	@Override
	public StickerMarketData getStickerDataFromInfo(String _info) {
		String[] packageName = _info.split("/");
		String stickerName = packageName[packageName.length - 1];
		if (!TextUtils.isEmpty(stickerName)) {
			int number = 0;
			try {
				number = Integer.valueOf(stickerName.substring(0, 1));
			} catch (NumberFormatException e) {

			}
			if (number > 0) {

				String sPackage[] = stickerName.split("_");
				return new StickerMarketData(sPackage[0], stickerName);
			}
		}
		return null;
	}

	/**
	 * Chooses the catalog region: the stored identity country if it appears in the server's list,
	 * case-insensitively, otherwise "WORLD WIDE". The first loop replaces the stored name with the
	 * list's spelling; the second then picks it. With list ["Armenia"] and stored "armenia",
	 * downloadList receives "ARMENIA". A null list skips the download.
	 */
	private void buildStickerCountries(List<String> countries) {
		if (countries == null) {
			return;
		}
		String cName = "WORLD WIDE";
		String country = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
		for (String cn : countries) {
			if (cn.toLowerCase().equals(country.toLowerCase())) {
				country = cn;
			}
		}
		for (String cn : countries) {
			if (cn.toLowerCase().equals(country.toLowerCase())) {
				cName = cn;
			}
		}
		downloadList(cName.toUpperCase());
	}

	/**
	 * Downloads the catalog for the chosen country and the configured or device language. It drops
	 * entries already held as real, not info-only, buckets. The rest become or update info-only
	 * buckets, with missing or undecodable icon, avatar and preview images fetched.
	 * STICKER_FEATURED_BUCKET_COMPLETE is broadcast at the end.
	 */
	private void downloadList(String _countr) {
		// "default" means no language was chosen in settings, so the device locale language is
		// checked and used instead.
		String lgCode = ZangiEngine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
		if (lgCode.equals("default")) {
			lgCode = ZangiEngineUtils.checkLocaleLanguage(Locale.getDefault().getLanguage());
		}
		ServiceResult<StickersServiceResultItem> item = downloadMarketList(lgCode, _countr == null ? "" : _countr);
		if (item != null && item.getBody() != null && item.getBody().getStickers() != null) {
			// The sync time is saved as soon as a usable catalog arrives, before buckets are
			// processed, so a failure below still delays the next refresh by three days.
			ZangiEngine.getInstance().getStorageService().setSettings(LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO, String.valueOf(System.currentTimeMillis()));
			List<StickerListItem> srvList = new ArrayList<StickerListItem>(item.getBody().getStickers());
			List<Bucket> bucketList = getAllBuckets();

			// Iterator removal is used because entries are dropped from srvList while it is being
			// walked.
			if (bucketList != null && !bucketList.isEmpty()) {
				for (Bucket bucket : bucketList) {
					Iterator<StickerListItem> it;
					for (it = srvList.iterator(); it.hasNext(); ) {
						StickerListItem stickerItem = it.next();
						if (stickerItem.getStickerPackageId() == bucket.getKey()) {
							if (!bucket.isForInfoOnly()) {
								it.remove();
							}
						}
					}
				}
			}

			String deviceDpiVariant = ZangiFileUtils.INSTANCE.getDensityName(getContext());
			for (StickerListItem _it : srvList) {
				Bucket bucket = getBucketByKey(_it.getStickerPackageId());
				if (bucket != null) {
					bucket.setTitle(_it.getName());
					updateBucket(bucket);
				} else {
					// New catalog entries become visible info-only buckets; isBucketDownloaded
					// reports false for them until a pack download replaces them via updateBucket.
					bucket = new Bucket();
					bucket.setTitle(_it.getName());
					bucket.setKey(_it.getStickerPackageId());
					bucket.setDownloaded(false);
					bucket.setFake(false);
					bucket.setShow(true);
					bucket.setForInfoOnly(true);
					bucket.setPath(_it.getStickerPackageId() + deviceDpiVariant + _it.getStickerPackageId());
					saveBucket(bucket);
				}

				File iconFile = new File(PathManager.INSTANCE.getSTICKERS_DIR() + bucket.getKey() + deviceDpiVariant + "/" + "icon" + ".png");
				File avatarFile = new File(getBucketAvatarPath("" + bucket.getKey()));
				File previewFile = new File(PathManager.INSTANCE.getSTICKERS_DIR() + bucket.getKey() + deviceDpiVariant + "/" + "preview" + ".jpg");
				// download missing or unreadable images
				if (!iconFile.exists() || BitmapFactory.decodeFile(iconFile.getAbsolutePath()) == null) {
					// Icons are fetched into the bucket key plus density folder with an empty
					// message id, no callback and no broadcast; the duplicate guard skips images
					// already being fetched.
					downloadSingleSticker(bucket.getKey() + deviceDpiVariant, "icon" + ".png", "", null, false);
				}
				if (!avatarFile.exists() || BitmapFactory.decodeFile(avatarFile.getAbsolutePath()) == null) {
					downloadSingleSticker(bucket.getKey() + deviceDpiVariant, "avatar" + ".png", "", null, false);
				}
				if (!previewFile.exists() || BitmapFactory.decodeFile(previewFile.getAbsolutePath()) == null) {
					downloadSingleSticker(bucket.getKey() + deviceDpiVariant, "preview" + ".jpg", "", null, false);
				}
			}

			Intent intent = new Intent(Constants.STICKER_FEATURED_BUCKET_COMPLETE);
			MainApplication.Companion.getMainContext().sendBroadcast(intent);

		} else {
			Log.d(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
		}
	}

	/**
	 * Refreshes the featured catalog under mLockObject. A normal call returns early when the last
	 * sync is under three days old, while IS_DELETE_STICKER forces a reload. Country list
	 * retrieval failures are only logged.
	 */
	@Override
	public void loadFeaturedStickers() {
		synchronized (mLockObject) {
			if (!IS_DELETE_STICKER) {
				long lastSyncTime = ZangiEngine.getInstance().getStorageService()
						.getLongSetting(LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO, -1);
				// Three days is 259,200,000 ms: a sync at time T is reused until the current time
				// passes T + 259,200,000, and a missing setting (-1) always reloads.
				long needLive = TimeUnit.DAYS.toMillis(3);
				boolean isneedload = false;
				if (lastSyncTime == -1 || System.currentTimeMillis() - lastSyncTime > needLive) {
					isneedload = true;
				}
				Log.d(TAG, " _loadFeaturedStickers_ isneedload = " + isneedload);
				if (!isneedload) {
					return;
				}
			}
			// Cleared whether or not the country list download then succeeds.
			IS_DELETE_STICKER = false;
			ServiceResult<List<String>> result = ZangiHTTPServices.getInstance().getStickersCountry(false);
			if (result != null && result.isOk()) {
				try {
					// Exceptions from the whole catalog processing are caught here, so one bad
					// entry aborts the refresh without escaping to the caller.
					buildStickerCountries(result.getBody());
				} catch (Exception e) {
					Log.e(TAG, "buildStickerCountries e = " + e.toString());
				}
			} else {
				Log.d(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
			}

		}

	}

	/**
	 * Records one use of a sticker in the per-user map keyed by file name: a known name has its
	 * count incremented and time refreshed, a new one starts at count 1. The map is then written
	 * back and listeners notified.
	 */
	@Override
	public void addRecentStickerListItem(RecentStickersItem item, boolean isMarketsticker) {
		HashMap<String, RecentStickersItem> hashMap = getHashMapFromSharedPreferance();
		if (hashMap == null) {
			hashMap = new HashMap<>();
		}
		// When the name is known, the stored entry is updated and the passed item is not used.
		if (hashMap.get(item.getFileName()) != null) {
			RecentStickersItem recentStickersItem = hashMap.get(item.getFileName());
			recentStickersItem.setCount(recentStickersItem.getCount() + 1);
			recentStickersItem.setLastUsedTime(System.currentTimeMillis());
			hashMap.put(recentStickersItem.getFileName(), recentStickersItem);
		} else {
			item.setCount(1);
			item.setLastUsedTime(System.currentTimeMillis());
			hashMap.put(item.getFileName(), item);
		}

		saveHashMapInSharedPreferance(hashMap);
		NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.ADD_NEW_RECENT_STICKER, null);
	}

	/**
	 * Returns at most the 30 most recently used stickers, newest first. When nothing is stored or
	 * parsing fails, the previous cached list is used.
	 */
	@Override
	public ArrayList<RecentStickersItem> getRecentStickersItemArrayList() {
		HashMap<String, RecentStickersItem> hashMap = getHashMapFromSharedPreferance();
		if (hashMap != null) {
			// sortHashMapByValuesD removes entries from the map it is given, so only its returned
			// map is used afterwards.
			hashMap = sortHashMapByValuesD(hashMap);
			recentStickersItemArrayList = new ArrayList<>(hashMap.values());
		}
		ArrayList<RecentStickersItem> recentStickersItemArrayList = new ArrayList<>();
		if (this.recentStickersItemArrayList.size() > 30) {
			for (int i = 0; i < 30; i++) {
				recentStickersItemArrayList.add(this.recentStickersItemArrayList.get(i));
			}
		} else {
			recentStickersItemArrayList.addAll(this.recentStickersItemArrayList);
		}

		return recentStickersItemArrayList;
	}

	/**
	 * Unsynchronized read; the callers below hold the downloadingStickers lock when using it.
	 */
	@Override
	public boolean IsStickerInDownQueue(String _sName) {
		return downloadingStickers.containsKey(_sName);
	}

	/**
	 * Keyed by sticker name only; the stored value is just an empty placeholder.
	 */
	private void AddStickerToDownQueue(String _sName) {
		synchronized (downloadingStickers) {

			synchronized (downloadingStickers) {
				if (!IsStickerInDownQueue(_sName)) {
					downloadingStickers.put(_sName, "");
				}
			}
		}
	}

	private void RemoveStickerFromDownQueue(String _sName) {
		synchronized (downloadingStickers) {
			if (IsStickerInDownQueue(_sName)) {
				downloadingStickers.remove(_sName);
			}
		}
	}

	/**
	 * Name-only record of single stickers between request and hand-off to the transfer service,
	 * read by IsStickerInDownQueue.
	 */
	private HashMap<String, String> downloadingStickers = new HashMap<>();

	/**
	 * Jackson mapper that reads and writes the recent-stickers map.
	 */
	private ObjectMapper mapGson = new ObjectMapper();


	/**
	 * Reads the recent-stickers JSON from a preferences file named per user: the profile key when
	 * a profile exists, otherwise the registered user id. Returns null for a missing setting, for
	 * "{}" and for unparsable text.
	 */
	private HashMap<String, RecentStickersItem> getHashMapFromSharedPreferance() {
		String userNumber;
		Profile myprofile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
		if (myprofile != null) {
			userNumber = myprofile.getKey();
		} else {
			userNumber = ZangiEngineUtils.getCurrentRegisteredUserId();
		}

		SharedPreferences pref = getContext().getSharedPreferences(Constants.HASH_MAP_FROM_PREFERANCE + userNumber, Context.MODE_PRIVATE);
		String jsonHashMap = pref.getString(Constants.HASH_MAP_IN_PREFERANCE, "");
		// Length above 2 skips both the empty default "" and an empty object "{}".
		if (jsonHashMap.length() > 2) {
			TypeReference<HashMap<String, RecentStickersItem>> hashMapType = new TypeReference<HashMap<String, RecentStickersItem>>() {
			};
			try {
				return mapGson.readValue(jsonHashMap, hashMapType);
			} catch (IOException e) {
				Log.e(TAG, "Cannot parse json:" + jsonHashMap, e);
			}
		}
		return null;
	}

	/**
	 * Writes to the same per-user preferences file that getHashMapFromSharedPreferance reads,
	 * using the same profile-or-registered-id rule; apply() saves asynchronously.
	 */
	private void saveHashMapInSharedPreferance(HashMap<String, RecentStickersItem> hashMap) {
		try {
			String json = mapGson.writeValueAsString(hashMap);
			Profile myprofile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
			String userNumber = myprofile != null ? myprofile.getKey() : ZangiEngineUtils.getCurrentRegisteredUserId();
			getContext()
					.getSharedPreferences(Constants.HASH_MAP_FROM_PREFERANCE + userNumber, Context.MODE_PRIVATE)
					.edit().putString(Constants.HASH_MAP_IN_PREFERANCE, json).apply();
		} catch (JsonProcessingException e) {
			Log.e(TAG, "Cannot save as json", e);
		}
	}

	/**
	 * Returns the map's entries ordered by lastUsedTime, newest first. Values are sorted, then
	 * each is paired with the first key in sorted key order whose value has the same toString.
	 * Matched entries are removed from passedMap, so the caller's map is emptied of everything
	 * that found a key.
	 */
	@Override
	public LinkedHashMap sortHashMapByValuesD(HashMap passedMap) {
		List mapKeys = new ArrayList(passedMap.keySet());
		List mapValues = new ArrayList(passedMap.values());

		// Descending comparison, so a larger lastUsedTime sorts first and equal times keep their
		// relative order.
		Collections.sort(mapValues, new Comparator<RecentStickersItem>() {
			@Override
			public int compare(RecentStickersItem r1, RecentStickersItem r2) {
				if (r1.getLastUsedTime() > r2.getLastUsedTime()) {
					return -1;
				} else if (r1.getLastUsedTime() < r2.getLastUsedTime()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		// Keys are sorted so pairing scans them in a fixed order.
		Collections.sort(mapKeys);

		LinkedHashMap sortedMap =
				new LinkedHashMap();

		Iterator valueIt = mapValues.iterator();
		while (valueIt.hasNext()) {
			Object val = valueIt.next();
			Iterator keyIt = mapKeys.iterator();

			while (keyIt.hasNext()) {
				Object key = keyIt.next();
				// Pairs by the text of the value rather than by reference; the passed map must not
				// hold null values.
				String comp1 = passedMap.get(key).toString();
				String comp2 = val.toString();

				if (comp1.equals(comp2)) {
					// Removing the key from both structures keeps it from being paired with a
					// later value; the break leaves the inner iterator before the list change can
					// affect it.
					passedMap.remove(key);
					mapKeys.remove(key);
					sortedMap.put((String) key, (RecentStickersItem) val);
					break;
				}

			}

		}
		return sortedMap;
	}

}
