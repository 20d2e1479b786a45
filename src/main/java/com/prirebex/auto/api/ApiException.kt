/*
 * Exception that carries a message plus a mutable integer code, which starts at zero.
 */
package com.prirebex.auto.api

/**
 * API异常
 */
class ApiException(message: String): Exception(message) {
    var code: Int = 0
}
