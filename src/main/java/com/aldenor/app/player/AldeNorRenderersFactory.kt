/*
 * Routes ExoPlayer's audio output through a supplied TeeAudioProcessor, so the tee sees every
 * decoded audio buffer before it reaches the audio track. Only the audio sink is built
 * differently; all other renderers come from DefaultRenderersFactory unchanged.
 */
package com.aldenor.app.player

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor

/**
 * 在 [buildAudioSink] 中把传入的 [TeeAudioProcessor] 设为 [DefaultAudioSink] 的音频处理器，
 * 使其能收到播放中的音频数据。
 */
class AldeNorRenderersFactory(
    context: Context,
    private val spectrumTeeProcessor: TeeAudioProcessor,
) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // The tee is the only processor in the chain. It passes audio through unchanged while
        // copying it out, so playback sounds the same as with an empty chain.
        return DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf<AudioProcessor>(spectrumTeeProcessor))
            .build()
    }
}
