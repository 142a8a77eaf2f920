package com.zalrebex.project.screens.sms.gallery.enums;

/**
 * The gallery screens; the name of a constant is also the tag of the fragment that shows it.
 */
public enum WorkType {
    IMAGE_AND_VIDEO_TABS,
    IMAGE_FOLDERS,
    IMAGE_THUMBNAILS,
    VIDEO_FOLDERS,
    VIDEO_THUMBNAILS,
    VIDEO_PREVIEW,
    FILES_DOCUMENTS,
    FILES_MEDIA,
    SEND_FILE,
    SET_RESULT_FOR_PROFILE
}
