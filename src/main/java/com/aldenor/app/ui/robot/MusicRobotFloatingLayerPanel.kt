/*
 * Shows the robot assistant as a floating glass panel sized from the enclosing constraints, and
 * passes the caller's state holders down to RobotAssistantMainContent. The panel reads the current
 * ui state and tab on each recomposition, and writes tab changes back into tabState. It clears
 * panelOpenState when the content asks to close and before it passes on a login request.
 */
package com.aldenor.app.ui.robot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

@Composable
internal fun BoxWithConstraintsScope.MusicRobotFloatingLayerPanel(
    viewModel: MusicRobotViewModel,
    loggedIn: Boolean,
    onRequestLogin: () -> Unit,
    uiState: State<MusicRobotUiState>,
    panelOpenState: MutableState<Boolean>,
    tabState: MutableState<MusicRobotTab>
) {
    // Width is 94% of the parent and height is capped at 78% of maxHeight, so a maxHeight of
    // 800.dp allows at most 624.dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .heightIn(max = maxHeight * 0.78f)
            .clip(RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = themedGlassSurfaceColor(0.52f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, themedGlassOutlineColor(0.16f))
    ) {
        RobotAssistantMainContent(
            viewModel = viewModel,
            uiState = uiState.value,
            loggedIn = loggedIn,
            onLogin = remember(onRequestLogin) {
                {
                    // Closing the panel first means the login flow starts with the floating layer
                    // already dismissed.
                    panelOpenState.value = false
                    onRequestLogin()
                }
            },
            tab = tabState.value,
            onTabChange = remember { { newTab: MusicRobotTab -> tabState.value = newTab } },
            showHeader = false,
            embeddedMode = true,
            onPanelClose = remember { { panelOpenState.value = false } }
        )
    }
}
