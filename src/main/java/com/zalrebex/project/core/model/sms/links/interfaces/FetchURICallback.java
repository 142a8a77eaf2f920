package com.zalrebex.project.core.model.sms.links.interfaces;

import android.graphics.Bitmap;

import com.zalrebex.project.core.model.sms.links.MessageLink;

/** Gets the preview image fetched for a link (null when there is none). */
public interface FetchURICallback {
    void callback(MessageLink messageLink, Bitmap bitmap);
}
