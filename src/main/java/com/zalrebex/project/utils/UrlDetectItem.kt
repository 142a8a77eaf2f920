/*
 * Holds the mutable state for one detected link: its preview content, flags about what kind of
 * link it is, and an error string. It also carries a progress flag kept in an AtomicBoolean and an
 * optional callback that receives the item itself.
 */
package com.zalrebex.project.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

public class UrlDetectItem(
    var image: Bitmap? = null,
    var url: String? = null,
    var desctiprion: String? = null,
    var title: String? = null,
    var cannonicalUrl: String? = null,
    var isVideoUrl: Boolean = false,
    var isYoutubeVideoUrl: Boolean = false,
    var spans: Any? = null,
    var error: String? = null,
    var isLink: Boolean = true,
    var isInProgress: AtomicBoolean = AtomicBoolean(false),
    var key: String? = null,
    var completition: ((UrlDetectItem) -> Unit?)? = null
)
