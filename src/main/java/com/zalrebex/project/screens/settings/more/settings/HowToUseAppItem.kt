/*
 * A plain FrameLayout subclass that adds no fields or behaviour of its own.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout

class HowToUseAppItem(context: Context) : FrameLayout(context)
