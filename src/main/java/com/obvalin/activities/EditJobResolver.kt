/*
 * Reacts to a CommonResponse for EditTaskActivity: on success it shows the message, passes
 * currentTask to RealmOperations.updateTaskIfExist, sets RESULT_OK and goes back; on failure it
 * only logs.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.database.RealmOperations
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class EditJobResolver(private val activity: EditTaskActivity):
    ResponseResolver<CommonResponse>(activity, true, true) {
    override fun success(commonResponse: CommonResponse) {
        Utils.snackBar(activity, commonResponse.message, 1)
        RealmOperations.updateTaskIfExist(activity, activity.currentTask)
        // Set before onBackPressed, since a result set after the activity finishes does not reach
        // the caller.
        activity.setResult(Activity.RESULT_OK)
        activity.onBackPressed()
    }

    override fun failure(error: APIError<*>) {
        Log.d("error", error.message)
    }
}
