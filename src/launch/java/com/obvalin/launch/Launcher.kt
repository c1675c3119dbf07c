/*
 * Runs under Robolectric as a JUnit test so one screen can be opened and drawn without a device.
 * It stores the server URL in preferences and reads a JSON input file. It builds the intent that
 * the chosen screen expects and starts the activity through its lifecycle. It then writes a PNG of
 * the window. System properties choose the screen, the input file, the server, the output path
 * and, for rescheduling, whether the reason dialog is enabled.
 */
package com.obvalin.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.RescheduleTaskActivity
import com.obvalin.activities.RightsActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.model.Rights
import com.obvalin.model.Task
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Does the host's part: starts one screen with the given input, as Android would, against the
 * given server, and saves a PNG of what it shows.
 * -Dscreen=edit|reschedule|rights -Dinput=FILE [-Dserver=URL] [-Dpng=FILE] [-Dreason=true]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes at once, so the URL is in place before the activity is created and
        // Dependencies.getServerUrl reads it; without -Dserver the localhost default is stored.
        Dependencies.getPreferences(app).edit().putString("server_url", System.getProperty("server", "http://localhost:8080/")).commit()
        // -Dinput must be set; if it is missing, !! throws here.
        val input = File(System.getProperty("input")!!).readText()
        // Each branch uses the extra key its activity reads: "task" as a Parcelable Task,
        // "task_list" as a parcelable list, and "rights" as a Serializable ArrayList.
        val intent = when (val screen = System.getProperty("screen")) {
            "edit" -> Intent(app, EditTaskActivity::class.java).putExtra("task", Gson().fromJson(input, Task::class.java))
            "reschedule" -> Intent(app, RescheduleTaskActivity::class.java)
                .putParcelableArrayListExtra("task_list", Gson().fromJson<ArrayList<Task>>(input, object : TypeToken<ArrayList<Task>>() {}.type))
                .putExtra("is_show_reason_dialog_enabled", System.getProperty("reason") == "true")
            "rights" -> Intent(app, RightsActivity::class.java)
                .putExtra("rights", Gson().fromJson<ArrayList<Rights>>(input, object : TypeToken<ArrayList<Rights>>() {}.type))
            else -> throw IllegalArgumentException("unknown screen $screen")
        }
        // The class comes from the intent's component, so the intent alone decides the screen;
        // setup() runs create, start and resume and makes the activity visible.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // Runs pending main-looper work, such as a fragment commit or posted callbacks, so the
        // drawing shows its effect.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "screen.png")).absoluteFile
        // use closes the stream even if compress throws; PNG is lossless, so the quality value has
        // no effect.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $png")
    }
}
