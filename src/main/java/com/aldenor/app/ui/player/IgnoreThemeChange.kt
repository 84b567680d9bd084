/*
 * A singleton Theme callback that discards its argument without effect.
 */
package com.aldenor.app.ui.player

import com.aldenor.app.models.Theme

internal object IgnoreThemeChange : (Theme) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") theme: Theme) {}
}
