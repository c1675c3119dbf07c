package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.obvalin.appdata.Constants
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImageUtils(private val activity: Activity?) {
    private var galleryRequestCode = 0

    interface CopyFileCallback {
        fun onFileCopied(destinationFilePath: String?)
    }

    interface MultiImageUploadCallback<T> {
        fun allImagesUploaded()

        fun imageUploadSuccess(url: String?, listItem: T)

        fun imageUploadError(error: String?, listItem: T)
    }

    fun setGalleryRequestCode(requestCode: Int) {
        galleryRequestCode = requestCode
    }

    /** The picker's result comes back to the activity under the gallery request code. */
    fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity?.startActivityForResult(intent, galleryRequestCode)
    }

    /** Copies the picked file into the image folder; the callback gets the copy's path, or null. */
    fun copyFileFromUri(uri: Uri, fileName: String, callback: CopyFileCallback) {
        val destination = File(Utils.getDirectory(Constants.FileType.IMAGE_FILE), fileName)
        val path = try {
            activity!!.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(destination).use { input.copyTo(it) }
            }
            destination.path
        } catch (e: Exception) {
            Log.e("ImageUtils", "copy of $uri failed: $e")
            null
        }
        callback.onFileCopied(path)
    }

    /** A smaller JPEG copy of the camera's picture; null when there is none to read. */
    fun compressImage(): String? {
        val bitmap = BitmapFactory.decodeFile(getCameraFile().path) ?: return null
        val scale = minOf(1f, MAX_SIDE / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        val timeStamp = SimpleDateFormat("ddMMyyyy_hhmmss_SSS", Locale.ENGLISH).format(Date())
        val file = File(Utils.getDirectory(Constants.FileType.IMAGE_FILE), "Image_$timeStamp.jpg")
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 70, it) }
        return file.path
    }

    companion object {
        private const val MAX_SIDE = 1280f

        /** Where CameraActivity leaves the picture it takes. */
        fun getCameraFile() = File(Utils.getDirectory(Constants.FileType.IMAGE_FILE), "camera.jpg")
    }
}
