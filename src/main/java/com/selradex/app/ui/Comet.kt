package com.selradex.app.ui

/** A comet particle; mutable so its position, speed and life can be
 * updated in place. */
private class Comet(
    var x: Float,
    val y: Float,
    var vx: Float,
    val blocked: Boolean,
) {
    var life = 1f
    var bounced = false
}
