/*
 * Loads notification artwork for a media3 PlayerNotificationManager callback, fetching the URL
 * with Coil on the IO dispatcher and delivering it on the main dispatcher. A null or blank URL, a
 * thrown load error, or a result that is not a BitmapDrawable all fall back to a blank 1x1 bitmap,
 * so the callback gets a bitmap rather than null.
 */
package com.aldenor.app.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.media3.ui.PlayerNotificationManager
import coil.ImageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MediaArtworkLoader {
    private fun emptyArtwork(): Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    fun loadForNotification(
        context: Context,
        imageUrl: String?,
        callback: PlayerNotificationManager.BitmapCallback,
        scope: CoroutineScope,
    ) {
        val url = imageUrl?.trim() ?: ""
        if (url.isEmpty()) {
            callback.onBitmap(emptyArtwork())
            return
        }
        scope.launch(Dispatchers.IO) {
            val bmp = try {
                val loader = ImageLoader(context)
                // Requests a software bitmap bounded to 512x512 so the notification can copy its
                // pixels.
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .allowHardware(false)
                    .size(512, 512)
                    .build()
                val result = loader.execute(request)
                (result.drawable as? BitmapDrawable)?.bitmap
            } catch (e: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                callback.onBitmap(bmp ?: emptyArtwork())
            }
        }
    }
}
