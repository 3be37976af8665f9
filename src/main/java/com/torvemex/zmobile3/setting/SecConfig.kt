package com.torvemex.zmobile3.setting

object SecConfig {
    lateinit var AES_CDC_KEY: String
    lateinit var AES_CDC_IV: String
}
