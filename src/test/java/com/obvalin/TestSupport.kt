/*
 * Helpers shared by the Robolectric tests. The first access to serverUrl starts a Python stub
 * server and reads its base URL. useServer points the app's preferences at that server, or at any
 * other address given. await polls the main looper until a condition holds. request and
 * serverValues call the server over plain HTTP, and task, editTask and snackbarText build fixtures
 * and read the UI.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.model.Task
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The stub server (one per test run), and waiting for the app's background work. */
object TestSupport {
    /**
     * Port argument 0 and the server's first output line ("Listening on " plus the URL) give the
     * base address. readLine blocks until that line appears, and the shutdown hook ends the
     * process when the JVM exits.
     */
    val serverUrl: String by lazy {
        val process = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        BufferedReader(InputStreamReader(process.inputStream)).readLine().substringAfter("Listening on ")
    }

    /** Points the app at the stub server with a token; server is a dead port when offline. */
    fun useServer(server: String = serverUrl) {
        // commit writes both values before the call returns, so an activity built next reads them.
        Dependencies.getPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_url", server).putString("access_token", "token").commit()
    }

    /**
     * Polls for up to 10 seconds. Each pass drains the main looper so posted callbacks run, checks
     * the condition, then sleeps 20 ms; the test fails if time runs out.
     */
    fun await(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Paths are appended straight to serverUrl; a body is sent as JSON only when one is given.
     */
    fun request(method: String, path: String, json: String? = null): JsonObject {
        val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        // HttpURLConnection throws from inputStream on status 400 or above, so error replies are
        // read from errorStream and still parsed.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Gson().fromJson(stream.reader().readText(), JsonObject::class.java)
    }

    /** The values the server holds for the task's field. */
    fun serverValues(jobId: String, label: String): List<String> =
        request("GET", "tasks/$jobId").getAsJsonObject("data").getAsJsonArray("custom_field")
            .map { it.asJsonObject }.firstOrNull { it["label"].asString == label }
            ?.getAsJsonArray("data")?.map { it.asString } ?: emptyList()

    /**
     * Gson fills the Task from the JSON; fields the JSON leaves out keep whatever Gson leaves
     * them.
     */
    fun task(json: String): Task = Gson().fromJson(json, Task::class.java)

    fun editTask(task: Task): ActivityController<EditTaskActivity> = Robolectric.buildActivity(
        EditTaskActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), EditTaskActivity::class.java).putExtra("task", task)
    ).setup()

    /**
     * Returns null when no snackbar view is attached to the window.
     */
    fun snackbarText(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
}
