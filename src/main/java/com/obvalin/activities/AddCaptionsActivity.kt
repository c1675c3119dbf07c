/*
 * Builds its layout in code: one text box per image from the "images" extra, hinted with the file
 * name of that image's path, and a Submit button, all inside a scroll view. Submit writes each
 * trimmed entry into the caption of the image at the same index. It then returns the whole list as
 * RESULT_OK data under "images", the key EditTaskActivity reads for request code 541.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.ImageListItem
import com.obvalin.structure.BaseActivity
import java.io.File

/**
 * A caption for each image of "images"; Submit returns them under the same key.
 */
class AddCaptionsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val images = intent.getSerializableExtra("images") as ArrayList<ImageListItem>
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // inputs is in the same order as images, and the click handler relies on this index match.
        val inputs = images.map { image ->
            EditText(this).also {
                it.hint = File(image.imageUrl).name
                layout.addView(it)
            }
        }
        val btnSubmit = Button(this)
        btnSubmit.text = Restring.getString(this, R.string.submit)
        btnSubmit.setOnClickListener {
            // Trimming turns a blank box into an empty caption.
            images.forEachIndexed { i, image -> image.caption = inputs[i].text.toString().trim() }
            setResult(RESULT_OK, Intent().putExtra("images", images))
            finish()
        }
        layout.addView(btnSubmit)
        setContentView(ScrollView(this).apply { addView(layout) })
    }
}
