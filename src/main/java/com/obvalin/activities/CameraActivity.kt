/*
 * Asks the system camera app for a picture. On success it writes the bitmap returned in the
 * result's "data" extra to ImageUtils.getCameraFile() as a JPEG and finishes with RESULT_OK.
 */
package com.obvalin.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import java.io.FileOutputStream

/**
 * Takes a picture through the camera app and leaves it at ImageUtils.getCameraFile().
 */
class CameraActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when the activity is recreated, so a restored activity does not open the camera
        // a second time.
        if (savedInstanceState == null) startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no output URI given, the camera result carries only this small bitmap.
        val picture = data?.extras?.get("data") as? Bitmap
        if (requestCode == CAPTURE && resultCode == RESULT_OK && picture != null) {
            FileOutputStream(ImageUtils.getCameraFile()).use { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            setResult(RESULT_OK)
        }
        // Finishes in every case, so on cancel or a missing bitmap the caller gets
        // RESULT_CANCELED.
        finish()
    }

    companion object {
        private const val CAPTURE = 1
    }
}
