/*
 * Zero-argument wrapper that hands its captured scope, context and state holders to
 * scanMediaStore, so a scan can serve as a plain click callback.
 */
package com.aldenor.app.ui.local

import android.content.Context
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song
import kotlinx.coroutines.CoroutineScope

internal class ScanAction(
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val ctx: Context,
    private val mediaStoreTracks: MutableState<List<Song>>,
    private val scannedOnce: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The scanning, mediaStoreTracks and scannedOnce states belong to the caller, so their
        // updates are seen there.
        scanMediaStore(scope, scanning, ctx, mediaStoreTracks, scannedOnce)
    }
}
