/*
 * Shows a waiting message and, unless the app runs in local mode, copies the bundled web pages
 * into app storage once for each bundled page version and records that version. It then opens
 * MainActivity and closes itself, so back does not return here.
 */
package com.torvemex.zmobile3.main.intro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.torvemex.zmobile3.databinding.ActivityIntroBinding
import com.torvemex.zmobile3.main.util.download.InternalFileStorageUseCase
import com.torvemex.zmobile3.main.util.preference.PreferenceUtil
import com.torvemex.zmobile3.main.view.MainActivity
import com.torvemex.zmobile3.setting.AppConfig

// 시작 화면 : 웹 페이지를 앱 폴더에 두고 MainActivity 실행
class IntroActivity : Activity() {
    private lateinit var binding: ActivityIntroBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.txtIntroMsg.text = "화면을 준비하고 있습니다."
        // 앱에 든 화면(AppConfig.HTML_VER)을 아직 두지 않았을 때만 복사 : 내려받은 화면은 그대로 둔다
        val prefs = PreferenceUtil(this)
        // The version is written only after the copy returns, so a copy that throws leaves the key
        // unchanged and the next start tries again.
        if (!AppConfig.IS_LOCAL && prefs.getString(AppConfig.PRE_INIT_KEY, "") != AppConfig.HTML_VER) {
            InternalFileStorageUseCase(this).copyAssets("torvemex")
            prefs.setString(AppConfig.PRE_INIT_KEY, AppConfig.HTML_VER)
        }

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
