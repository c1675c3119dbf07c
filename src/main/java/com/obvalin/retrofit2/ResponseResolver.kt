package com.obvalin.retrofit2

import android.app.Activity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.ProgressDialog
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A body whose status is HTTP_SUCCESS goes to success(); anything else, a network failure
 * included, goes to failure(), after a snackbar when showError is set.
 */
abstract class ResponseResolver<T : CommonResponse>(
    private val activity: Activity,
    showLoading: Boolean,
    private val showError: Boolean
) : Callback<T> {
    init {
        if (showLoading) ProgressDialog.show(activity)
    }

    abstract fun success(commonResponse: T)

    abstract fun failure(error: APIError<*>)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        ProgressDialog.dismiss()
        val body = response.body()
        if (body != null && body.errorCode == Constants.HTTP_SUCCESS) success(body)
        else fail(body?.message ?: response.message())
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        ProgressDialog.dismiss()
        fail(t.localizedMessage ?: t.toString())
    }

    private fun fail(message: String) {
        if (showError) Utils.snackBar(activity, message)
        failure(APIError<Any>(message))
    }
}
