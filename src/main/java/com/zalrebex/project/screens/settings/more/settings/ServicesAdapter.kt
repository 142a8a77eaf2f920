/*
 * Binds a list of ServiceObject entries, which may be null, to RecyclerView rows. Each entry's
 * name goes into the row's cached text view, and row taps are forwarded to the delegate.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.utils.SimpleTextView

import java.util.ArrayList

class ServicesAdapter(private val serviseObjectList: ArrayList<ServiceObject>?) : RecyclerView.Adapter<ServicesAdapter.ServicesViewHolder>() {

    var delegate: ServiceItemOnClick? = null

    override fun getItemCount(): Int {
        // A null list reports zero rows, so the list shows as empty.
        return serviseObjectList?.size ?: 0
    }

    override fun onBindViewHolder(servicesViewHolder: ServicesViewHolder, position: Int) {
        serviseObjectList?.let {
            servicesViewHolder.joined_service_name?.text = it[position].name
            // The delegate is read at click time, so one assigned after binding still receives
            // taps, and with no delegate a tap does nothing. The entry is looked up with the
            // position captured at bind time.
            servicesViewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    delegate?.itemOnClick(it[position])
                }
            })
        }
    }

    /**
     * Looks up serviceName once, at creation, so binding does not have to query the row view each
     * time.
     */
    inner class ServicesViewHolder(itemView: ServiceAdapterItemView) : RecyclerView.ViewHolder(itemView) {
        var joined_service_name: SimpleTextView? = null

        init {
            joined_service_name  = itemView.serviceName
        }
    }

    /**
     * viewType is ignored, and every row is a new ServiceAdapterItemView.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ServicesViewHolder {
        val context = viewGroup.context
        val view = ServiceAdapterItemView(context)
        return ServicesViewHolder(view)
    }

}
