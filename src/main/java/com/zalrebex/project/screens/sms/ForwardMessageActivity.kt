/*
 * Hosts a ForwardMessageFragment where the user picks a contact, either to forward a message or,
 * when the intent's "TYP" extra is 1, to transfer a balance. onCreate copies intent extras into
 * the fragment and commits it as the base screen. The fragment later calls back through
 * replaceFragment to push further screens onto the back stack. A toolbar search item passes every
 * query change to the fragment, and back, Up and the confirm item are all routed through this
 * activity.
 */
package com.zalrebex.project.screens.sms

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.settings.transfer.TransferConfirmFragment

class ForwardMessageActivity : AppModeNotifierActivity(), ForwardMessageFragment.ForwardMessageFragmentDelegate {

    /**
     * Also used as the fragment tag and as the back stack entry name.
     */
    private val TAG = ForwardMessageActivity::class.java.canonicalName
    private lateinit var fragment : ForwardMessageFragment

    var myMenu: Menu? = null
    var searchItem: MenuItem? = null
    var searchView: SearchView? = null
    var searchTextView: SearchView.SearchAutoComplete? = null
    var linearLayout: LinearLayout? = null

    private enum class MenuIds {
        SEARCH_MENU_ID
    }

    override fun onBackPressed() {
        // When TransferConfirmFragment is the first fragment, back goes through the normal pop instead of
        // closing the activity.
        if (this.supportFragmentManager.fragments.size > 0)
            if (this.supportFragmentManager.fragments[0] is TransferConfirmFragment) {
                super.onBackPressed()
                return
            }

        // The base fragment is never on the back stack, so this count holds only screens pushed by
        // replaceFr; with a single pushed screen this branch finishes the activity instead of
        // popping it.
        if (this.supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            this.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "aaaaaaaaa oncreate")

        setContentView(R.layout.base_fragment_activity)

        // The toolbar shadow view is hidden only on API 21 and later; older versions keep it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findViewById<View>(R.id.toolbar_shadow)?.visibility = View.GONE

        val intent = this.intent
        // A missing intent gives null and a missing extra gives -1, and both fall into the FORWARD
        // branch below.
        val type = intent?.getIntExtra("TYP", -1)

        val amount = intent?.getStringExtra("balanceForTransfer")
        val currencyCode = intent?.getStringExtra("currencyCode")

        // instantiate builds the fragment by class name through its no-argument constructor; the
        // delegate is set here so the fragment's replaceFragment calls reach this activity.
        fragment = Fragment.instantiate(this, ForwardMessageFragment::class.java.canonicalName) as ForwardMessageFragment
        fragment.delegate = this

        // An absent or empty amount leaves the fragment's own value untouched.
        if (amount != null && amount.isNotEmpty()) {
            fragment.amount = amount
        }

        if (currencyCode != null) {
            fragment.currencyCode = currencyCode
        }

        if (type != 1) {
            fragment.type = ForwardMessageFragment.ObjType.FORWARD
        } else {
            fragment.type = ForwardMessageFragment.ObjType.TRANSFER
        }

        setSupportActionBar(this.findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        if (intent != null) {
            if (type != 1) {
                // A caller may supply its own title as a string resource id under
                // FORWARD_MESSAGE_TITLE; otherwise the default depends on the type.
                supportActionBar!!.setTitle(intent.getIntExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.forward_title))
            } else {
                supportActionBar!!.setTitle(intent.getIntExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.select_contact))
            }
        }

        // Committed with replace and no back stack entry, so back never pops this screen.
        this.supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, fragment, TAG).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Kept so the search item can be looked up right after it is added.
        myMenu = menu
        menu?.add(Menu.NONE, MenuIds.SEARCH_MENU_ID.ordinal, Menu.NONE, getString(R.string.search))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        searchItem = if (myMenu != null) myMenu!!.getItem(MenuIds.SEARCH_MENU_ID.ordinal) else null
        searchItem?.actionView = SearchView(this)
        // Throws if the menu was null, since no item then exists.
        val searchView = (searchItem?.actionView as SearchView?)!!
        // Removes SearchView's width cap so the expanded field can span the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        searchTextView = searchView.findViewById(R.id.search_src_text)

        linearLayout = searchView.findViewById(R.id.search_edit_frame)

        if (linearLayout != null) {
            // Zeroes the left and right margins of the edit frame's params, keeps the top and
            // bottom ones, and reuses those params on the text field.
            val textLayoutParams = linearLayout?.layoutParams as LinearLayout.LayoutParams
            textLayoutParams.setMargins(0, textLayoutParams.topMargin, 0, textLayoutParams.bottomMargin)
            searchTextView?.layoutParams = textLayoutParams
        }

        searchView.findViewById<View>(R.id.search_plate)?.setBackgroundColor(Color.TRANSPARENT)
        searchTextView?.setPadding(0, searchTextView!!.paddingTop, 0, searchTextView!!.paddingBottom)
        searchTextView?.setTextColor(ContextCompat.getColor(this, R.color.color_white))
        searchTextView?.setHintTextColor(ContextCompat.getColor(this, R.color.search_view_text_color))
        searchTextView?.setHint(R.string.search)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submission to SearchView's default handling; filtering
                // happens only in onQueryTextChange.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every change, including clearing to an empty string, is passed straight to the
                // fragment.
                fragment.onSearchTextChanged(newText)
                return false
            }
        })

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }

        val btn = searchView.findViewById<ImageView>(R.id.search_close_btn)
        btn?.setColorFilter(ContextCompat.getColor(this, R.color.color_white))

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Up is routed through onBackPressed so it follows the same pop-or-finish rules.
        if (id == android.R.id.home) {
            onBackPressed()
        } else if (id == MenuIds.SEARCH_MENU_ID.ordinal) {

        } else if (id == R.id.confirm) {
            // Always goes to the ForwardMessageFragment created in onCreate, even while another
            // screen is shown on top of it.
            fragment.clickContact()
        } else {
            // Other items (the confirm step's confirm_item) go on to the fragments.
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun replaceFr(fragment : Fragment) {
        // Unlike the base screen, each fragment shown here gets a back stack entry, so back pops
        // it. The parameter shadows the field, so the stored ForwardMessageFragment is not
        // replaced.
        this.supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, fragment, TAG).addToBackStack(TAG).commit()
    }

    override fun replaceFragment(fragment: Fragment) {
        // Reads the same title extra as onCreate but defaults to the confirm-transfer title.
        supportActionBar!!.setTitle(intent.getIntExtra(Constants.FORWARD_MESSAGE_TITLE, R.string.confirm_transfer_title))

        replaceFr(fragment)
    }
}
