package com.aldenor.app

import androidx.compose.runtime.Composable

/** Título vacío de la barra superior. */
internal val emptyTopBarTitle: @Composable () -> Unit = { }
