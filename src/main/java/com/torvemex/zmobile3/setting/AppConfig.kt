package com.torvemex.zmobile3.setting

import com.torvemex.zmobile3.main.view.MainActivity

// AppConfig 설명 :
//      - Application : 앱 설정
//          IS_LOCAL, IS_TEST, IS_OFF : 서버 설정
//          SCALE_SIZE : 화면 사이즈 변경
//          PRE_INIT_KEY : 기본 실행 설정 키
//          IS_FIRST : 시작 activity 설정 키
//          RUN_ACTIVITY : 실행 액티비티 저장

object AppConfig {
    var IS_LOCAL = false

    var IS_OFF = false

    var IS_TEST = false

    // 서버 주소 : 설정(시스템 속성 torvemex.url.real/off/test/admin)이 있으면 그 주소를 쓴다
    val BASE_REAL_URL: String get() = System.getProperty("torvemex.url.real", "http://203.0.113.8:3000")
    val BASE_OFF_URL: String get() = System.getProperty("torvemex.url.off", "http://203.0.113.49:3030")
    val BASE_TEST_URL: String get() = System.getProperty("torvemex.url.test", "http://203.0.113.49:3000")
    val BASE_ADMIN_URL: String get() = System.getProperty("torvemex.url.admin", "http://203.0.113.5:3000")

    var SCALE_SIZE = 0
    var BASE_URL = ""
    var PRE_INIT_KEY = "isInit"
    var IS_FIRST = true
    var RUN_ACTIVITY: MainActivity? = null
    var HTML_VER = "29"
    const val CHECK_DEVICE = true
    const val CHECK_WIFI = true
    const val IS_CAPTURE = false

}
