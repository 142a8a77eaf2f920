/*
 * Enumerates four keys: image path, photos, videos and a video item.
 */
package com.zalrebex.project.screens.sms.gallery.enums;

public enum AdditionalSettingsKeys {
    IMAGE_PATH,
    PHOTOS,
    VIDEOS,
    VIDEO_ITEM
}
