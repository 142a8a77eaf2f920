package com.zalrebex.project.interfaces

import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel

/** The photos and videos picked in the chat gallery. */
interface ChatGalleryFragmentListener {
    fun clearSelectedItems(animate: Boolean)
    fun getSelectedItemsCount(): Int
    fun getSelectedItems(): MutableList<ImageVideoTransferModel>
}
