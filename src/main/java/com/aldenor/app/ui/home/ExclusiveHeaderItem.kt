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

internal class ExclusiveHeaderItem(
    private val exTitle: String,
    private val exclusiveExpanded: MutableState<Boolean>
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
                    -24508609,
                    changed,
                    -1,
                    "com.aldenor.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:252)"
                )
            }
            Spacer(Modifier.height(5.dp), composer, 6)
            val title = exTitle
            // Reading the state during composition makes this item recompose whenever the section
            // is toggled.
            val expanded = exclusiveExpanded.value
            composer.startReplaceGroup(-685164626)
            // The toggle callback is remembered once and flips the section's expanded state.
            var onToggle = composer.rememberedValue()
            if (onToggle === Composer.Companion.Empty) {
                // No keys guard this remembered lambda. It keeps flipping the state object seen at
                // first composition, even if a different one is passed later.
                onToggle = {
                    exclusiveExpanded.value = !exclusiveExpanded.value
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
