/*
 * Implemented by a screen so a failed request can be sent again.
 */
package com.obvalin.listener

import com.obvalin.retrofit2.CommonResponse
import retrofit2.Call

interface APIErrorListener {
    fun retry(call: Call<CommonResponse>)
}
