/*
 * Observes a nullable e-mail value and, on each change, shows or hides the moreLayout of one
 * InfoNumberItem, using the validated number and model fixed at construction.
 */
package com.zalrebex.project.items

import android.text.TextUtils
import androidx.lifecycle.Observer
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.hide
import com.zalrebex.project.screens.contacts.InfoNumberModel
import com.zalrebex.project.show

// Shows the "more" layout only for a validated number when no e-mail is known
internal class ConfigureItemObserver constructor(private val infoNumberItem: InfoNumberItem, private val validatedNumber: String?, private val model: InfoNumberModel) : Observer<String?> {

    override fun onChanged(email: String?) {
        // All four checks must pass: there must be a validated number, neither the contact nor the
        // current user may have an e-mail, and a null or empty e-mail counts as none.
        if (validatedNumber != null && !model.contactNumber!!.isHaveEmail && !AppUserManager.isHaveEmail && TextUtils.isEmpty(email)) {
            infoNumberItem.moreLayout.show()
        } else {
            infoNumberItem.moreLayout.hide()
        }
    }
}
