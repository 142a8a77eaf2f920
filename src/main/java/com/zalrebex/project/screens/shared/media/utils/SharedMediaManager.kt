package com.zalrebex.project.screens.shared.media.utils

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import java.util.Locale

/**
 * Holds the media, link and document messages of the chat whose shared media is open, and
 * searches and highlights them by a typed key.
 */
object SharedMediaManager {
    var sharedMediaList: MutableList<ZangiMessage> = ArrayList()
    var sharedLinkList: MutableList<ZangiMessage> = ArrayList()
    var sharedDocumentList: MutableList<ZangiMessage> = ArrayList()

    private fun searchableText(message: ZangiMessage): String {
        val fileName = message.getZangiFileInfo()?.getFileName()
        return listOfNotNull(message.msg, fileName, message.extra).joinToString(" ")
    }

    /** The messages whose text, file name or link extra contains the key, ignoring case; an empty key keeps them all. */
    fun getSearchedListByKey(list: List<ZangiMessage>, key: String?): MutableList<ZangiMessage> {
        if (TextUtils.isEmpty(key)) return ArrayList(list)
        val lowercaseKey = key!!.lowercase(Locale.getDefault())
        return list.filterTo(ArrayList()) { searchableText(it).lowercase(Locale.getDefault()).contains(lowercaseKey) }
    }

    /** Colours every occurrence of the key in the text the view shows. */
    fun highlightingTextIfNeeded(context: Context?, textView: TextView?, message: ZangiMessage?, searchKey: String?) {
        if (context == null || textView == null || TextUtils.isEmpty(searchKey)) return
        val text = textView.text?.toString() ?: return
        val lower = text.lowercase(Locale.getDefault())
        val key = searchKey!!.lowercase(Locale.getDefault())
        val spannable = SpannableString(text)
        val color = ContextCompat.getColor(context, R.color.app_main_blue_color)
        var start = lower.indexOf(key)
        while (start >= 0) {
            spannable.setSpan(ForegroundColorSpan(color), start, start + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = lower.indexOf(key, start + key.length)
        }
        textView.text = spannable
    }
}
