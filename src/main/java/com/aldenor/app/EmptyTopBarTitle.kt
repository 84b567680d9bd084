package com.aldenor.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Título vacío de la barra superior. */
internal object EmptyTopBarTitle : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When the change flags report no change and the composer is skipping, the group is
        // skipped; otherwise it composes nothing, so the title stays empty.
        if ((changed and 0xB) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2131694308,
                    changed,
                    -1,
                    "com.aldenor.app.ComposableSingletons\$MainActivityKt.lambda-1.<anonymous> (MainActivity.kt:515)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
