/*
 * Exposes a Facebook logout call that takes an Android Context.
 */
package com.zalrebex.project.managers

import android.content.Context

object FacebookManager {

    fun callFacebookLogout(context: Context) {
    }
}
