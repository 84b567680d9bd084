package com.aldenor.app

import com.aldenor.app.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Carga el tema remoto y la configuración de marca de agua. */
internal suspend fun CoroutineScope.loadThemeAndWatermark(appViewModel: AppViewModel) {
    // The remote theme load runs first, then the watermark configuration load.
    appViewModel.loadRemoteTheme()
    appViewModel.loadWatermarkConfig()
}
