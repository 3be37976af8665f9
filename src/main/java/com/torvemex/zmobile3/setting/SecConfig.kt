/*
 * Holds the shared AES CBC key and IV, which must be assigned before they are first read.
 */
package com.torvemex.zmobile3.setting

object SecConfig {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var AES_CBC_KEY: String
    lateinit var AES_CBC_IV: String
}
