/*
 * Forwards every non-empty PCM buffer from the tee processor to the analyzer, together with the
 * channel count and encoding recorded by the latest flush.
 */
package com.aldenor.app.player

import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 将解码后送往扬声器的 PCM 镜像给频谱分析器。 */
class SpectrumPcmBufferSink(
    private val analyzer: PlayerSpectrumAnalyzer,
) : TeeAudioProcessor.AudioBufferSink {
    /**
     * Written in flush and read in handleBuffer, and volatile so each buffer sees the latest
     * format.
     */
    @Volatile private var channelCount = 2

    @Volatile private var encoding = C.ENCODING_PCM_16BIT

    override fun flush(
        sampleRateHz: Int,
        channelCount: Int,
        encoding: Int,
    ) {
        this.channelCount = channelCount.coerceAtLeast(1)
        this.encoding = encoding
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (!buffer.hasRemaining()) return
        // The read-only view has its own position, so the analyzer consuming it leaves the
        // original buffer unchanged for the audio output.
        val ro = buffer.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)
        analyzer.onDecoderPcm(ro, channelCount, encoding)
    }
}
