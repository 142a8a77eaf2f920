/*
 * Activity that shows the contact_info_view layout. When openContactInfoFragment is called, it
 * puts a new ContactInfoFragmentView into frameLayout, tagged with that class's canonical name.
 * onCreate does not call it.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.R
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView
import com.zalrebex.project.screens.interfaces.ContactInfoViewInt

class ContactInfoView : AppCompatActivity(),
    ContactInfoViewInt {
    private val manager = supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_info_view)
    }

    override fun openContactInfoFragment() {
        val transaction = manager.beginTransaction()
        transaction.replace(
            R.id.frameLayout, ContactInfoFragmentView(),
            ContactInfoFragmentView::class.java.canonicalName
        )
        // Plain commit throws IllegalStateException if it is called after the activity has saved
        // its state.
        transaction.commit()
    }
}
