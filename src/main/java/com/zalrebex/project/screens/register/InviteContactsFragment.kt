/*
 * Shows the phone's contacts as a searchable multi-select list, collects the chosen numbers and
 * passes them with an invitation text to inviteBySMS before finishing the host LoginActivity.
 * onCreateView builds the view, wires the listeners, then starts LoadListAsync, which builds the
 * items off the main thread and fills both multiSelectArrayList (what is shown) and itemsList (the
 * full set). Taps toggle each item's isSelected flag and mirror it into selectedList, which feeds
 * the horizontal strip; contacts with several numbers first go through a dialog that records the
 * chosen number. The floating button runs ActionButtonClickAsync, which reads isSelected across
 * itemsList to build a comma-separated number string.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.MultiSelectHorizontalAdapter
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.ZangiContactUtils
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.screens.FragmentWithToolBar
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.utils.AlertDialogUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

/**
 * Registered as the horizontal adapter's delegate, so taps on a chip in the top strip come back
 * through clickHorizontalList.
 */
class InviteContactsFragment : FragmentWithToolBar(), MultiSelectHorizontalAdapter.MultiSelectHorizontalAdapterDelegate {

    private lateinit var rootView: InviteContactsFragmentView

    private var multiSelectRecyclerAdapter: MultiSelectRecyclerAdapterFromRegistration? = null

    /**
     * List the vertical adapter shows, and the list that click positions index into. It stays null
     * until LoadListAsync finishes, and search clears and refills it in place.
     */
    private var multiSelectArrayList: MutableList<MultiSelectListItem>? = null

    /**
     * Unfiltered items. It holds the same MultiSelectListItem objects as multiSelectArrayList, so
     * an isSelected flag set through the filtered view is still set here after the search changes.
     */
    private var itemsList: MutableList<MultiSelectListItem> = ArrayList()

    // Number chosen in the dialog, keyed by contact identifier, for contacts with several numbers
    private var fvNumbers: MutableMap<String, String> = HashMap()

    /**
     * Contacts selected so far. LoadListAsync marks loaded items whose identifire matches one of
     * these. initData resets it to empty before loadList runs.
     */
    var alreadySelectedContactArrayList: MutableList<Contact>? = null

    /**
     * Used only by inviteLogic to decide whether the floating button is enabled.
     */
    private var selectedCount: Int = 0

    /**
     * Read from the "deepLink" argument. Without it the done task builds no invitation text and
     * never calls inviteBySMS, yet still reports success.
     */
    private var deepLink: String? = null

    private var horizontalRecyclerAdapter: MultiSelectHorizontalAdapter? = null

    /**
     * Chips in the top strip, in the order they were selected. The same list instance is handed to
     * the horizontal adapter.
     */
    private var selectedList: MutableList<MultiSelectListItem>? = null

    /**
     * The most recent done task, kept so that a later tap can cancel it before starting a new one.
     */
    var doneAsyncTask: AsyncTask<*, *, *>? = null

    private var layoutManagerHorizontal: LinearLayoutManager? = null

    /**
     * Requires the host activity to be a LoginActivity; the cast fails for any other host.
     */
    private fun finishActivityFromResult() {
        if (activity != null) {
            (activity as LoginActivity).showScreen(LoginActivity.ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so deepLink is set before any later lifecycle step.
        if (arguments != null) {
            deepLink = arguments!!.getString("deepLink")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Called before toolBar and mainView are used, because both are inherited from the base
        // class.
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.title = getString(R.string.select_contact)
        isSearchEnabled = true
        rootView = InviteContactsFragmentView(context!!)
        mainView.addView(rootView)
        // initData must come first: loadList's task reads alreadySelectedContactArrayList and sets
        // the adapter's list, and both are created in initData.
        initData()
        loadList()
        return mainView
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initData() {
        alreadySelectedContactArrayList = ArrayList()
        selectedList = ArrayList()
        multiSelectRecyclerAdapter = MultiSelectRecyclerAdapterFromRegistration(activity)
        rootView.verticalRecyclerView.adapter = multiSelectRecyclerAdapter
        // Hides the keyboard when the list is touched. Returning false leaves the event
        // unconsumed, so the RecyclerView still scrolls and handles clicks.
        rootView.verticalRecyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                hideKeyPad(v)
                return false
            }
        })

        // Without a context no horizontal adapter is created. Every later call on it uses ?. and
        // so does nothing.
        if (context != null) {
            horizontalRecyclerAdapter = MultiSelectHorizontalAdapter(context!!, selectedList!!)
            horizontalRecyclerAdapter?.delegate = WeakReference(this)
        }
        rootView.horizontalRecyclerView.adapter = horizontalRecyclerAdapter
        layoutManagerHorizontal = rootView.horizontalRecyclerView.layoutManager as LinearLayoutManager?
        if (multiSelectRecyclerAdapter != null) {
            multiSelectRecyclerAdapter!!.setOnItemClickListener(object : MultiSelectRecyclerAdapterFromRegistration.OnItemClick {
                @SuppressLint("SetTextI18n", "RestrictedApi")
                override fun onItemClickListener(view: CustomCheckBox, position: Int, contact: Contact) {
                    // Clicks that arrive before the list has loaded are ignored.
                    if (multiSelectArrayList == null) {
                        return
                    }
                    val bean = multiSelectArrayList!![position]

                    // Contacts with several numbers let the user pick one first
                    if (!bean.isSelected && bean.contact.contactNumbers.size > 1) {
                        inviteLogic(bean, rootView.floatingActionButton, view)
                        return
                    }

                    // Deselect path: removes the chip, hides the strip and the button when no chip
                    // is left, then clears the flag, count and contact record.
                    if (bean.isSelected) {
                        visiableActionButtonAndHorizontalList()
                        if (selectedList != null && selectedList?.contains(bean) == true) {
                            selectedList!!.remove(bean)
                            if (selectedList != null && selectedList!!.size == 0) {
                                rootView.horizontalRecyclerView.visibility = View.GONE
                                rootView.floatingActionButton.visibility = View.GONE
                            } else {
                                horizontalRecyclerAdapter?.setItemList(selectedList!!)
                            }
                        }

                        view.isCheked = false
                        bean.isSelected = false
                        selectedCount--
                        alreadySelectedContactArrayList?.remove(bean.contact)
                    } else {
                        visiableActionButtonAndHorizontalList()
                        // Select path: the new chip is appended. The last index is refreshed and
                        // scrolled into view, so the third selection, for example, refreshes and
                        // scrolls to index 2.
                        selectedList?.add(bean)
                        if (selectedList != null) {
                            if (selectedList!!.size == 0) {
                                rootView.horizontalRecyclerView.visibility = View.GONE
                                rootView.floatingActionButton.visibility = View.GONE
                            } else {
                                horizontalRecyclerAdapter?.setItemList(selectedList!!)
                                horizontalRecyclerAdapter?.notifyItemChanged(selectedList!!.size - 1)
                                layoutManagerHorizontal?.scrollToPositionWithOffset(selectedList!!.size - 1, 2)
                            }
                        }
                        view.isCheked = true
                        bean.isSelected = true
                        alreadySelectedContactArrayList?.add(bean.contact)
                        selectedCount++
                    }
                    // The whole list is redrawn because the search view may hold the tapped item
                    // at a different index from the adapter's cached rows.
                    multiSelectRecyclerAdapter!!.notifyDataSetChanged()
                }
            })
        }

        rootView.floatingActionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // cancel(false) does not interrupt a running doInBackground. A cancelled AsyncTask
                // gets onCancelled instead of onPostExecute, so only the newest task can finish
                // the activity or restore the button.
                if (doneAsyncTask != null && doneAsyncTask?.isCancelled == false) {
                    doneAsyncTask?.cancel(false)
                }
                doneAsyncTask = ActionButtonClickAsync(this@InviteContactsFragment)
                (doneAsyncTask as ActionButtonClickAsync).executeOnExecutor(MainApplication.mainExecutor)
            }

        })
    }

    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun inviteLogic(bean: MultiSelectListItem, actionButton: FloatingActionButton, view: CustomCheckBox) {
        // Lists the contact's numbers in a dialog. On a pick it stores the number, then toggles
        // selection in the same way as the list click, and also enables the button only while
        // selectedCount is above zero.
        val builder = AlertDialogUtils.getAlertDialog(context)
        builder.setTitle(R.string.choose_number)
        val adapter = AledtDialogAdapter(context, bean.contact, AledtDialogAdapter.LOAD_TYPE.ALL)
        adapter.isInvite = true
        builder.setAdapter(adapter) { dialogInterface, i ->
            if (bean.contact == null || bean.contact.contactNumbers[i].number == null) return@setAdapter
            // A later pick for the same contact overwrites the earlier number.
            fvNumbers[bean.contact.identifire] = bean.contact.contactNumbers[i].number ?: ""
            if (bean.isSelected) {
                if (selectedList != null && selectedList?.contains(bean) == true) {
                    selectedList?.remove(bean)
                    if (selectedList != null && selectedList?.size == 0) {
                        rootView.horizontalRecyclerView.visibility = View.GONE
                        actionButton.visibility = View.GONE
                    } else {
                        horizontalRecyclerAdapter?.setItemList(selectedList!!)
                    }
                }

                view.isCheked = false
                bean.isSelected = false
                selectedCount--
                alreadySelectedContactArrayList?.remove(bean.contact)
            } else {
                if (actionButton.visibility == View.GONE) {
                    actionButton.visibility = View.VISIBLE
                }
                rootView.horizontalRecyclerView.visibility = View.VISIBLE
                selectedList?.add(bean)
                horizontalRecyclerAdapter?.setItemList(selectedList!!)
                view.isCheked = true
                bean.isSelected = true
                alreadySelectedContactArrayList?.add(bean.contact)
                selectedCount++
            }
            // Keeps the button disabled once the count drops to zero, so the done task can't start
            // with nothing selected.
            if (selectedCount > 0) {
                actionButton.isClickable = true
                actionButton.isEnabled = true
            } else {
                actionButton.isClickable = false
                actionButton.isEnabled = false
            }
            multiSelectRecyclerAdapter!!.notifyDataSetChanged()
        }

        val dialog = builder.create()
        dialog.show()
        // Sized after show(), so the width from getAlertSize applies to the window now on screen.
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun loadList() {
        LoadListAsync(this).executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * Case-insensitive substring search over itemsList. A contact matches when fullNumber, number
     * or e164Number contains the text, or when its name (getName, else displayName, else firstName
     * followed by lastName) does. For example, "55" matches a contact with number "5550100". The
     * name test sits inside the loop over numbers, so a contact with an empty number list is never
     * matched.
     */
    private fun loadSearchContact(text: String?) {
        var list: MutableList<MultiSelectListItem> =  ArrayList()
        if (text != null && text.isNotEmpty()) {
            if (multiSelectArrayList != null) {
                // Passed as the ignoreCase argument of contains.
                val lowerCase = true
                for (item in itemsList) {
                    val contact = item.contact
                    val name = if (contact?.getName().isNullOrEmpty()) {
                        if (contact?.displayName.isNullOrEmpty()) {
                            "${contact?.firstName}${contact?.lastName}"
                        } else {
                            contact!!.displayName
                        }
                    } else {
                        contact!!.getName()
                    }
                    val contactNumbers = contact?.contactNumbers
                    if (contactNumbers != null) {
                        for (contactNumber in contactNumbers) {
                            if (contactNumber.fullNumber != null && contactNumber.fullNumber!!.contains(text, lowerCase)) {
                                list.add(item)
                                break
                            }
                            if ((contactNumber.number != null) && contactNumber.number!!.contains(text, lowerCase)) {
                                list.add(item)
                                break
                            }
                            if ((contactNumber.e164Number != null) && contactNumber.e164Number!!.contains(text, lowerCase)) {
                                list.add(item)
                                break
                            }
                            // Name is tested only when it is at least as long as the query, after
                            // all three number fields have failed for this number.
                            if (name!!.isNotEmpty() && name.length >= text.length && name.contains(text, lowerCase)) {
                                list.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // Replaces the contents in place, so the list the adapter already holds stays the same
            // instance.
            multiSelectArrayList?.clear()
            multiSelectArrayList?.addAll(list)
        } else if (multiSelectArrayList != null && multiSelectArrayList?.size != itemsList.size) {
            multiSelectArrayList!!.clear()
            multiSelectArrayList!!.addAll(itemsList)
        }

        if (multiSelectArrayList != null) {
            multiSelectRecyclerAdapter?.setList(multiSelectArrayList!!)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by the base class on each change of search text, since isSearchEnabled is true.
     */
    override fun onSearchTextChanged(text: String?) {
        loadSearchContact(text)
    }

    @SuppressLint("RestrictedApi")
    private fun visiableActionButtonAndHorizontalList() {
        if (rootView.floatingActionButton.visibility == View.GONE) {
            rootView.floatingActionButton.visibility = View.VISIBLE
        }
        rootView.horizontalRecyclerView.visibility = View.VISIBLE
    }

    @SuppressLint("RestrictedApi")
    override fun clickHorizontalList(position: Int) {
        val item = selectedList?.get(position)
        selectedList?.remove(item)
        if (selectedList != null) {
            if (selectedList!!.size == 0) {
                rootView.horizontalRecyclerView.visibility = View.GONE
            } else {
                horizontalRecyclerAdapter?.setItemList(selectedList!!)
            }
        }
        if (multiSelectArrayList != null) {
            for (i in 0 until multiSelectArrayList!!.size) {
                val it = multiSelectArrayList!![i]
                if (it != null && it == item){
                    it.isSelected = false
                    multiSelectRecyclerAdapter?.notifyItemChanged(i)
                }
            }
        }
        if (selectedList != null && selectedList!!.size == 0) {
            if (rootView.floatingActionButton.visibility == View.VISIBLE) {
                rootView.floatingActionButton.visibility = View.GONE
                return
            }
        }
        rootView.floatingActionButton.visibility = View.VISIBLE
    }

    /**
     * Builds the contact items. The no-argument constructor leaves parentRef null, so no progress
     * is shown, the contact lookup gets a null context and the result is null.
     */
    class LoadListAsync : AsyncTask<Void, Void, List<MultiSelectListItem>?> {
        private var parentRef: WeakReference<InviteContactsFragment>? = null

        constructor()

        constructor(parent: InviteContactsFragment) {
            parentRef = WeakReference(parent)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The spinner stays visible until onPostExecute hides it.
            parentRef?.get()?.rootView?.progress?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): List<MultiSelectListItem>? {
            val loaded: MutableList<MultiSelectListItem> = ArrayList()
            val allContcatList = ZangiContactUtils.getPhoneDisplayContacts(
                    parentRef?.get()?.context,
                    false
            )
            if (allContcatList != null) {
                // The list is built on the background thread. The same instance is returned to
                // onPostExecute, which hands it to the fragment and copies its items into
                // itemsList, which keeps the unfiltered set for search.
                for (contact in allContcatList) {
                    val multiSelectListItem = MultiSelectListItem()
                    multiSelectListItem.contact = contact
                    // Only contacts whose isZangi flag is false become list items.
                    if (!multiSelectListItem.contact.isZangi) {
                        loaded.add(multiSelectListItem)
                        // Mark the contacts that were selected before
                        if (parentRef?.get()?.alreadySelectedContactArrayList != null && !parentRef?.get()?.alreadySelectedContactArrayList!!.isEmpty()) {
                            // Rechecks every previously selected identifire against all items
                            // loaded so far, each time an item is appended. With 2 prior
                            // selections and 10 items loaded, that is 20 comparisons for that
                            // step.
                            val aLength = parentRef?.get()?.alreadySelectedContactArrayList!!.size
                            val bLength = loaded.size
                            for (a in 0 until aLength) {
                                for (b in 0 until bLength) {
                                    val identifire = parentRef?.get()?.alreadySelectedContactArrayList!![a].identifire
                                    val loadedItem = loaded[b]
                                    if (identifire == loadedItem.getContact().identifire) {
                                        loaded[b].isSelected = true
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Returns null when the fragment has been collected, so onPostExecute sets nothing.
            return if (parentRef?.get() != null) {
                loaded
            } else {
                null
            }
        }

        override fun onPostExecute(result: List<MultiSelectListItem>?) {
            super.onPostExecute(result)
            parentRef?.get()?.rootView?.progress?.visibility = View.GONE
            // The list is applied only while the fragment is still attached to an activity.
            if (parentRef?.get()?.activity != null) {
                if (result != null) {
                    // The shown list is a copy, while itemsList receives the same items. Search
                    // can therefore clear the shown list without losing the full set, and both
                    // lists still share each item's flag.
                    parentRef?.get()?.multiSelectArrayList = result.toMutableList()
                    parentRef?.get()?.itemsList?.addAll(result)
                    parentRef?.get()?.multiSelectRecyclerAdapter?.setList(parentRef?.get()?.multiSelectArrayList!!)
                }
            }
        }
    }

    /**
     * Builds the comma-separated numbers of every selected contact and passes them with the
     * deep-link text to inviteBySMS. It returns false only when the list never loaded.
     */
    class ActionButtonClickAsync : AsyncTask<Void, Boolean, Boolean> {
        private var parentRef: WeakReference<InviteContactsFragment>? = null

        constructor()

        constructor(parent: InviteContactsFragment) {
            parentRef = WeakReference(parent)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            parentRef?.get()?.rootView?.progress?.visibility = View.VISIBLE
            // The button stays disabled while the task runs and is enabled again only on a false
            // result.
            parentRef?.get()?.rootView?.floatingActionButton?.isEnabled = false
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            if (parentRef?.get()?.multiSelectArrayList == null) return false
            var multiSelectedContacts = ""
            run {
                var i = 0
                // Iterates itemsList rather than the filtered list, so selections hidden by the
                // current search are still sent.
                val j = parentRef?.get()?.itemsList!!.size
                while (i < j) {
                    val selectedItem = parentRef?.get()?.itemsList!![i]
                    if (selectedItem.isSelected) {
                        val contact = selectedItem.contact
                        // Contacts with several numbers use the number picked in the dialog and
                        // are skipped if none was picked. A single-number contact uses that
                        // number, and a contact with no numbers is skipped. For example, a pick of
                        // "111" and a single "222" give "111,222".
                        if (contact.contactNumbers.size > 1) {
                            val fullNum = parentRef?.get()?.fvNumbers?.get(contact.identifire)
                            if (fullNum != null) multiSelectedContacts += (if (multiSelectedContacts.isEmpty()) "" else ",") + fullNum
                        } else if (contact.contactNumbers.size == 1) {
                            multiSelectedContacts += (if (multiSelectedContacts.isEmpty()) "" else ",") + contact.firstContactNumber!!.number
                        }
                    }
                    i++
                }
            }
            if (parentRef?.get()?.deepLink != null) {
                // Runs on the background thread and formats the invitation string with deepLink,
                // using the application context.
                val text = String.format(MainApplication.mainContext.getString(R.string.invitation_from_deep_link_2), parentRef?.get()?.deepLink!!)
                if (parentRef?.get() != null) parentRef?.get()?.inviteBySMS(multiSelectedContacts, text)
            }
            // Success is reported whether or not a deep link was present.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // On success the activity is finished. Otherwise the spinner is hidden and the button
            // is enabled for another try.
            if (result == true) {
                parentRef?.get()?.finishActivityFromResult()
            } else {
                parentRef?.get()?.rootView?.progress?.visibility = View.GONE
                parentRef?.get()?.rootView?.floatingActionButton?.isEnabled = true
            }
        }
    }
}
