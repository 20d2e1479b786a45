/*
 * Ordered verbosity steps for network logging, running from NONE up to BODY.
 */
package com.prirebex.auto.network.network.log;

public enum  Level {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
