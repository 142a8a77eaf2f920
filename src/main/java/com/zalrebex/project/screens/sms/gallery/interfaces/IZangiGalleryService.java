/*
 * Declares what a gallery source provides. Image albums use the model's AlbumEntry, video albums
 * use the AlbumEntry nested in VideoFilesFoldersFragment, and images and videos also come together
 * as ObjectType items. It also has calls to load, get and clear an item list and to clear a cache.
 */
package com.zalrebex.project.screens.sms.gallery.interfaces;

import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.project.screens.sms.gallery.model.AlbumEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the images and videos of the phone's storage.
 */
public interface IZangiGalleryService {
    void clearItems();

    ArrayList<AlbumEntry> getAllImagesAlbums();

    ArrayList<VideoFilesFoldersFragment.AlbumEntry> getAllVideosAlbums();

    void clearCache();

    ArrayList<ObjectType> getImagesAndVideos();

    List<ObjectType> getItems();

    void loadItems();
}
