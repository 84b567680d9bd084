/*
 * A start and end pair, both Doubles defaulting to zero.
 */
package com.aldenor.app.models

data class WatermarkTimeRange(val start: Double = 0.0, val end: Double = 0.0)
