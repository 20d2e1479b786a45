/*
 * Reads the code field of every JSON response without consuming the body and drops the stored
 * token on the two rejection codes. The response goes back to the caller untouched.
 */
package com.prirebex.auto.network

import com.prirebex.auto.api.Api
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * token失效(401001/401201)时清除token，MainActivity.onResume 会转到登录页
 */
class ResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Only bodies declared as JSON are parsed; any other content type passes straight through.
        if (response.body()?.contentType()?.subtype() == "json") {
            val code = try {
                // peekBody copies the whole body, so the caller can still read it. An unparsable
                // body counts as code 0 and changes nothing.
                JSONObject(response.peekBody(Long.MAX_VALUE).string()).optInt("code")
            } catch (e: Exception) {
                0
            }
            if (code == 401001 || code == 401201) Api.token = null
        }
        return response
    }
}
