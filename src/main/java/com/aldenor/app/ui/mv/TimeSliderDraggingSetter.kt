package com.aldenor.app.ui.mv

import androidx.compose.runtime.MutableState

/**
 * Function object that stores each dragging value reported by the time slider into the shared
 * state.
 */
internal class TimeSliderDraggingSetter(private val timeSliderDraggingState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(dragging: Boolean) {
        timeSliderDraggingState.value = dragging
    }
}
