package com.common.android.colorwheel

/**
 * Told the colour temperature, in kelvin, a TemperatureWheel is set to.
 */
interface OnKelvinChangeListener {
    fun onKelvinChanged(kelvin: Int)
}
