/*
 * Runs the login and version-check requests on the IO dispatcher and reports through callbacks,
 * which run on that background thread. A successful login stores the user JSON in conf and its
 * token field in token, which HeadInterceptor sends with later requests and ResponseInterceptor
 * clears.
 */
package com.prirebex.auto.api

import com.prirebex.auto.conf
import com.prirebex.auto.network.NetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object Api {
    /**
     * Volatile because IO coroutines, OkHttp interceptors and the web bridge write and read it
     * from different threads.
     */
    @Volatile
    var token: String? = null

    /**
     * 账号登录：成功时回调 (用户JSON, null)，失败时回调 (null, 错误信息)
     */
    fun Login(user: String, passwd: String, callback: (String?, String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = NetManager.accountLogin(hashMapOf("mobile" to user, "password" to passwd))
                // Only code 200001 with non-null data counts as success. Any other reply reports
                // the server's message, or the fallback text when that message is null.
                if (res.code == 200001 && res.data != null) {
                    val json = JSONObject(res.data!!)
                    conf.user = json
                    // optString gives an empty string when the field is absent, and
                    // HeadInterceptor then sends no header.
                    token = json.optString("token")
                    callback(res.data, null)
                } else {
                    callback(null, res.message ?: "登录失败")
                }
            } catch (e: Exception) {
                callback(null, e.message ?: e.toString())
            }
        }
    }

    /**
     * 检查版本：回调版本信息JSON，失败时为null
     */
    fun Update(callback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val data = try {
                // A code other than 200001, or any exception, makes the callback receive null.
                NetManager.apiService.version(conf.baseUrl + "/api/v1/version").let { if (it.code == 200001) it.data else null }
            } catch (e: Exception) {
                null
            }
            callback(data)
        }
    }
}
