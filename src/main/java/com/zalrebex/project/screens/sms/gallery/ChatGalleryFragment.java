package com.zalrebex.project.screens.sms.gallery;

/**
 * Holds the callback through which the chat gallery adapter shows or hides the image edit
 * button.
 */
public class ChatGalleryFragment {

    public interface ImgEditBtnVisChangeCallback {
        void imgEditBtnVisChange(int visibility);
    }
}
