/*
 * Shows a checkable list of contacts for one of several modes, read from the launching intent:
 * blocking, adding favorites, inviting, group SMS, or picking a contact to send. onCreateView
 * wires a main list and a horizontal strip of picked items, then loads contacts either on the
 * calling thread (block, favorites, conversation modes) or in an AsyncTask. Row taps, strip taps
 * and the number-choice dialog all keep the same state in step: each item's isSelected flag,
 * selectedList, selectedCount and alreadySelectedContactArrayList. itemsList keeps every loaded
 * item, while multiSelectArrayList holds what is shown, which search narrows. The action button
 * applies the selection for the mode, for example writing favorites or calling the block service,
 * and then finishes the activity.
 */
package com.zalrebex.project.screens.contacts

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.MultiSelectHorizontalAdapter
import com.zalrebex.project.adapter.MultiSelectRecyclerAdapter
import com.zalrebex.project.core.enums.SearchFilterType
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.dp
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.hide
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.SendContactInfoFragment
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.show
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.SmsSendObserver
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.TreeSet

class MultiSelectListFragment : BaseScreen(), SmsSendObserver.SmsSendListener, MultiSelectHorizontalAdapter.MultiSelectHorizontalAdapterDelegate {

    /**
     * Count of selected items. block(), favorits(), row taps, the number dialog and the strip
     * raise and lower it; rows ticked by loadNumbersList's preselection are not counted.
     */
    private var selectedCount = 0
    internal var actionButton: FloatingActionButton? = null
    internal var multiSelectRecyclerAdapter: MultiSelectRecyclerAdapter? = null
    /**
     * Items currently handed to the main adapter. loadSearchContact clears and refills it with
     * matches, so a position reported by the adapter indexes into this list, not into itemsList.
     */
    internal var multiSelectArrayList : MutableList<MultiSelectListItem>? = null
    private var alreadySelectedArrayList: List<ContactNumber>? = null
    /**
     * Contacts ticked on this screen. onCreateView starts it empty, taps and the strip add and
     * remove contacts, and the background load ticks rows whose contact appears here.
     */
    private var alreadySelectedContactArrayList: MutableList<Contact>? = null
    lateinit var horizontalRecyclerView: RecyclerView
    private var layoutManagerHorizontal: LinearLayoutManager? = null
    private var horizontalRecyclerAdapter: MultiSelectHorizontalAdapter? = null
    internal var doneAsyncTask : AsyncTask<*, *, *>? = null
    private var toolbar: Toolbar? = null
    /**
     * Set to true by the done paths of the action button.
     */
    private var existing = false
    internal var progressLayout: FrameLayout? = null
    private var multiSelectListView: RecyclerView? = null
    private var asyncTask : AsyncTask<*, *, *>? = null
    private var asyncTaskSearch : AsyncTask<*, *, *>? = null
    /**
     * Set in onDestroy so that a load finishing afterwards leaves the views untouched.
     */
    private var isDestroed = false
    /**
     * Favorites of the listed type, loaded by favorits() and null in every other mode. The row-tap
     * path and clickHorizontalList check it to decide whether an empty selection hides the action
     * button.
     */
    private var favoritesContacts: TreeSet<Contact>? = null
    /**
     * Block entries read at load time by block(). blockSelected compares against them, then clears
     * this list and refills it with the entries still to be blocked.
     */
    private var blockContacts: ArrayList<ZangiBlockNumber>? = null
    internal var isFromSendContact = false
    internal var tvNoFound : TextView? = null
    /**
     * Items shown in the horizontal strip. The strip adapter is built over this list in
     * onCreateView, and every selection path updates it before refreshing that adapter.
     */
    internal var selectedList: MutableList<MultiSelectListItem>? = null

    /**
     * Cancels the load task with cancel(false). A running doInBackground is not interrupted, but
     * AsyncTask then calls onCancelled instead of onPostExecute, so the result is never applied.
     */
    private fun StopSearchThread() {
        if (asyncTask != null) {
            if (!asyncTask!!.isCancelled) {
                asyncTask!!.cancel(false)
            }
        }
    }

    /**
     * Every item loaded for the mode, kept while search narrows multiSelectArrayList. Both lists
     * hold the same item objects, so a tick made in a filtered view is still on the item when the
     * full list comes back.
     */
    private var itemsList: MutableList<MultiSelectListItem> = ArrayList()
    /**
     * Read from the intent in onCreateView. It is -1 when the extra is missing and 0 when there is
     * no activity or intent.
     */
    internal var MIN_ALLOWED_COUNT = -1
    /**
     * Set only in ADD_TO_FAVORITES_ZANGI mode. favorits() removes each listed contact from it,
     * leaving only the favorites that are not shown on this screen.
     */
    private var allFavoriteContacts: TreeSet<Contact>? = null
    /**
     * Builds the list passed to ContactList.updateFavorities from the kept off-screen favorites
     * plus each contact in the given items, without duplicates. Example: off-screen favorite A
     * with selected B and C gives [A, B, C]. In ALL mode allFavoriteContacts is null, so the same
     * selection gives [B, C]. A null list returns without any update.
     */
    fun addToFavorit(list: List<MultiSelectListItem>?) {
        if (list == null) {
            return
        }
        val favroreites = ArrayList<Contact>()
        if (allFavoriteContacts != null && !allFavoriteContacts!!.isEmpty()) {
            favroreites.addAll(allFavoriteContacts!!)
        }
        for (ixa in list) {
            val contact = ixa.contact
            if (contact != null) {
                if (!favroreites.contains(contact)) {
                    favroreites.add(contact)
                }
            }
        }
        ContactList.updateFavorities(favroreites)
    }

    /**
     * Lists contacts of the given type except the user's own entry. It ticks those whose
     * identifier equals a block entry's blockedExField, then hands both lists to the adapters.
     * Callers must already have created both adapters and selectedList, since they are
     * dereferenced with !!.
     */
    private fun block(type: SearchFilterType) {
        var list: List<Contact>? = null
        if (type == SearchFilterType.ZANGI) {
            list = ZangiEngine.getInstance().storageService.getZangiContacts()
        } else {
            list = ZangiEngine.getInstance().storageService.getContactsList()
        }
        val myArray: MutableList<Contact> = ArrayList()
        for (item in list!!) {
            if (!item.isMe()) {
                myArray.add(item)
            }
        }

        // The block entries are kept in blockContacts so that blockSelected can later tell which
        // of them were unticked.
        val contactService = engine.zangiBlockContactService
        blockContacts = contactService.getAllBlockNumbers() as ArrayList<ZangiBlockNumber>
        if (multiSelectArrayList == null) {
            multiSelectArrayList = ArrayList()
        }
        // Records identifiers already ticked, so a contact with two block entries is selected once
        // and selectedCount rises by 1, not 2.
        val blockedMap: MutableMap<String, Boolean> = HashMap()
        for (contact in myArray) {
            val item = MultiSelectListItem()
            item.contact = contact
            multiSelectArrayList?.add(item)
            for (idx in blockContacts!!) {
                if (!TextUtils.isEmpty(idx.blockedExField) && idx.blockedExField == contact.identifire) {
                    if (blockedMap[contact.identifire] != true) {
                        blockedMap[contact.identifire] = true
                        item.isSelected = true
                        selectedList?.add(item)
                        selectedCount += 1
                    }
                }
            }
        }
        if(multiSelectArrayList != null){
            // itemsList receives the same item objects that are shown, so search and selection
            // share them.
            itemsList.addAll(multiSelectArrayList!!)
        }
        horizontalRecyclerAdapter!!.list = selectedList!!
        multiSelectRecyclerAdapter!!.setList(multiSelectArrayList!!)
    }

    /**
     * Lists contacts of the given type and ticks each one whose identifier matches a stored
     * favorite of that type. Each match is added to selectedList and counted in selectedCount.
     */
    private fun favorits(type: SearchFilterType) {
        var list: List<Contact>? = null
        if (type == SearchFilterType.ZANGI) {
            list = ZangiEngine.getInstance().storageService.getZangiContacts()
        } else {
            list = ZangiEngine.getInstance().storageService.getContactsList()
        }

        val favroreites = ZangiEngine.getInstance().storageService.getFavoritContacts(type)
        // Only the ZANGI favorites mode loads every favorite, so that addToFavorit can keep
        // favorites of contacts that are not on this list.
        if (multySelectType == MultySelectType.ADD_TO_FAVORITES_ZANGI) {
            allFavoriteContacts = ZangiEngine.getInstance().storageService.getFavoritContacts(SearchFilterType.ALL)
        }
        favoritesContacts = favroreites

        if (multiSelectArrayList == null) {
            multiSelectArrayList = ArrayList()
        }

        for (contact1 in list!!) {
            val item = MultiSelectListItem()
            item.contact = contact1
            // Removing each listed contact leaves allFavoriteContacts with only off-screen
            // favorites. A listed favorite that the user unticks is therefore not written back by
            // addToFavorit.
            if (allFavoriteContacts != null && allFavoriteContacts!!.contains(contact1)) {
                allFavoriteContacts!!.remove(contact1)
            }
            multiSelectArrayList?.add(item)
            // Every favorite with the same identifier marks and adds the item again, so one
            // matching favorite per contact gives exactly one selection.
            for (contact in favroreites!!) {
                if (contact.identifire == contact1.identifire) {
                    item.isSelected = true
                    selectedList?.add(item)
                    selectedCount += 1
                }
            }
        }
        if (multiSelectArrayList != null) {
            itemsList.addAll(multiSelectArrayList!!)
        }
        horizontalRecyclerAdapter!!.list = selectedList!!
        multiSelectRecyclerAdapter!!.setList(multiSelectArrayList!!)
    }

    private var preseleteditems: MutableList<ContactNumber> = ArrayList()
    internal var fvNumbers: MutableMap<String, String> = HashMap()
    internal var multySelectType : MultySelectType = MultySelectType.BLOCK_CONTACTS
    private var firstSelectedListCount = -1
    internal val mZipCode: String = ZangiEngineUtils.getZipCode()

    /**
     * Fills the main list for the mode, first cancelling any earlier load. CONVERSTAION_CONTACTS
     * loads all contacts on the calling thread. Other modes build the list in an AsyncTask on
     * MainApplication.mainExecutor while progressLayout is shown, and only the three modes named
     * in the when below produce items.
     */
    private fun loadNumbersList(_multySelectType: MultySelectType, searchFilterType: SearchFilterType, numberOfDays: String?) {
        StopSearchThread()
        if (_multySelectType == MultySelectType.CONVERSTAION_CONTACTS) {
            val contacts = ZangiEngine.getInstance().storageService.getContactsList()
            multiSelectArrayList = ArrayList()
            for (i in contacts) {
                val item = MultiSelectListItem()
                item.contact = i
                multiSelectArrayList?.add(item)
            }
            itemsList.addAll(multiSelectArrayList!!)
            // The adapter is updated only while the fragment is attached to an activity and the
            // adapter exists.
            if (activity != null && multiSelectRecyclerAdapter != null) {
                multiSelectRecyclerAdapter!!.setList(multiSelectArrayList!!)
            }
        } else {
            asyncTask = object : AsyncTask<Void, Void, MutableList<MultiSelectListItem>?>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    if (progressLayout != null) {
                        progressLayout!!.visibility = View.VISIBLE
                    }
                }

                // Runs off the main thread and returns a new list, which onPostExecute applies on
                // the main thread.
                override fun doInBackground(vararg voids: Void): MutableList<MultiSelectListItem>? {
                    preseleteditems = ArrayList()
                    // This local list shadows the field, so the list the adapter shows is not
                    // touched while the background work runs.
                    var multiSelectArrayList: MutableList<MultiSelectListItem>? = null
                    var list: List<Contact>? = null
                    if (searchFilterType == SearchFilterType.ALL) {
                        list = ZangiEngine.getInstance().storageService.getContactsList()
                    } else if (searchFilterType == SearchFilterType.ZANGI) {
                        list = ZangiEngine.getInstance().storageService.getZangiContacts()
                    } else if (searchFilterType == SearchFilterType.NON_ZANGI) {
                        val contacts = ZangiEngine.getInstance().storageService.getContactsList()
                        val list1: ArrayList<Contact> = ArrayList()
                        for (i in contacts) {
                            if (!i.isZangi) {
                                list1.add(i)
                            }
                        }
                        list = list1
                    }
                    // If searchFilterType matched none of the three branches, list stays null and
                    // the task returns null.
                    if (list != null) {
                        multiSelectArrayList = ArrayList()
                        loop@ for (c in list) {
                            val item = MultiSelectListItem()
                            item.contact = c
                            // Contacts in modes not named here are skipped, so those modes end
                            // with an empty list.
                            when (_multySelectType) {
                                MultySelectType.INVITE_FRIENDS -> {
                                    // Invite mode keeps only contacts whose isZangi is false.
                                    // After each addition it rescans the whole list and ticks any
                                    // item whose identifier appears in
                                    // alreadySelectedContactArrayList; these ticks are not added
                                    // to selectedList or selectedCount.
                                    if (!item.contact.isZangi) {
                                        multiSelectArrayList!!.add(item)
                                        if (alreadySelectedContactArrayList != null && !alreadySelectedContactArrayList!!.isEmpty()) {
                                            for (i in alreadySelectedContactArrayList!!.indices) {
                                                for (j in multiSelectArrayList!!.indices) {
                                                    if (alreadySelectedContactArrayList!![i].identifire == multiSelectArrayList!![j].contact.identifire) {
                                                        multiSelectArrayList!![j].isSelected = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                MultySelectType.SEND_FREE_ZANGI -> {
                                    // skip contacts whose identifier is already in the list
                                    for (existingItem in multiSelectArrayList as ArrayList<MultiSelectListItem>) {
                                        if ((item.contact?.identifire?.equals(existingItem.contact.identifire))!!) {
                                            continue@loop
                                        }
                                    }
                                    multiSelectArrayList!!.add(item)
                                    if (alreadySelectedContactArrayList != null && !alreadySelectedContactArrayList!!.isEmpty()) {
                                        for (i in alreadySelectedContactArrayList!!.indices) {
                                            for (j in multiSelectArrayList!!.indices) {
                                                // Here preselection compares whole Contact objects
                                                // with ==, that is equals, rather than identifiers.
                                                if (alreadySelectedContactArrayList!![i] == multiSelectArrayList!![j].contact) {
                                                    multiSelectArrayList!![j].isSelected = true
                                                }
                                            }
                                        }
                                    }
                                }
                                // Group SMS mode keeps every contact and preselects by Contact
                                // equality, as the free-send mode does.
                                MultySelectType.SEND_GROUP_CREATE_SMS_ZANGI -> {
                                    multiSelectArrayList!!.add(item)
                                    if (alreadySelectedContactArrayList != null && !alreadySelectedContactArrayList!!.isEmpty()) {
                                        for (i in alreadySelectedContactArrayList!!.indices) {
                                            for (j in multiSelectArrayList!!.indices) {
                                                if (alreadySelectedContactArrayList!![i] == multiSelectArrayList!![j].contact) {
                                                    multiSelectArrayList!![j].isSelected = true
                                                }
                                            }
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }

                    }
                    return multiSelectArrayList
                }

                // Drops the result if onDestroy has run. Otherwise the result becomes the shown
                // list and is appended to itemsList, the progress is hidden, and the adapter
                // contents are replaced while an activity is attached.
                override fun onPostExecute(_multiSelectListItems: MutableList<MultiSelectListItem>?) {
                    super.onPostExecute(_multiSelectListItems)
                    if (isDestroed) {
                        return
                    }
                    multiSelectArrayList = _multiSelectListItems
                    if (_multiSelectListItems != null) itemsList.addAll(_multiSelectListItems)
                    progressLayout?.visibility = View.GONE
                    if (activity != null) multiSelectRecyclerAdapter?.setList(_multiSelectListItems!!)
                }
            }.executeOnExecutor(MainApplication.mainExecutor)
        }
    }

    /**
     * Filters itemsList into multiSelectArrayList in place and pushes the result to the adapter. A
     * non-empty key matches without regard to case, first against the name and then against each
     * number's fullNumber, number or e164Number. Example: key "an" keeps "Anna" and "Dan". A null
     * or empty key restores itemsList, but only when the two sizes differ.
     */
    fun loadSearchContact(searchKey: String?) {
        val sarchList: MutableList<MultiSelectListItem> = ArrayList()
        if (!searchKey.isNullOrEmpty()) {
            if (multiSelectArrayList != null) {
                for(item in itemsList) {
                    var contactName : String
                    val contact = item.contact
                    // The name comes from getName(), else from displayName, else from firstName
                    // and lastName joined with no space.
                    if(!contact?.getName().isNullOrEmpty()){
                        contactName = contact!!.getName()
                    }else{
                        if (!contact?.displayName.isNullOrEmpty()) {
                            contactName = contact.displayName!!
                        } else {
                            contactName = contact?.firstName + contact?.lastName
                        }
                    }
                    val contactNumbers = contact?.contactNumbers
                    // A name shorter than the key cannot contain it, so the length test only
                    // spares the contains call.
                    if (contactName.isNotEmpty() && contactName.length >= searchKey.length && contactName.contains(searchKey, true)) {
                        sarchList.add(item)
                    } else if (contactNumbers != null) {
                        // The name is tested before the numbers, so a contact without numbers can
                        // still match by name.
                        for (number in contactNumbers) {
                            if (number.fullNumber != null && number.fullNumber!!.contains(searchKey, ignoreCase = true)) {
                                sarchList.add(item)
                                break
                            } else if (number.number != null && number.number!!.contains(searchKey, ignoreCase = true)) {
                                sarchList.add(item)
                                break
                            } else if (number.e164Number != null && number.e164Number!!.contains(searchKey, ignoreCase = true)) {
                                sarchList.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // The contents are replaced rather than the reference, so multiSelectArrayList stays
            // the same object while the user types.
            multiSelectArrayList?.clear()
            multiSelectArrayList?.addAll(sarchList)
        } else if (multiSelectArrayList != null && multiSelectArrayList!!.size != itemsList.size){
            multiSelectArrayList?.clear()
            multiSelectArrayList?.addAll(itemsList)
        }
        if (multiSelectArrayList != null)  multiSelectRecyclerAdapter?.setList(multiSelectArrayList!!)
    }


    /**
     * Inflates the search menu and styles its SearchView: full width, no side margins or padding
     * on the text field, white text and a search hint. Every text change runs loadSearchContact on
     * the main thread. Returning false from both callbacks leaves the default handling in place.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.multyselect_list_menu, menu)
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem: MenuItem? = menu?.findItem(R.id.search)
        val searchView = (searchMenuItem?.actionView as? SearchView)!!
        searchView.maxWidth = Int.MAX_VALUE
        val searchEditText = searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete?
        val mLinearLayout = searchView.findViewById<View>(R.id.search_edit_frame) as LinearLayout?
        val params = mLinearLayout?.layoutParams as LinearLayout.LayoutParams?
        params?.setMargins(0, params.topMargin, 0, params.bottomMargin)
        // The edit frame's params, with side margins zeroed, are reused for the text field itself.
        searchEditText?.layoutParams = params
        searchEditText?.setPadding(0, searchEditText.paddingTop, 0, searchEditText.paddingBottom)
        searchEditText?.setTextColor(resources.getColor(R.color.color_white))
        searchEditText?.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        searchEditText?.setHint(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(searchKey: String): Boolean {
                loadSearchContact(searchKey)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        // Links the view to the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
    }

    /**
     * Reads the mode, the minimum count and the gift extras from the activity intent, and wires
     * both lists. It then loads contacts for the mode and installs the action-button and row-tap
     * handlers.
     */
    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.multi_select_list_fragment, container, false)

        alreadySelectedContactArrayList = ArrayList()

        toolbar = activity?.findViewById(R.id.toolbar)
        horizontalRecyclerView = view.findViewById<View>(R.id.recycler_view_send_contact_horizontal) as RecyclerView
        multiSelectListView = view.findViewById<View>(R.id.recycler_view_send_contact) as RecyclerView
        actionButton = view.findViewById<View>(R.id.multi_select_functional_button) as FloatingActionButton
        progressLayout = view.findViewById<View>(R.id.progress_layout) as FrameLayout
        tvNoFound = view.findViewById<View>(R.id.tv_no_found) as TextView
        MIN_ALLOWED_COUNT = activity?.intent?.getIntExtra(Constants.MIN_INVITATION_COUNT, -1) ?: 0
        mGiftCode = activity?.intent?.getStringExtra(Constants.INVITATION_GIFT_CODE)
        mGiftMessageId = activity?.intent?.getStringExtra(Constants.INVITATION_GIFT_MESSAGE_ID)

        // The same CustomLayoutManager is given to the RecyclerView and to the adapter.
        multiSelectRecyclerAdapter = MultiSelectRecyclerAdapter(activity)
        val customLayoutManager = CustomLayoutManager(activity)

        multiSelectListView?.layoutManager = customLayoutManager
        multiSelectListView?.adapter = multiSelectRecyclerAdapter
        // The mode comes from the LOAD_ONLY_NOT_ZANGI_CONTACTS extra and falls back to
        // BLOCK_CONTACTS.
        multySelectType = activity?.intent?.getSerializableExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS) as MultySelectType? ?: MultySelectType.BLOCK_CONTACTS
        multiSelectRecyclerAdapter?.setLayoutManager(customLayoutManager)

        // Touching the list hides the keyboard. Returning false lets the RecyclerView still handle
        // the touch.
        multiSelectListView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                hideKeyPad(v)
                return false
            }
        })

        layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // selectedList and the strip adapter must exist before the when below, because block() and
        // favorits() dereference both with !!.
        selectedList = ArrayList()

        horizontalRecyclerView.layoutManager = layoutManagerHorizontal
        horizontalRecyclerView.setPadding(6.dp, 0, 6.dp, 0)
        horizontalRecyclerView.clipToPadding = false
        horizontalRecyclerView.itemAnimator = DefaultItemAnimator()
        horizontalRecyclerView.visibility = View.VISIBLE
        if (context != null) {
            horizontalRecyclerAdapter = MultiSelectHorizontalAdapter(context!!, selectedList!!)
            // The adapter reaches this fragment through a WeakReference when strip items are
            // tapped (clickHorizontalList).
            horizontalRecyclerAdapter!!.delegate = WeakReference(this)
        }
        horizontalRecyclerView.adapter = horizontalRecyclerAdapter


        // Starts loading according to the mode. INVITE_FRIENDS_FOR_GET_GIFT and modes not listed
        // load nothing.
        when (multySelectType) {
            MultySelectType.SEND_GROUP_CREATE_SMS_ZANGI -> {
                loadNumbersList(multySelectType, SearchFilterType.ZANGI, null)
            }
            MultySelectType.ADD_TO_FAVORITES_All -> {
                favorits(SearchFilterType.ALL)
            }
            MultySelectType.ADD_TO_FAVORITES_ZANGI -> {
                favorits(SearchFilterType.ZANGI)
            }
            MultySelectType.BLOCK_CONTACTS -> {
                block(SearchFilterType.ZANGI)
            }
            // In conversation mode a row tap opens a contact screen instead of toggling, so the
            // action button is disabled and hidden.
            MultySelectType.CONVERSTAION_CONTACTS -> {
                actionButton?.isClickable = false
                actionButton?.isEnabled = false
                isFromSendContact = true
                multiSelectRecyclerAdapter?.setIsFromSendContact(true)
                multiSelectRecyclerAdapter?.getFilter()?.filter("")
                actionButton?.visibility = View.GONE
                loadNumbersList(multySelectType, SearchFilterType.ALL, null)
            }
            MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT -> {
            }
            MultySelectType.INVITE_FRIENDS -> {
                activity?.setTitle(R.string.title_invite_to_zangi)
                loadNumbersList(multySelectType, SearchFilterType.NON_ZANGI, null)
            }
            else -> {}
        }

        // Captured right after loading. Block and favorites modes load synchronously, so this
        // holds the preselected count; async modes have counted nothing yet and record 0.
        if (firstSelectedListCount == -1) {
            firstSelectedListCount = selectedCount
        }

        // Applies the selection according to the mode. Modes with empty branches do nothing on a
        // click.
        actionButton?.setOnClickListener { view ->
            fun blockSelected(view: View): Boolean {
                if (multiSelectArrayList == null || multiSelectArrayList!!.size == 0) {
                    return false
                }

                if (blockContacts != null || blockContacts!!.size != 0) {
                    val contactService = engine.zangiBlockContactService
                    // Maps each identifier currently known to the block service to its entry, then
                    // overlays the entries read at load time for identifiers that are still
                    // present.
                    val blockedIdentifier: MutableMap<String, ZangiBlockNumber?> = HashMap()
                    for (zangiBlockIdentifier in contactService.allBlockNumbers) {
                        blockedIdentifier[zangiBlockIdentifier.blockedExField] = zangiBlockIdentifier
                    }
                    for (blockContact in blockContacts!!) {
                        val zangiBlockIdentifier: ZangiBlockNumber? = blockedIdentifier[blockContact.blockedExField]
                        if (zangiBlockIdentifier != null) {
                            blockedIdentifier[blockContact.blockedExField] = blockContact
                        }
                    }
                    // Block entries of listed contacts that are no longer selected are unblocked,
                    // by the number each entry holds.
                    val unBlockNumbers = ArrayList<String>()
                    for (blockContact in blockContacts!!) {
                        // Checks itemsList rather than the filtered list, so a contact hidden by
                        // search is still unblocked when it has been unticked.
                        if (!TextUtils.isEmpty(blockContact.blockedExField) && itemsList.any { !it.isSelected && it.contact?.identifire == blockContact.blockedExField }) {
                            unBlockNumbers.add(blockContact.blockedNumber)
                        }
                    }
                    // blockContacts is reused from here on as the list of new entries to block.
                    blockContacts?.clear()
                    // A selected contact gets a new entry only if its identifier is not already
                    // blocked, and the entry takes the fullNumber of the contact's first number.
                    // Example: with A already blocked and B not, selecting both gives one new
                    // entry, for B.
                    for (item in selectedList!!) {
                        val contact = item.contact
                        if (!blockedIdentifier.containsKey(contact?.identifire)) {
                            val block = ZangiBlockNumber()
                            block.blockedExField = contact?.identifire
                            block.blockedNumber = contact?.contactNumbers?.firstOrNull()?.fullNumber
                            blockContacts?.add(block)
                        }
                    }
                    // Nothing new to block or unblock: the progress is hidden and the screen stays
                    // open.
                    if ((blockContacts == null || blockContacts!!.size == 0) && unBlockNumbers.size == 0) {
                        progressLayout?.visibility = View.GONE
                        return true
                    }
                    // Unblocks and then blocks on mainExecutor while the progress is shown.
                    // onPostExecute marks the screen existing, hides the progress and finishes the
                    // activity.
                    doneAsyncTask = object : AsyncTask<Void, Void, Void>() {
                        override fun onPreExecute() {
                            super.onPreExecute()
                            if (progressLayout != null) {
                                progressLayout!!.visibility = View.VISIBLE
                            }
                        }

                        override fun doInBackground(vararg voids: Void): Void? {
                            if (blockContacts != null || blockContacts!!.size != 0) {
                                if (unBlockNumbers.size != 0) {
                                    engine.zangiBlockContactService.unBlockContactNumber(unBlockNumbers, mZipCode)
                                }
                                if (blockContacts!!.size != 0) {
                                    // The service receives only the numbers of the new entries,
                                    // together with the zip code read when the fragment was
                                    // created.
                                    engine.zangiBlockContactService.blockContactNumber(blockContacts!!.map { it.blockedNumber }, mZipCode)
                                }
                                return null
                            } else {
                                progressLayout?.visibility = View.GONE
                                return null
                            }
                        }

                        override fun onPostExecute(aVoid: Void?) {
                            super.onPostExecute(aVoid)
                            setExisting(true)
                            progressLayout?.visibility = View.GONE
                            if (activity != null) {
                                activity?.finish()
                            }
                        }
                    }.executeOnExecutor(MainApplication.mainExecutor)
                    return true
                }
                return true
            }

            when (multySelectType) {
                MultySelectType.CONVERSTAION_CONTACTS -> {
                }
                // Both favorites modes write the favorites and close the screen on the main
                // thread, without showing progress.
                MultySelectType.ADD_TO_FAVORITES_All,
                MultySelectType.ADD_TO_FAVORITES_ZANGI -> {
                    addToFavorit(selectedList)
                    if (activity != null) {
                        activity?.finish()
                        setExisting(true)
                    }
                }
                // Group SMS mode only marks the screen existing and finishes; the selection itself
                // is not passed anywhere in this method.
                MultySelectType.SEND_GROUP_CREATE_SMS_ZANGI -> {
                    if (activity != null) {
                        setExisting(true)
                        activity?.finish()
                    }
                }
                MultySelectType.BLOCK_CONTACTS -> {
                    blockSelected(view)
                }
                MultySelectType.SEND_FREE_ZANGI -> {
                }
                MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT -> {
                }
                // Invite mode passes the click to DoneClickListener, built with this fragment.
                MultySelectType.INVITE_FRIENDS -> DoneClickListener(this).onClick(view)
                else -> {
                }
            }
        }
        // In send-contact mode a tap opens the contact screen. Otherwise it toggles the item at
        // the tapped position of multiSelectArrayList, keeping isSelected, the checkbox,
        // selectedList, the strip, selectedCount and alreadySelectedContactArrayList in step.
        multiSelectRecyclerAdapter?.setOnItemClickListener(object : MultiSelectRecyclerAdapter.OnItemClick {
            @SuppressLint("SetTextI18n")
            override fun onItemClickListener(view: CustomCheckBox, position: Int, contact: Contact) {
                if (isFromSendContact) {
                    setHasOptionsMenu(false)
                    toolbar?.hide()
                    // The tapped contact is left in ContactsManagerHelper.zangiCurrentContact for
                    // the next screen. The toolbar stays hidden until onResume shows it again.
                    ContactsManagerHelper.zangiCurrentContact = contact
                    navigateToSendContactInfo()
                } else {
                    if (multiSelectArrayList == null) {
                        return
                    }
                    val selectedItem = multiSelectArrayList!![position]

                    when (multySelectType) {
                        MultySelectType.ADD_TO_FAVORITES_All -> {
                            // In all-favorites mode, ticking a contact with more than one number
                            // opens the number chooser instead. invateLogic then toggles the item,
                            // so this tap changes nothing itself.
                            if (!selectedItem.isSelected && selectedItem.contact.contactNumbers.size > 1){
                                invateLogic(selectedItem, actionButton!!, view)
                                return
                            }
                        }
                        MultySelectType.ADD_TO_FAVORITES_ZANGI -> {
                        }
                        MultySelectType.SEND_GROUP_CREATE_SMS_ZANGI -> {
                        }
                        MultySelectType.BLOCK_CONTACTS -> {
                        }
                        MultySelectType.CONVERSTAION_CONTACTS -> {
                        }
                        MultySelectType.SEND_FREE_ZANGI -> {
                        }
                        MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT -> {

                        }
                        MultySelectType.INVITE_FRIENDS -> {

                        }
                        else -> {}
                    }

                    // Untick path: removes the item from the strip, hiding the strip when it
                    // empties, then clears the checkbox and the item's flag.
                    if (selectedItem.isSelected) {
                        visiableActionButtonAndHorizontalList()

                        if (selectedList != null && selectedList!!.contains(selectedItem)) {
                            selectedList?.remove(selectedItem)
                            if (selectedList != null && selectedList!!.size == 0) {
                                horizontalRecyclerView.visibility = View.GONE
                            } else {
                                horizontalRecyclerAdapter?.setItemList(selectedList!!)
                            }
                        }

                        view.isCheked = false
                        selectedItem.isSelected = false
                        selectedCount--
                        if ((favoritesContacts?.size ?: 0) == 0) {
                            if (selectedList!= null && selectedList!!.size == 0) {
                                if (actionButton != null && actionButton?.visibility == View.VISIBLE) {
                                    // Example: block mode with 2 contacts blocked at load gives
                                    // firstSelectedListCount 2, so unticking both keeps the button
                                    // visible and the unblock can be applied. With nothing
                                    // preselected, the button hides.
                                    if (firstSelectedListCount > (selectedList?.size ?: 0)) {
                                        actionButton?.visibility = View.VISIBLE
                                    } else {
                                        actionButton?.visibility = View.GONE
                                    }
                                }
                            }
                        }
                        alreadySelectedContactArrayList?.remove(selectedItem.contact)
                    } else {
                        // Tick path: appends the item to selectedList and shows it at the end of
                        // the strip.
                        visiableActionButtonAndHorizontalList()
                        selectedList?.add(selectedItem)

                        if (selectedList != null) {
                            if (selectedList!!.size == 0) {
                                horizontalRecyclerView.visibility = View.GONE
                            } else {
                                horizontalRecyclerAdapter?.setItemList(selectedList!!)
                                horizontalRecyclerAdapter?.notifyItemChanged(selectedList?.size!! - 1)
                                // Scrolls the strip to the newly added item, with an offset of 2
                                // px from its start.
                                layoutManagerHorizontal?.scrollToPositionWithOffset(selectedList?.size!! - 1, 2)
                            }
                        }
                        view.isCheked = true
                        selectedItem.isSelected = true

                        alreadySelectedContactArrayList?.add(selectedItem.contact)
                        selectedCount++
                    }

                    when (multySelectType) {
                        MultySelectType.ADD_TO_FAVORITES_All -> {
                        }
                        MultySelectType.ADD_TO_FAVORITES_ZANGI -> {
                        }
                        MultySelectType.SEND_GROUP_CREATE_SMS_ZANGI -> {
                        }
                        MultySelectType.BLOCK_CONTACTS -> {
                            if (selectedCount - MIN_ALLOWED_COUNT == 0) {
                            } else if (selectedCount - MIN_ALLOWED_COUNT > 0) {
                            }
                        }
                        MultySelectType.CONVERSTAION_CONTACTS -> {
                        }
                        MultySelectType.SEND_FREE_ZANGI -> {
                        }
                        MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT -> {

                        }
                        MultySelectType.INVITE_FRIENDS -> {

                        }
                        else -> {}
                    }
                }
            }
        })

        return view
    }


    /**
     * Gift code and message id taken from the intent in onCreateView.
     */
    private var mGiftCode: String? = null
    private var mGiftMessageId: String? = null

    override fun onSmsSendEvent(dismis: Boolean) {

    }

    /**
     * Shows a dialog of the contact's numbers. Choosing one stores that number in fvNumbers under
     * the contact's identifier and toggles the item as a row tap does. It then enables the action
     * button only while selectedCount is above 0 and redraws the main list.
     */
    @SuppressLint("SetTextI18n")
    fun invateLogic(bean: MultiSelectListItem, actionButton: FloatingActionButton, view: CustomCheckBox) {
        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.setTitle(R.string.choose_number)
        val aledtDialogAdapter = AledtDialogAdapter(context, bean.contact, AledtDialogAdapter.LOAD_TYPE.ALL)
        aledtDialogAdapter.isInvite = true


        alertDialog.setAdapter(aledtDialogAdapter) { dialog, which ->
            if (bean.contact != null && bean.contact.contactNumbers[which].number != null) {
                fvNumbers[bean.contact.identifire] = bean.contact.contactNumbers[which].number ?: ""
                if (bean.isSelected) {
                    if (selectedList != null && selectedList!!.contains(bean)) {
                        selectedList?.remove(bean)
                        if (selectedList != null && selectedList!!.size == 0) {
                            horizontalRecyclerView.visibility = View.GONE
                            // Unlike a row tap, emptying the selection here also hides the action
                            // button.
                            actionButton.visibility =  View.GONE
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
                    horizontalRecyclerView.visibility = View.VISIBLE
                    selectedList?.add(bean)
                    horizontalRecyclerAdapter?.setItemList(selectedList!!)
                    view.isCheked = true
                    bean.isSelected = true
                    alreadySelectedContactArrayList?.add(bean.contact)
                    selectedCount++
                }
                if (selectedCount > 0) {
                    actionButton.isClickable = true
                    actionButton.isEnabled = true
                } else {
                    actionButton.isClickable = false
                    actionButton.isEnabled = false
                }
                multiSelectRecyclerAdapter!!.notifyDataSetChanged()
            }
        }

        val dialog = alertDialog.create()
        dialog.show()
        // The window size is set after show(), with the width from AlertDialogUtils and a
        // wrap-content height.
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), LinearLayout.LayoutParams.WRAP_CONTENT)

    }

    /**
     * Shows the strip and makes a hidden action button visible. Both toggle paths call it before
     * changing the selection.
     */
    fun visiableActionButtonAndHorizontalList() {
        if (actionButton != null && actionButton?.visibility == View.GONE) {
            actionButton?.visibility = View.VISIBLE
        }
        horizontalRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Replaces main_layout_general with SendContactInfoFragment using a slide-in animation, then
     * pops the top back-stack entry of the activity's fragment manager.
     */
    private fun navigateToSendContactInfo() {
        val sendContactInfoFragment =
            SendContactInfoFragment()
        val kFragmentTransaction = activity
            ?.supportFragmentManager?.beginTransaction()
        kFragmentTransaction?.setCustomAnimations(com.zalrebex.project.R.anim.slide_left_open, 0)
        kFragmentTransaction?.replace(
            com.zalrebex.project.R.id.main_layout_general,
            sendContactInfoFragment
        )
        kFragmentTransaction?.commit()
        activity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Removes the strip item at position and lowers the counts, then unticks the matching item in
     * the main list and redraws that row. The position must be a valid index in selectedList.
     */
    override fun clickHorizontalList(position: Int) {
        if (selectedList == null || selectedList!!.isEmpty()) {
            return
        }

        val selectedItem = selectedList?.get(position)
        selectedList?.remove(selectedItem)
        if (selectedItem != null) {
            selectedCount--
            alreadySelectedContactArrayList?.remove(selectedItem.contact)
        }
        if (selectedList != null) {
            if (selectedList!!.size == 0) {
                horizontalRecyclerView.visibility = View.GONE
            } else {
                horizontalRecyclerAdapter?.setItemList(selectedList!!)
            }
        }
        // Walks multiSelectArrayList by index so that the matching row's position can be passed to
        // notifyItemChanged.
        if (multiSelectArrayList != null) {
            var i = 0
            val j = multiSelectArrayList!!.size
            while (i < j) {
                val item = multiSelectArrayList?.get(i)
                if (item != null && item == selectedItem) {
                    item.isSelected = false
                    multiSelectRecyclerAdapter?.notifyItemChanged(i)
                }
                i++
            }
        }

        // The button hides only when favorites were loaded, none exist, and nothing is selected.
        // In every mode other than the favorites ones favoritesContacts is null, so the button is
        // shown.
        if (favoritesContacts != null && favoritesContacts!!.size == 0) {
            if (selectedList != null && selectedList!!.size == 0) {
                if (actionButton != null && actionButton?.visibility == View.VISIBLE) {
                    actionButton?.visibility = View.GONE
                    return
                }
            }
        }
        actionButton?.visibility = View.VISIBLE
    }

    /**
     * Shows the toolbar again; it is hidden when a row opens the contact screen.
     */
    override fun onResume() {
        toolbar?.show()
        super.onResume()
    }

    fun getAlreadySelectedArrayList(): List<ContactNumber>? {
        return alreadySelectedArrayList
    }

    fun setAlreadySelectedArrayList(alreadySelectedArrayList: MutableList<ContactNumber>?) {
        this.alreadySelectedArrayList = alreadySelectedArrayList
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * The flag is set before cancelling, so onPostExecute discards any result that still arrives.
     */
    override fun onDestroy() {
        isDestroed = true
        StopSearchThread()
        super.onDestroy()
    }

    fun getActionButton(): FloatingActionButton? {
        return actionButton
    }

    fun getFavoritesContacts(): TreeSet<Contact>? {
        return favoritesContacts
    }

    fun setFavoritesContacts(favoritesContacts: TreeSet<Contact>?) {
        this.favoritesContacts = favoritesContacts
    }

    fun getBlockContacts(): ArrayList<ZangiBlockNumber>? {
        return blockContacts
    }

    fun setBlockContacts(blockContacts: ArrayList<ZangiBlockNumber>?) {
        this.blockContacts = blockContacts
    }

    fun getLayoutManagerHorizontal(): LinearLayoutManager? {
        return layoutManagerHorizontal
    }

    fun setLayoutManagerHorizontal(layoutManagerHorizontal: LinearLayoutManager?) {
        this.layoutManagerHorizontal = layoutManagerHorizontal
    }

    fun getFvNumbers(): MutableMap<String, String> {
        return fvNumbers
    }

    fun setFvNumbers(fvNumbers: MutableMap<String, String>) {
        this.fvNumbers = fvNumbers
    }

    /**
     * Set to true by the done paths, around the call that finishes the activity.
     */
    fun setExisting(existing: Boolean) {
        this.existing = existing
    }

    fun getExisting(): Boolean {
        return existing
    }

    fun setActionButton(actionButton: FloatingActionButton?) {
        this.actionButton = actionButton
    }

    fun getAlreadySelectedContactArrayList(): MutableList<Contact>? {
        return alreadySelectedContactArrayList
    }

    fun setAlreadySelectedContactArrayList(alreadySelectedContactArrayList: MutableList<Contact>?) {
        this.alreadySelectedContactArrayList = alreadySelectedContactArrayList
    }

    companion object {
        private val TAG = MultiSelectListFragment::class.java.canonicalName
    }

    /**
     * Registers the screen id, the class's canonical name, and the screen type when the fragment
     * is constructed.
     */
    init {
        setScreenId(TAG)
        setScreenType(SCREEN_TYPE.MULTISELECT_LIST)
    }
}
