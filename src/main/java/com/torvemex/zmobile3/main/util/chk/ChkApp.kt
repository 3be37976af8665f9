/*
 * Counts activities that have started and not yet stopped, using lifecycle callbacks registered
 * when the application is created. isForeground is true while that count is above zero.
 */
package com.torvemex.zmobile3.main.util.chk

import android.app.Activity
import android.app.Application
import android.os.Bundle

// 앱의 액티비티가 화면에 있는지 : 시작된 액티비티 수를 센다
class ChkApp : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * A count rather than a flag, because the next activity starts before the previous one
         * stops. Between screens the count passes through 2 and does not drop to 0.
         */
        private var startedCount = 0

        fun isForeground(): Boolean = startedCount > 0
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
