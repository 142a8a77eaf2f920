/*
 * Each invocation builds a new BitmapDrawable of the unselected stickers-tab icon, converted from
 * its vector through DrawableManager.
 */
package com.zalrebex.project.managers

import android.graphics.drawable.BitmapDrawable
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R

internal object UnselectedStickerDrawableFactory : () -> BitmapDrawable {

    override fun invoke(): BitmapDrawable {
        return BitmapDrawable(MainApplication.mainContext.resources, DrawableManager.getBitmapFromVectorDrawable(R.drawable.ic_stickers_tab))
    }
}
