/*
 * An open class whose companion getContentView ignores its arguments and returns null.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.view.View
import com.zalrebex.project.core.model.sms.ZangiMessage

open class JavaKotlinWrapper {
    companion object instance {
        fun getContentView(context: Context, message: ZangiMessage): View? {
            return null
        }
    }
}
