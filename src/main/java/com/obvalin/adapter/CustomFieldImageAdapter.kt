/*
 * Binds each ImageListItem of one custom field to a row. The row shows the item's caption, a
 * spinner while its event is UPLOADING, and a delete icon when the task lets this field be edited.
 * A delete tap goes to the field's listener, which must be a CustomFieldImageView, with the row's
 * position at tap time. Each bind loads its picture on a new background thread and applies it only
 * if the ImageView still wants that source.
 */
package com.obvalin.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Utils
import java.net.URL

/**
 * The images of one field, each with its caption and, when the field is editable, a delete
 * control that reaches the field's view.
 */
class CustomFieldImageAdapter(
    private val customViewListener: CustomViewListener,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField
) : RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val ivDeleteImage: ImageView = itemView.findViewById(R.id.ivDeleteImage)
        val pbUploading: View = itemView.findViewById(R.id.pbUploading)
        val tvCaption: TextView = itemView.findViewById(R.id.tvCaption)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_custom_field_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = imagesList[position]
        holder.tvCaption.text = item.caption
        holder.pbUploading.visibility = if (item.event.isProcessing()) View.VISIBLE else View.GONE
        // On the edit screen a completed task stays editable; elsewhere a completed task hides the
        // delete icon, and app_side must be 1 in both cases.
        val editable = customViewListener.currentTask.isEditable(customField, customViewListener is EditTaskActivity)
        holder.ivDeleteImage.visibility = if (editable) View.VISIBLE else View.GONE
        // adapterPosition is read at tap time, so earlier removals do not leave a stale index.
        holder.ivDeleteImage.setOnClickListener {
            (customField.listener as CustomFieldImageView).deleteImage(holder.adapterPosition)
        }
        showImage(holder.ivImage, Utils.assign(item.serverUrl, item.imageUrl))
    }

    /** Reads the picture off the main thread: a URL from the server, else a local file. */
    private fun showImage(imageView: ImageView, source: String) {
        // The tag records which source this view is waiting for; a recycled view rebound to
        // another image gets a new tag, so the older thread's result is dropped.
        imageView.tag = source
        // Clears the previous picture so a recycled row does not show it while the new one loads.
        imageView.setImageDrawable(null)
        Thread {
            val bitmap = try {
                // A source starting with "http" is fetched over the network; any other source is
                // decoded as a file path; undecodable data yields null.
                if (source.startsWith("http")) URL(source).openStream().use { BitmapFactory.decodeStream(it) }
                else BitmapFactory.decodeFile(source)
            } catch (e: Exception) {
                // Any failure leaves the view blank.
                null
            }
            // post runs the update on the main thread, where views may be changed.
            imageView.post { if (imageView.tag == source) imageView.setImageBitmap(bitmap) }
        }.start()
    }

    override fun getItemCount() = imagesList.size
}
