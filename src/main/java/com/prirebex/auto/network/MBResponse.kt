/*
 * A mutable response envelope holding a status code, an optional message and a typed payload,
 * which default to 0, null and null.
 */
package com.prirebex.auto.network

class MBResponse<T> {
    var code: Int = 0
    var message: String? = null
    var data: T? = null
}
