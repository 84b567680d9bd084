package com.aldenor.app.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The content follows a horizontal drag. Let go past the threshold (either way) and
 * [onDismissSwipe] is called; a shorter drag springs back.
 */
@Composable
fun MiniPlayerSwipeLayer(
    onDismissSwipe: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val thresholdPx = with(LocalDensity.current) { 96.dp.toPx() }
    Box(
        modifier =
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        scope.launch { offsetX.snapTo(offsetX.value + delta) }
                    },
                    onDragStopped = {
                        if (abs(offsetX.value) > thresholdPx) {
                            onDismissSwipe()
                            // Back in place for when the bar is shown again.
                            offsetX.snapTo(0f)
                        } else {
                            offsetX.animateTo(0f, animationSpec = spring())
                        }
                    },
                ),
    ) {
        content()
    }
}
