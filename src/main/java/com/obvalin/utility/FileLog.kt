package com.obvalin.utility

import retrofit2.Call

object FileLog {
    /** Logs a request that failed with the reason. */
    fun e(call: Call<*>, t: Throwable) = Log.e("FileLog", "${call.request().url()} failed: $t")
}
