/*
 * Shows a list of Rights as text rows and reports the tapped row's rightType to
 * OnItemListener.onFleetRightSelected.
 */
package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.model.Rights
import java.util.ArrayList

class RightsAdapter(private val onItemListener: OnItemListener, private val rightsList: ArrayList<Rights>) : RecyclerView.Adapter<RightsAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRight: TextView = itemView.findViewById(R.id.tv_right)
        val parentLayout: View = itemView.findViewById(R.id.parent_layout)
        val vRights: View = itemView.findViewById(R.id.vRights)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_settings_rights, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pos = holder.adapterPosition
        // The divider view is hidden only in the first row, so dividers appear between rows and
        // not above the list.
        holder.vRights.visibility = if (pos == 0) View.GONE else View.VISIBLE

        val right = rightsList[pos]
        holder.tvRight.text = right.rightText

        holder.parentLayout.setOnClickListener {
            // The click passes the rightType of the Rights item captured at bind time, as an Int.
            onItemListener.onFleetRightSelected(right.rightType)
        }
    }

    override fun getItemCount(): Int {
        return rightsList.size
    }

    interface OnItemListener {
        fun onFleetRightSelected(value: Int)
    }
}
