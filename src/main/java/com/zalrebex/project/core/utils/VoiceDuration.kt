/*
 * Reads a media file's duration in milliseconds from its metadata through MediaMetadataRetriever.
 * It gives 0 for a null url or a missing value.
 */
package com.zalrebex.project.core.utils

import android.media.MediaMetadataRetriever
import android.net.Uri

import com.zalrebex.project.MainApplication

object VoiceDuration {
    fun getDuration(url: String?): Long {
        if (url == null) return 0
        val uri = Uri.parse(url)
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(MainApplication.getMainContext(), uri)
            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return (durationStr ?: "0").toLong()
        } finally {
            mmr.release()
        }
    }
}
