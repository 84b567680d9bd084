package com.aldenor.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AiHeaderItem(
    private val aiTitle: String,
    private val aiExpanded: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The spacer and header are skipped together when the composer allows skipping and the
        // changed flags match. Otherwise both are emitted.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1269910238,
                    changed,
                    -1,
                    "com.aldenor.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:272)"
                )
            }
            Spacer(Modifier.height(5.dp), composer, 6)
            val title = aiTitle
            // Reading the value here subscribes this item, so toggling the section recomposes it.
            val expanded = aiExpanded.value
            composer.startReplaceGroup(-685140320)
            // The toggle callback is remembered once and flips the section's expanded state.
            var onToggle = composer.rememberedValue()
            if (onToggle === Composer.Companion.Empty) {
                // This lambda is remembered without keys. It always flips the state object
                // captured the first time, even if a new one arrives.
                onToggle = {
                    aiExpanded.value = !aiExpanded.value
                }

                composer.updateRememberedValue(onToggle)
            }
            composer.endReplaceGroup()
            CollapsibleSectionHeader(title, expanded, onToggle as Function0<Unit>, null, composer, 384, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
