/*
 * Lists roaming numbers with their country name and a check mark on the active one. Each row click
 * goes to an optional delegate. update copies the given numbers into the adapter's own list and
 * redraws everything. Binding an active row also stores its formatted number in engine settings.
 * So the stored value follows whichever active row was bound last.
 */
package com.zalrebex.project.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.http.ZangiRoamingNumber
import com.zalrebex.project.items.RoamingRecyclerItem
import com.zalrebex.project.utils.ProjectUtils

class RoamingRecyclerAdapter(context: Activity) : RecyclerView.Adapter<RoamingRecyclerAdapter.RoamingViewHolder>() {

    class RoamingViewHolder(itemView: RoamingRecyclerItem) : RecyclerView.ViewHolder(itemView) {
        /**
         * The `!!` makes holder creation throw if the item view has not set these child views.
         */
        var roamingNumber: TextView = itemView.roamingNumber!!
        var roamingCountry: TextView = itemView.roamingCountry!!
        var checkImage: ImageView = itemView.checkImage!!

    }


    /**
     * Owned by the adapter. update copies entries in, so later changes to the caller's list do not
     * show here.
     */
    private val contacts: MutableList<ZangiRoamingNumber>
    private val activity: Activity
    var delegate: RoamingRecyclerOnClick? = null


    init {
        this.contacts = ArrayList()
        this.activity = context
    }

    fun getItem(position: Int): Any {
        return contacts[position]
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    fun update(roamingContacts: List<ZangiRoamingNumber>) {
        // Clearing first means the result holds only the new entries. An empty input leaves zero
        // rows.
        contacts.clear()
        contacts.addAll(roamingContacts)
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: RoamingViewHolder, position: Int) {
        val storageService = MainApplication.commonStorageService
        // Looks up the country by the ISO code kept in countryName. This throws if
        // commonStorageService is null.
        val country = storageService!!.getCountryByISO(contacts[position].countryName)
        val countryName = country.title
        val number = contacts[position].roamingNumber
        // Throws if the entry's active flag is null.
        val isActive = contacts[position].active!!

        holder.roamingCountry.setText(countryName)
        // The same formatted string is shown on screen and saved as the active number.
        val formatNumber = ProjectUtils.localeFormatNumber(number)



        holder.roamingNumber.setText(formatNumber)
        if (isActive) {
            // remember the active roaming number in settings
            val instance = Engine.getInstance()
            val storgeService = instance.storageService
            storgeService.setSettings("ACTIV_ROAMING_NUMBER", formatNumber)
            holder.checkImage.setVisibility(View.VISIBLE)
        } else {
            // Holders are recycled, so the check must be hidden explicitly. Otherwise a reused row
            // would keep the mark from an active entry.
            holder.checkImage.setVisibility(View.GONE)
        }
        holder.checkImage.isShown
        // The click reports the position captured at bind time. The delegate is read at click
        // time, so it can be set after rows are bound.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (delegate != null) {
                    delegate!!.onClick(position)
                }
            }
        })


    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RoamingViewHolder {
        val item = RoamingRecyclerItem(activity)
        return RoamingViewHolder(item)
    }

    interface RoamingRecyclerOnClick {
        fun onClick(position: Int)
    }


}
