/*
 * Keeps data in a local SQLite database with two tables. The tasks table holds one JSON record per
 * job_id. The actions table queues custom field changes as rows with increasing ids. Each public
 * call opens a new helper on the application context, runs one statement and closes it again. The
 * four insert and delete calls all add a row to the same queue and differ only in whether a
 * caption is stored.
 */
package com.obvalin.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.obvalin.model.CustomField
import com.obvalin.model.Task

/**
 * The local store: each task's record, and the custom field actions queued while offline.
 */
object RealmOperations {
    private class Database(context: Context) : SQLiteOpenHelper(context, "obvalin.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // job_id as primary key keeps one record per task, with the whole task stored as Gson
            // JSON.
            db.execSQL("CREATE TABLE tasks (job_id TEXT PRIMARY KEY, task TEXT NOT NULL)")
            // Each queued change keeps the field label, the action, the new and previous values
            // and a caption.
            db.execSQL("CREATE TABLE actions (id INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, label TEXT, action TEXT, value TEXT, prev_value TEXT, caption TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * use closes the helper and its database after the block, so nothing stays open between calls;
     * the block's result is returned.
     */
    private fun <R> write(context: Context, block: (SQLiteDatabase) -> R): R =
        Database(context.applicationContext).use { block(it.writableDatabase) }

    private fun taskValues(task: Task) = ContentValues().apply {
        put("job_id", task.job_id)
        // Gson leaves out transient fields such as a custom field's imageListItems and listener.
        put("task", Gson().toJson(task))
    }

    /** Stores the task's record, replacing an earlier one. */
    fun updateRealmDatabase(context: Context, task: Task?) {
        // A null task is ignored.
        task ?: return
        // CONFLICT_REPLACE removes the row with the same job_id and inserts the new one.
        write(context) { it.insertWithOnConflict("tasks", null, taskValues(task), SQLiteDatabase.CONFLICT_REPLACE) }
    }

    /** Updates the task's record only where one is stored. */
    fun updateTaskIfExist(context: Context, task: Task) {
        // If the job_id is not stored, zero rows change and no record is created.
        write(context) { it.update("tasks", taskValues(task), "job_id = ?", arrayOf(task.job_id)) }
    }

    private fun queue(context: Context, jobId: String, customField: CustomField?, action: String, value: String?, prevValue: String?, caption: String?) {
        val values = ContentValues().apply {
            put("job_id", jobId)
            put("label", customField?.label)
            put("action", action)
            put("value", value)
            put("prev_value", prevValue)
            put("caption", caption)
        }
        // Each call adds a new row; identical actions are not merged.
        write(context) { it.insert("actions", null, values) }
    }

    fun insertAudio(context: Context, customField: CustomField, action: String, jobId: String, value: String, prevValue: String) =
        queue(context, jobId, customField, action, value, prevValue, null)

    /**
     * Takes value before customField, unlike insertAudio; both reach the same queue call.
     */
    fun deleteAudio(context: Context, value: String, customField: CustomField, action: String, jobId: String, prevValue: String) =
        queue(context, jobId, customField, action, value, prevValue, null)

    fun insertImage(context: Context, customField: CustomField?, action: String, jobId: String, value: String?, prevValue: String, caption: String?) =
        queue(context, jobId, customField, action, value, prevValue, caption)

    fun deleteImage(context: Context, value: String?, customField: CustomField?, action: String, jobId: String, prevValue: String?) =
        queue(context, jobId, customField, action, value, prevValue, null)
}
