/*
 * Builds Retrofit clients that send Gson JSON over OkHttp, with 30-second connect and read
 * timeouts and a 60-second write timeout. Each call first rewrites the shared AppConfig.BASE_URL
 * from the IS_TEST and IS_OFF flags, so those flags must be set before the call. createService
 * targets the chosen URL. createService2 updates BASE_URL the same way but targets BASE_ADMIN_URL.
 */
package com.torvemex.zmobile3.main.util.net.nodeJs

import android.util.Log
import com.google.gson.GsonBuilder
import com.torvemex.zmobile3.setting.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceGenerator {
    fun <S> createService(serviceClass: Class<S>): S {
        Log.d("text", "탑니다.3")
        val logging = HttpLoggingInterceptor()
        // Level NONE keeps the interceptor attached but logs nothing; raise the level to see
        // traffic.
        logging.level = HttpLoggingInterceptor.Level.NONE

        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(logging)

        val gson = GsonBuilder()
            .setLenient()
            .create()

        // new_real
        AppConfig.BASE_URL = AppConfig.BASE_REAL_URL

        //test
        if (AppConfig.IS_TEST) {
            AppConfig.BASE_URL = AppConfig.BASE_TEST_URL

        }

        //offline
        if (AppConfig.IS_OFF) {
            // This is assigned last, so when both flags are true the offline URL wins over the
            // test URL.
            AppConfig.BASE_URL = AppConfig.BASE_OFF_URL
        }

        Log.d("test","현재 상태 "+AppConfig.IS_TEST +" // "+AppConfig.IS_OFF)


        // Retrofit's baseUrl must end in '/' or build throws; the path given to loadPostUrl is
        // resolved against it.
        return Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(builder.build())
            .build()
            .create(serviceClass)
    }

    fun <S> createService2(serviceClass: Class<S>): S {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE

        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(logging)

        val gson = GsonBuilder()
            .setLenient()
            .create()

        // new_real
        AppConfig.BASE_URL = AppConfig.BASE_REAL_URL

        //test
        if (AppConfig.IS_TEST) {
            AppConfig.BASE_URL = AppConfig.BASE_TEST_URL

        }

        //offline
        if (AppConfig.IS_OFF) {
            AppConfig.BASE_URL = AppConfig.BASE_OFF_URL
        }

        // admin
        return Retrofit.Builder()
            .baseUrl(AppConfig.BASE_ADMIN_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(builder.build())
            .build()
            .create(serviceClass)
    }
}
