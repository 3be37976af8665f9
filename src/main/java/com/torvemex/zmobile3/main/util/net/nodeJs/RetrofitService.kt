/*
 * Declares one POST call; encoded = true inserts fullUrl unescaped, so its slashes stay path
 * separators under the base URL.
 */
package com.torvemex.zmobile3.main.util.net.nodeJs

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface RetrofitService {
    @POST("{fullUrl}")
    fun loadPostUrl(@Path(value = "fullUrl", encoded = true) fullUrl: String, @Body parameter: BaseItem?):Call<BaseItem>


}
