/*
 * Gson body for POST requests and replies; errMsg and parameter serialize under their Kotlin
 * names.
 */
package com.torvemex.zmobile3.main.util.net.nodeJs

import com.google.gson.annotations.SerializedName

class BaseItem(val parameter:String = "") {
    @SerializedName("resultCode")
    var resultCode : Int = 1

    @SerializedName("result")
    var result : String = ""

    var errMsg : String = ""
}
