/*
 * Wraps one private SharedPreferences file named zmobile for string values: the constructor opens
 * it, setString saves in the background with apply, and removeAll clears it synchronously with
 * commit.
 */
package com.torvemex.zmobile3.main.util.preference

import android.content.Context
import android.content.SharedPreferences

class PreferenceUtil {

    private val prefs : SharedPreferences

    constructor(context: Context) {
        prefs = context.getSharedPreferences("zmobile" , Context.MODE_PRIVATE)
    }

    fun getString(key : String , defValue : String) : String {
        return "${prefs.getString(key, defValue)}"
    }

    fun setString(key : String , str : String) {
        prefs.edit().putString(key,str).apply()
    }

    fun removeAll() {
        prefs.edit().clear().commit()
    }
}
