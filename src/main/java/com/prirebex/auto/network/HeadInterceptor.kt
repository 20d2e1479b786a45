/*
 * An OkHttp interceptor that adds the current Api.token as a "token" header. A null or empty token
 * sends the request unchanged.
 */
package com.prirebex.auto.network

import com.prirebex.auto.api.Api
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 请求头带上登录token
 */
class HeadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The volatile field is read once, so the check and the header use the same value even if
        // another thread clears it.
        val token = Api.token
        if (token.isNullOrEmpty()) return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("token", token).build())
    }
}
