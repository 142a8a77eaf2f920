/*
 * TextView that sets its typeface from a font in the app assets in each constructor. The companion
 * keeps a typeface loaded when the companion is initialized and applies it to a Toolbar's direct
 * TextView children.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.zalrebex.project.MainApplication

class UiTextView : TextView {

    constructor(context: Context) : super(context) {
        typeface = setFont(context)
    }

    /**
     * Loads a new Typeface from the asset on each call, so every instance gets its own object.
     */
    private fun setFont(context: Context?): Typeface {
        val typeface = Typeface.createFromAsset(context?.assets, "NeoTechProRegular.ttf")
        return typeface
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        typeface = setFont(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        typeface = setFont(context)
    }


    companion object {
        var typeFace: Typeface? = Typeface.createFromAsset(MainApplication.mainContext.assets, "NeoTechProRegular.ttf")

        /**
         * Reloads the shared typeface if it was set to null; TextViews nested inside child layouts
         * are not changed.
         */
        fun createToolBarFont(toolbar: Toolbar) {
            if (typeFace == null) {
                typeFace = Typeface.createFromAsset(MainApplication.mainContext.assets, "NeoTechProRegular.ttf")
            }

            for (i in 0 until toolbar.childCount) {
                val view: View = toolbar.getChildAt(i)
                if (view is TextView) {
                    view.typeface = typeFace
                }
            }
        }

    }



}
