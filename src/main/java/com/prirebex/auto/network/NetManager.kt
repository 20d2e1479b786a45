/*
 * Holds one lazily built Api service and thin suspend wrappers that forward straight to it.
 * NetLaunchManager reads TIME_OUT here to bound each request.
 */
package com.prirebex.auto.network

import com.prirebex.auto.NetworkManager.NetworkManager
import com.prirebex.auto.conf
import com.prirebex.auto.model.ScriptModel
import com.prirebex.auto.model.WebVersionModel
import java.util.HashMap

object NetManager {
    /**
     * In milliseconds; NetLaunchManager uses it as the withTimeout limit.
     */
    const val TIME_OUT = 10000L
    const val DEFAULT_PAGE_NUM = 20

    /**
     * Built once on first access and reused afterwards. HeadInterceptor is added before
     * ResponseInterceptor.
     */
    val apiService: Api by lazy {
        NetworkManager.buildWithBaseUrl(conf.baseUrl)
            .setEnableProxy(true)
            .addInterceptor(HeadInterceptor())
            .addInterceptor(ResponseInterceptor())
            .createService(Api::class.java)
    }

    suspend fun registerHttp(mobile: String, password: String, code: String): MBResponse<Void> {
        // The same password value fills both password arguments of register.
        return apiService.register(mobile, password, password, code)
    }

    suspend fun accountLogin(hashMap: HashMap<String, String>): MBResponse<String> {
        return apiService.accountLogin(hashMap)
    }

    suspend fun webVersion(url: String): MBResponse<WebVersionModel> {
        return apiService.webVersion(url)
    }

    suspend fun webFile(url: String): MBResponse<String> {
        return apiService.webFile(url)
    }

    suspend fun postScript(module: String): MBResponse<ScriptModel> {
        return apiService.postScript(module)
    }
}
