/*
 * Holds mutable app-wide state: server and resource URLs, the current user's JSON, and the current
 * script's name, config and text, which ClearCurrentScript resets together.
 */
package com.prirebex.auto

import kotlin.jvm.JvmStatic
import org.json.JSONObject

class conf {
    companion object {
       var baseUrl = "https://beta-api.sample-vendor.example"
       var uiBaseUrl = "https://files.sample-vendor.example/app/debug/resource/sample-vendor.zip"
       var webFileUrl = "https://files.sample-vendor.example/app/debug/resource/sample-vendor.zip"
        var user: JSONObject? = null
        var currentConfig = ""
        var currentName = ""
        var currentScript = ""

        @JvmStatic
        fun ClearCurrentScript(){
            currentConfig = ""
            currentName = ""
            currentScript = ""
        }
    }
}
