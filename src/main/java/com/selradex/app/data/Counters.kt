/*
 * Immutable total, blocked and allowed counts, each defaulting to zero.
 */
package com.selradex.app.data

data class Counters(val total: Int = 0, val blocked: Int = 0, val allowed: Int = 0)
