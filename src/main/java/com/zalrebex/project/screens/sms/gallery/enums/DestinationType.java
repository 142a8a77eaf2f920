package com.zalrebex.project.screens.sms.gallery.enums;

/**
 * What the file gallery is opened for; ZangiFileGalleryActivity picks its first screen from it.
 */
public enum DestinationType {
    SELECT_IMAGE,
    SELECT_VIDEO,
    SELECT_IMAGE_AND_VIDEO,
    SELECT_IMAGE_FOR_PROFILE,
    SELECT_DOCUMENT,
    SELECT_MEDIA_FILE,
    ADD_DESCRIPTION_TO_IMAGE,
    ADD_DESCRIPTION_TO_VIDEO
}
