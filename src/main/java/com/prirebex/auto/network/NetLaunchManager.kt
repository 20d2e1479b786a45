/*
 * Runs a network call that returns an MBResponse on the IO dispatcher with a time limit, then
 * passes the result to callbacks. launchRequest starts launchRequestSuspend on a Main-dispatched
 * scope. The suspend version either branches on the response code or on the thrown failure. Every
 * path ends by calling complete exactly once.
 */
package com.prirebex.auto.network

import android.util.Log
import com.prirebex.auto.api.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

object NetLaunchManager {
    fun <T> launchRequest(
        block: suspend () -> MBResponse<T>,
        success: (T?) -> Unit = {},
        error: (Throwable) -> Unit = {},
    ) {
        // A new scope is created for each call and its Job is dropped, so the caller cannot cancel
        // the request. Callbacks resume on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            launchRequestSuspend(block, success, error)
        }
    }

    suspend fun <T> launchRequestSuspend(
        block: suspend () -> MBResponse<T>,
        success: (T?) -> Unit = {},
        error: (Throwable) -> Unit = {},
        successResponse: ((MBResponse<T>) -> Unit?)? = null,
        complete: () -> Unit = {},
    ) {
        // runCatching turns any throw into a failed Result, including cancellation and the
        // timeout. So the two branches below alone decide which callbacks run.
        val response = kotlin.runCatching {
            withContext(Dispatchers.IO) {
                // TIME_OUT is in milliseconds, so 10000 stops the block after 10 s with
                // TimeoutCancellationException.
                withTimeout(NetManager.TIME_OUT) {
                    block()
                }
            }
        }

        if (response.isSuccess) {
            val value = response.getOrThrow()
            // successResponse sees every parsed response, whatever its code.
            if (successResponse != null) {
                successResponse(value)
            }

            // Only 200001 reaches success; 401001 and 401201 (the interceptor clears the token)
            // call only complete, and any other code reaches error.
            when(value.code) {
                200001 -> {
                    success(value.data)
                }
               401001, 401201 -> {

                }
                else -> {
                    Log.e("xxxxxx", "oiiiiit.message" + value.message.toString())

                    withContext(Dispatchers.Main) {
                        // A null message becomes an empty string. The server code is copied onto
                        // the exception so error handlers can read it.
                        error(ApiException(value.message ?: "").apply { code = value.code })
                    }
                }
            }

            // This runs after success, after the two silent 401 codes, or after error alike.
            complete()
        }

        val throwable = response.exceptionOrNull()
        if (throwable != null) {
            // Cancellation ends with complete alone and skips error; a timeout is a failure.
            if (throwable is CancellationException && throwable !is TimeoutCancellationException) {
                complete()
                return
            }
            // Failure kinds are told apart but all reported through the error callback
            if (throwable is HttpException) {
            } else if (throwable is ConnectException || throwable is UnknownHostException) {
            } else if (throwable is TimeoutCancellationException) {
            }
            // Unlike the code-based error above, this call is not moved to Main. It runs in the
            // caller's context.
            error(throwable)
            complete()
        }
    }
}
