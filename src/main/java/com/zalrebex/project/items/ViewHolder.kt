/*
 * Wraps an item view in a RecyclerView holder with no added state.
 */
package com.zalrebex.project.items

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
