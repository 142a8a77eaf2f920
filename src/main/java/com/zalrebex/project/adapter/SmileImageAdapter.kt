/*
 * Shows smile images from a SmileItemList, one padded ImageView per item, and passes taps to an
 * OnItemClicked listener by position. The list is fixed at construction. setOnClick may be called
 * at any time, since each click reads the current listener.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SmileItemList

class SmileImageAdapter(context: Context, smileItemList: SmileItemList) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mContext: Context = context
    fun getItem(i: Int): Any? {
        return smileList?.getItem(i)
    }

    override fun getItemCount(): Int {
        return smileList?.getSize() ?: 0
    }

    override fun getItemId(i: Int): Long {
        val item = smileList?.getItem(i)
        // Uses the item's hashCode as the id, or -1 when the list or the item is absent.
        return item?.hashCode()?.toLong() ?: -1L
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rHolder = holder as RecordHolder
        rHolder.smileImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without a listener, taps are ignored.
                if (onClick != null) {
                    onClick?.onSmileItemClick(position)
                }
            }

        })
        // The item's first component is used as a drawable resource id.
        rHolder.smileImage.setImageResource(smileList?.getItem(position)?.first!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val imageView = ImageView(mContext)
        val dpToPx = ProjectUtils.dpToPx(5)
        val paramsLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        paramsLayout.gravity = Gravity.CENTER
        imageView.setPadding(dpToPx, dpToPx, dpToPx, dpToPx)
        imageView.setLayoutParams(paramsLayout)
        return RecordHolder(imageView)
    }

    private inner class RecordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val smileImage: ImageView = (itemView as ImageView)
    }

    fun setOnClick(onClick: OnItemClicked) {
        this.onClick = onClick
    }

    private var smileList: SmileItemList? = null
    private var onClick: OnItemClicked? = null

    /**
     * This block must stay below the smileList declaration. Kotlin runs initializers in source
     * order, so if it were placed above, the later "= null" initializer would erase the list.
     */
    init {
        this.smileList = smileItemList
    }

    interface OnItemClicked {
        fun onSmileItemClick(position: Int)
    }
}
