package com.common.android.colorwheel

import kotlin.math.hypot

/**
 * Geometry of the round wheels.
 */
object WheelGeometry {

    /**
     * The point (x, y) itself when it lies within the circle around (centerX, centerY) with the
     * given radius, otherwise the point of the circle's edge in the direction of (x, y).
     */
    fun clampToCircle(x: Float, y: Float, centerX: Float, centerY: Float, radius: Float): Pair<Int, Int> {
        val dx = x - centerX
        val dy = y - centerY
        val distance = hypot(dx, dy)
        if (distance <= radius || distance == 0f) return Pair(x.toInt(), y.toInt())
        val ratio = radius / distance
        return Pair((centerX + dx * ratio).toInt(), (centerY + dy * ratio).toInt())
    }
}
