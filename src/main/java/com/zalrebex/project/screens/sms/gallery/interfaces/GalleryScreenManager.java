/*
 * Declares what a gallery screen host offers its pages. It keeps a selection of photos and videos
 * under a maximum count and notifies registered SelectionChangeListener objects when it changes.
 * It holds the destination type, number and group flag, and drives navigation, the action bar and
 * the bottom selection view. Items go in as PhotoEntry or VideoEntry but come back as
 * ImageVideoTransferModel lists.
 */
package com.zalrebex.project.screens.sms.gallery.interfaces;

import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.screens.sms.gallery.enums.WorkType;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;

import java.util.HashMap;
import java.util.List;

public interface GalleryScreenManager {

    void registerUpdateEvent(SelectionChangeListener eventListener);

    void unregisterUpdateEvent(SelectionChangeListener eventListener);

    int getMaxSelectionCount();

    DestinationType getDestinationType();

    void setDestinationType(DestinationType destinationType);

    String getDestinationNumber();

    void setDestinationNumber(String destinationNumber);

    int getAllSelectedItemsCount();

    boolean addSelectedImage(PhotoEntry selectedImage);

    /**
     * Unlike addSelectedImage, this and isContainsGalleryObject accept any ObjectType, not only a
     * PhotoEntry.
     */
    void removeSelectedImage(ObjectType selectedImage);

    void removeSelectedVideo(VideoEntry selectedVideo);

    boolean addSelectedVideo(VideoEntry selectedVideo);

    int getSelectedImagesCount();

    int getSelectedVideosCount();

    boolean isContainsGalleryObject(ObjectType image);

    List<ImageVideoTransferModel> getSelectedImages();

    List<ImageVideoTransferModel> getSelectedVideos();

    void clearAllSelectedItems();

    void goBackFirstScreen();

    boolean isForGroup();

    void setForGroup(boolean forGroup);

    void setBottomSelectionViewVisibility(boolean visibility);

    void setActionBarTitle(int title);
    void setActionBarTitle(CharSequence title);

    void back();

    /**
     * The settings map holds untyped Object values keyed by AdditionalSettingsKeys, so the
     * receiver must cast each value it reads.
     */
    void show(WorkType mWorkType, HashMap<AdditionalSettingsKeys, Object> additionalSettings);
}
