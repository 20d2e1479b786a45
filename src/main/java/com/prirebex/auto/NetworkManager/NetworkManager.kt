/*
 * Builds Retrofit service proxies over an OkHttp client and watches the default network. A caller
 * gets a Builder for one base URL, may switch off the system proxy and add interceptors, then
 * calls createService. initNetWatch registers a single callback for the app's lifetime that shows
 * a toast each time the default network is lost.
 */
package com.prirebex.auto.NetworkManager

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory
import com.stardust.app.GlobalAppContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.net.Proxy
import java.util.concurrent.TimeUnit

object NetworkManager {

    fun buildWithBaseUrl(url: String) = Builder(url)

    /**
     * 监听网络状态，断网时提示
     */
    fun initNetWatch(app: Application) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                GlobalAppContext.toast("网络连接已断开")
            }
        })
    }

    class Builder(private val baseUrl: String) {
        /**
         * Each Builder owns its own mutable OkHttp builder with a 10-second connect timeout. The
         * setters change that builder in place and return the same Builder, so calls can be
         * chained.
         */
        private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)

        /**
         * false 时不走系统代理
         */
        fun setEnableProxy(enable: Boolean) = apply {
            // Passing true adds nothing, so the client keeps OkHttp's default proxy selection.
            if (!enable) client.proxy(Proxy.NO_PROXY)
        }

        fun addInterceptor(interceptor: Interceptor) = apply {
            client.addInterceptor(interceptor)
        }

        /**
         * Each call builds a new OkHttpClient from the builder's current state. Interceptors added
         * after this call therefore reach only services created later.
         */
        fun <T> createService(service: Class<T>): T = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addConverterFactory(Retrofit2ConverterFactory.create())
            .build()
            .create(service)
    }
}
