/*
 * Declares sticker and bucket operations: fetching the market list, downloading single stickers
 * and whole buckets, tracking in-flight DownloadingItems, resolving local paths for banners,
 * avatars and icons, and reading, saving, updating and deleting Bucket, BucketBox and image
 * records. Some download calls take an AwsEventCallback, and registerAwsCallback attaches one by
 * bucket name or by int id.
 */
package com.zalrebex.project.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketBox;
import com.zalrebex.project.core.model.sticker.BucketBoxImage;
import com.zalrebex.project.core.model.sticker.BucketImage;
import com.zalrebex.project.core.model.sticker.DownloadingItem;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public interface ZangiStickerService extends IBaseService {
    boolean IsStickerInDownQueue(String url);

    boolean isSticlerInProcess(String key, String fileName);

    ArrayList<RecentStickersItem> getRecentStickersItemArrayList();

    /**
     * Returns a ServiceResult directly rather than through a callback.
     */
    ServiceResult<StickersServiceResultItem> downloadMarketList(String language, String country);

    String getDovnloadedBanersPath(String withImage);

    /**
     * Returns a type nested in ZangiStickerServiceImpl, which ties this interface to that class.
     */
    ZangiStickerServiceImpl.StickerMarketData getStickerDataFromInfo(String info);

    /**
     * The shorter overload below drops the callback and the forMarket flag.
     */
    void downloadSingleSticker(final String stickerInfo, final String fileName, final String bucket, AwsEventCallback callBack, boolean forMarket);

    void downloadSingleSticker(final String stickerInfo, final String fileName, final String bucket);

    /**
     * Uses raw HashMap and LinkedHashMap types, so key and value types are not checked at compile
     * time.
     */
    LinkedHashMap sortHashMapByValuesD(HashMap map);

    String getDownloadedBucketAvatarPath(String bacetAvatar);

    String getBucketAvatarPath(String bacetAvatar);

    String getDownloadedBucketIconPath(String bacetIcon);

    void downloadProgress();

    int getTransferIdFromDownloadingItems(String stickerUrl);

    File searchDefaultSingleSticker(String fileName, Context context);

    File searchSingleSticker(String fileName, Context context);

    void loadStickersBucket(final String key, final String bucket, final String avatar, final int id, Activity context, AwsEventCallback callBack);

    /**
     * These overloads key the callback by String bucket or by int id; loadStickersBucket takes
     * both.
     */
    void registerAwsCallback(String bucket, AwsEventCallback callBack);

    void registerAwsCallback(int id, AwsEventCallback callBack);

    void loadFeaturedStickers();

    /**
     * Bucket records are addressed by the int key that Bucket.getKey returns; this overload
     * changes the url, while the one below takes a whole Bucket.
     */
    void updateBucket(int key, String url);

    boolean isBucketDownloaded(String path);

    void updateBucketIsDownloaded(int key, boolean downloaded);

    void updateBucket(final Bucket bucket);

    void updateBucketSortId(int key, long sortId);

    void updateBucketIsShow(int key, boolean isShow);

    void updateBucketIsFake(int key, boolean isFake);

    List<Bucket> getAllBuckets();

    List<BucketBox> getAllBucketBoxes();

    List<BucketBox> getAllBucketBoxesByBucketId(int _key);

    void saveBucket(final Bucket pBucket);

    void saveBucketWithAllData(final Bucket pBucket);

    List<BucketImage> getAllBucketImagesByBucketId(int bucketId);

    BucketImage getBucketImageById(int id);

    List<BucketBoxImage> getAllBucketBoxImagesByBoxId(int boxid);

    Bucket getBucketByKey(int key);

    /**
     * Deletion takes a long bucket ID, unlike the int keys used by the other lookups.
     */
    void deleteBucketByBucketID(long bucketID);

    void deleteAllBuckets();

    void deleteBanners();

    /**
     * Takes text contents and a String bucket key and returns BucketBoxImage items.
     */
    List<BucketBoxImage> parsJson(String contents, String bucketKey);

    void setBucketSeenByKey(int key, boolean stickerSeen);

    void addRecentStickerListItem(RecentStickersItem recentStickersItem, boolean send);

    /**
     * Returns an ArrayList of DownloadingItem, each holding one download's id, progress and paths.
     */
    ArrayList<DownloadingItem> getDownloadingItems();

    StickerListItem getMarketListItem(int id);
}
