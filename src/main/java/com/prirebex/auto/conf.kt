package com.prirebex.auto

import kotlin.jvm.JvmStatic
import org.json.JSONObject

class conf {
    companion object {
       var BaseUrl = "https://beta-api.sample-vendor.example"
       var UiBaseUrl = "https://files.sample-vendor.example/app/debug/resource/sample-vendor.zip"
       var WebFileUrl = "https://files.sample-vendor.example/app/debug/resource/sample-vendor.zip"
        /**
         * Starts null, so readers must handle the unset case.
         */
        var user: JSONObject? = null
        var CurrentConfig = ""
        var CurrentName = ""
        var CurrentScript = ""

        /**
         * JvmStatic lets Java callers write conf.ClearCurrentScript() without going through
         * Companion.
         */
        @JvmStatic
        fun ClearCurrentScript(){
            CurrentConfig = ""
            CurrentName = ""
            CurrentScript = ""
        }
    }
}
