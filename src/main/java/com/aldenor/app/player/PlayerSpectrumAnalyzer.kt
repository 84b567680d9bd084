/*
 * Turns the audio of the current playback into BAR_COUNT bar heights in 0..1 and publishes them
 * through levels. attach() tries to bind a Visualizer to the session. While it stays enabled, each
 * waveform capture goes into a pending slot, and the next Choreographer frame peaks it into bars.
 * Otherwise decoder PCM from onDecoderPcm fills the slot instead, and each frame hands it to a
 * single background worker, which posts its bands back to the main Handler to be blended with the
 * previous levels. Every stage keeps only its newest input, so a slow stage drops older buffers
 * instead of queueing them.
 */
package com.aldenor.app.player

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.media3.common.C
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 生成 [BAR_COUNT] 个 0..1 的柱高。
 *
 * - **优先**：[Visualizer] 可用时用其时间波形。
 * - **回退**：Visualizer 不可用时改走 ExoPlayer Tee PCM。
 */
class PlayerSpectrumAnalyzer {

    companion object {
        const val BAR_COUNT = 64
        /**
         * Only the newest 4096 frames of a PCM buffer are analysed, and older frames at its start
         * are skipped.
         */
        private const val MAX_PCM_FRAMES_FOR_SPECTRUM = 4096
        private const val MAX_SAMPLES_PER_BAND_SLICE = 64
    }

    /**
     * Every update assigns a freshly built array rather than mutating the current one, so
     * collectors always see a new reference.
     */
    private val _levels = MutableStateFlow(FloatArray(BAR_COUNT))
    val levels: StateFlow<FloatArray> = _levels.asStateFlow()

    private var visualizer: Visualizer? = null

    /**
     * Set true only once a Visualizer reports enabled. It selects which pending slot a frame reads
     * and makes onDecoderPcm return early, and it is volatile because the decoder thread reads it.
     */
    @Volatile
    private var preferVisualizerOutput: Boolean = false

    /**
     * Choreographer.getInstance() belongs to the constructing thread and needs a Looper there;
     * frame callbacks run on that thread.
     */
    private val choreographer: Choreographer = Choreographer.getInstance()

    /** 将后台线程算出的 PCM 频谱投递到主线程发布 */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Guards pendingVisualizerWave, the pendingPcm fields and choreographerScheduled, which are
     * written from capture and decoder threads.
     */
    private val frameLock = Any()

    /**
     * Cleared by release() and set again by attach(). While false, the worker discards jobs and no
     * PCM result is published.
     */
    @Volatile private var acceptSpectrumUpdates: Boolean = true

    private var pendingVisualizerWave: ByteArray? = null

    private var pendingPcm: ByteArray? = null
    private var pendingPcmEnc = C.ENCODING_PCM_16BIT
    private var pendingPcmCh = 2

    /**
     * Keeps at most one frame callback outstanding, however many inputs arrive before the next
     * frame.
     */
    private var choreographerScheduled = false

    private val pcmComputeExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "AldeNorSpectrum").apply { isDaemon = true }
        }
    private val pcmComputeLock = Any()
    /**
     * Single-slot handoff to the worker: a newer buffer overwrites one the worker has not yet
     * taken.
     */
    private var pcmQueued: ByteArray? = null
    private var pcmQueuedEnc = C.ENCODING_PCM_16BIT
    private var pcmQueuedCh = 2
    /**
     * True from the submission of a drain task until that task finds the slot empty, so only one
     * drain task exists at a time.
     */
    @Volatile private var pcmWorkerRunning = false

    private val publishLock = Any()
    private var pendingPublishedNext: FloatArray? = null
    private val publishSpectrumRunnable: Runnable =
        Runnable {
            if (!acceptSpectrumUpdates) return@Runnable
            val next: FloatArray
            synchronized(publishLock) {
                // A null slot means an earlier run of this runnable already consumed the result.
                next = pendingPublishedNext ?: return@Runnable
                pendingPublishedNext = null
            }
            // PCM bands are blended with the previous levels here, while Visualizer bars are
            // published unsmoothed.
            _levels.value = smoothLevels(_levels.value, next)
        }

    private val frameCallback =
        object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                synchronized(frameLock) {
                    // Clearing the flag before processing lets input that arrives meanwhile
                    // schedule a frame of its own.
                    choreographerScheduled = false
                }
                processPendingSpectrumFrame()
                val again =
                    synchronized(frameLock) {
                        // Re-posts when input for the current mode is still waiting after
                        // processing.
                        val more = hasPendingSpectrumInputLocked()
                        if (more) choreographerScheduled = true
                        more
                    }
                if (again) choreographer.postFrameCallback(this)
            }
        }

    /** 绑定到指定音频会话的 Visualizer；会话为 0 时只清零柱高。 */
    fun attach(audioSessionId: Int) {
        acceptSpectrumUpdates = true
        detachVisualizerOnly()
        // Bars drop to zero at once, so stale heights from the previous session are not shown.
        publishZeros()
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return

        try {
            val v = Visualizer(audioSessionId)
            val range = Visualizer.getCaptureSizeRange()
            // Starts from 1024 capped at the device maximum, then moves by powers of two into
            // range. For example, a range of [128, 512] gives 512, and [2048, 4096] starts at 1024
            // and doubles to 2048.
            var captureSize = min(1024, range[1])
            while (captureSize < range[0]) captureSize *= 2
            while (captureSize > range[1]) captureSize /= 2
            // No power of two from the start value fits the range, so the Visualizer is dropped
            // and the PCM fallback stays in use.
            if (captureSize < range[0]) {
                v.release()
                return
            }
            v.setCaptureSize(captureSize)
            // The arguments request waveform captures at half the maximum rate and no FFT data.
            v.setDataCaptureListener(
                object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(vis: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                        if (!preferVisualizerOutput || waveform == null) return
                        // The copy is stored, so the pending frame is independent of the array
                        // handed to the callback.
                        val copy = waveform.copyOf()
                        synchronized(frameLock) {
                            pendingVisualizerWave = copy
                        }
                        scheduleSpectrumFrame()
                    }

                    override fun onFftDataCapture(vis: Visualizer?, fft: ByteArray?, samplingRate: Int) {}
                },
                Visualizer.getMaxCaptureRate() / 2,
                true,
                false,
            )
            v.setEnabled(true)
            // Only an instance that reports enabled is kept. Otherwise preferVisualizerOutput
            // stays false and decoder PCM drives the bars.
            if (v.enabled) {
                visualizer = v
                preferVisualizerOutput = true
            } else {
                v.release()
            }
        } catch (_: Throwable) {
            // Any exception from constructing or configuring the Visualizer leaves the PCM
            // fallback active.
            preferVisualizerOutput = false
        }
    }

    /** 在解码链路 [SpectrumPcmBufferSink.handleBuffer] 中调用；在 Visualizer 有效时忽略。 */
    fun onDecoderPcm(buffer: ByteBuffer, channelCount: Int, encoding: Int) {
        if (preferVisualizerOutput) return
        if (!buffer.hasRemaining()) return
        // Copies the remaining bytes and advances the given buffer's position. The sink passes its
        // own read-only view for this reason.
        val dup =
            ByteArray(buffer.remaining()).apply {
                buffer.get(this)
            }
        synchronized(frameLock) {
            pendingPcm = dup
            pendingPcmEnc = encoding
            // Only the newest buffer is kept: a buffer not yet taken by a frame is replaced.
            pendingPcmCh = channelCount.coerceAtLeast(1)
        }
        scheduleSpectrumFrame()
    }

    fun release() {
        // Set first, so a worker already running and any posted runnable drop their results before
        // the queues are cleared.
        acceptSpectrumUpdates = false
        mainHandler.removeCallbacks(publishSpectrumRunnable)
        synchronized(publishLock) {
            pendingPublishedNext = null
        }
        synchronized(pcmComputeLock) {
            pcmQueued = null
        }
        detachVisualizerOnly()
        preferVisualizerOutput = false
        publishZeros()
    }

    private fun detachVisualizerOnly() {
        // Pending input from the old session is cleared so it cannot be published after
        // re-attaching.
        clearPendingSpectrumInput()
        try {
            visualizer?.setEnabled(false)
            visualizer?.release()
        } catch (_: Throwable) {
        }
        visualizer = null
        preferVisualizerOutput = false
    }

    private fun clearPendingSpectrumInput() {
        choreographer.removeFrameCallback(frameCallback)
        synchronized(frameLock) {
            pendingVisualizerWave = null
            pendingPcm = null
            choreographerScheduled = false
        }
    }

    private fun scheduleSpectrumFrame() {
        synchronized(frameLock) {
            if (choreographerScheduled) return
            choreographerScheduled = true
        }
        choreographer.postFrameCallback(frameCallback)
    }

    private fun processPendingSpectrumFrame() {
        // The mode is read once, and only that mode's slot is taken. The other slot is left in
        // place.
        val useVisualizer = preferVisualizerOutput
        var wave: ByteArray?
        var pcm: ByteArray?
        var enc: Int
        var ch: Int
        synchronized(frameLock) {
            wave = null
            pcm = null
            enc = C.ENCODING_PCM_16BIT
            ch = 2
            if (useVisualizer) {
                wave = pendingVisualizerWave
                pendingVisualizerWave = null
            } else {
                pcm = pendingPcm
                pendingPcm = null
                enc = pendingPcmEnc
                ch = pendingPcmCh
            }
        }
        when {
            // Waveform peaking is cheap enough to run on the frame thread, while PCM band work
            // goes to the executor.
            useVisualizer && wave != null -> {
                _levels.value = downsampleWaveform(wave!!)
            }
            !useVisualizer && pcm != null -> {
                enqueuePcmSpectrumWork(pcm!!, enc, ch.coerceAtLeast(1))
            }
        }
    }

    private fun enqueuePcmSpectrumWork(
        pcm: ByteArray,
        encoding: Int,
        channelCount: Int,
    ) {
        // Overwrites any job not yet taken. If a worker is already draining, it picks up this
        // newest job, so no new task is submitted.
        synchronized(pcmComputeLock) {
            pcmQueued = pcm
            pcmQueuedEnc = encoding
            pcmQueuedCh = channelCount
            if (pcmWorkerRunning) return
            pcmWorkerRunning = true
        }
        pcmComputeExecutor.execute { drainPcmSpectrumQueue() }
    }

    private fun drainPcmSpectrumQueue() {
        while (true) {
            val job: ByteArray
            val enc: Int
            val ch: Int
            synchronized(pcmComputeLock) {
                // The running flag is cleared under the same lock as the empty check. An enqueue
                // therefore either sees the worker still running or starts a new task.
                job = pcmQueued ?: run {
                    pcmWorkerRunning = false
                    return
                }
                pcmQueued = null
                enc = pcmQueuedEnc
                ch = pcmQueuedCh
            }
            // After release() the loop still empties the slot, but it computes nothing.
            if (!acceptSpectrumUpdates) continue
            val next = bandsFromPcm(job, enc, ch)
            postSpectrumToMain(next)
        }
    }

    private fun postSpectrumToMain(next: FloatArray) {
        if (!acceptSpectrumUpdates) return
        synchronized(publishLock) {
            pendingPublishedNext = next
        }
        // Removing before posting leaves at most one queued runnable, which publishes whatever
        // result is newest when it runs.
        mainHandler.removeCallbacks(publishSpectrumRunnable)
        mainHandler.post(publishSpectrumRunnable)
    }

    private fun publishZeros() {
        _levels.value = FloatArray(BAR_COUNT)
    }

    /**
     * With weights 0.35 and 0.65, prev 0.4 and next 1.0 give 0.14 + 0.65 = 0.79. Because the
     * weights sum to 1, inputs in 0..1 stay in 0..1. next must hold BAR_COUNT values, while a
     * shorter prev counts as zeros.
     */
    private fun smoothLevels(
        prev: FloatArray,
        next: FloatArray,
        attack: Float = 0.65f,
        decay: Float = 0.35f,
    ): FloatArray {
        val out = FloatArray(BAR_COUNT)
        for (i in 0 until BAR_COUNT) {
            val p = if (i < prev.size) prev[i] else 0f
            val n = next[i]
            out[i] = decay * p + attack * n
        }
        return out
    }

    /**
     * Must be called while holding frameLock.
     */
    private fun hasPendingSpectrumInputLocked(): Boolean =
        if (preferVisualizerOutput) {
            pendingVisualizerWave != null
        } else {
            pendingPcm != null
        }

    /** 将 Visualizer 的 8 位无符号波形分段取峰值，压缩为 [BAR_COUNT] 个柱高 */
    private fun downsampleWaveform(waveform: ByteArray): FloatArray {
        val out = FloatArray(BAR_COUNT)
        val n = waveform.size
        if (n <= 0) return out
        // A 1024-byte capture gives a step of 16, so bar i covers bytes 16i..16i+15. Byte 0x00
        // maps to -128 and a full bar, and 0x80 maps to zero. With fewer than 64 bytes the step is
        // 1, and bars past the data stay 0.
        val step = max(1, n / BAR_COUNT)
        for (i in 0 until BAR_COUNT) {
            val start = i * step
            val end = min(start + step, n)
            var maxAbs = 0
            for (k in start until end) {
                val v = (waveform[k].toInt() and 0xff) - 128
                maxAbs = max(maxAbs, abs(v))
            }
            out[i] = (maxAbs / 128f).coerceIn(0f, 1f)
        }
        return out
    }

    private fun bandsFromPcm(pcm: ByteArray, encoding: Int, channelCount: Int): FloatArray {
        val buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        // Any encoding other than float is read as 16-bit little-endian.
        return when (encoding) {
            C.ENCODING_PCM_FLOAT -> floatPcmToBands(buf, channelCount)
            else -> int16PcmToBands(buf, channelCount)
        }
    }

    private fun int16PcmToBands(buf: ByteBuffer, ch: Int): FloatArray {
        val out = FloatArray(BAR_COUNT)
        val bytesPerFrame = 2 * ch
        if (buf.remaining() < bytesPerFrame) {
            return out
        }
        var frames = buf.remaining() / bytesPerFrame
        // Stereo with 20000 bytes is 5000 frames, so 904 frames (3616 bytes) are skipped and 4096
        // remain. That gives 64 frames per bar.
        if (frames > MAX_PCM_FRAMES_FOR_SPECTRUM) {
            val skip = frames - MAX_PCM_FRAMES_FOR_SPECTRUM
            buf.position(buf.position() + skip * bytesPerFrame)
            frames = MAX_PCM_FRAMES_FOR_SPECTRUM
        }
        // Integer division leaves trailing frames unused. With 100 frames each bar gets one frame
        // and frames 64..99 are ignored, and with fewer than 64 frames the later bars are 0.
        val framesPerBar = max(1, frames / BAR_COUNT)
        for (bar in 0 until BAR_COUNT) {
            val start = bar * framesPerBar
            val end = min(frames, (bar + 1) * framesPerBar)
            val span = end - start
            // Because frames is capped at 4096, span never exceeds 64 here and the stride is
            // always 1. It only matters if the constants change.
            val stride =
                if (span <= MAX_SAMPLES_PER_BAND_SLICE) {
                    1
                } else {
                    max(1, span / MAX_SAMPLES_PER_BAND_SLICE)
                }
            var maxVal = 0
            for (f in start until end step stride) {
                // 绝对读取，需从当前位置（跳过的旧帧之后）起算
                val off = buf.position() + f * bytesPerFrame
                var sum = 0
                for (c in 0 until ch) {
                    val s = buf.getShort(off + c * 2).toInt()
                    sum += abs(s)
                }
                // Each frame scores the average absolute sample over its channels, and the bar
                // takes the largest score. abs(-32768) / 32768 gives exactly 1.
                val avg = sum / ch
                maxVal = max(maxVal, avg)
            }
            out[bar] = (maxVal / 32768f).coerceIn(0f, 1f)
        }
        return out
    }

    /**
     * Same slicing as int16PcmToBands with 4-byte samples. Values are taken as nominal ±1, and the
     * clamp caps anything louder at a full bar.
     */
    private fun floatPcmToBands(buf: ByteBuffer, ch: Int): FloatArray {
        val out = FloatArray(BAR_COUNT)
        val bytesPerFrame = 4 * ch
        if (buf.remaining() < bytesPerFrame) {
            return out
        }
        var frames = buf.remaining() / bytesPerFrame
        if (frames > MAX_PCM_FRAMES_FOR_SPECTRUM) {
            val skip = frames - MAX_PCM_FRAMES_FOR_SPECTRUM
            buf.position(buf.position() + skip * bytesPerFrame)
            frames = MAX_PCM_FRAMES_FOR_SPECTRUM
        }
        val framesPerBar = max(1, frames / BAR_COUNT)
        for (bar in 0 until BAR_COUNT) {
            val start = bar * framesPerBar
            val end = min(frames, (bar + 1) * framesPerBar)
            val span = end - start
            val stride =
                if (span <= MAX_SAMPLES_PER_BAND_SLICE) {
                    1
                } else {
                    max(1, span / MAX_SAMPLES_PER_BAND_SLICE)
                }
            var maxVal = 0f
            for (f in start until end step stride) {
                // 绝对读取，需从当前位置（跳过的旧帧之后）起算
                val off = buf.position() + f * bytesPerFrame
                var sum = 0f
                for (c in 0 until ch) {
                    sum += abs(buf.getFloat(off + c * 4))
                }
                val avg = sum / ch
                maxVal = max(maxVal, avg)
            }
            out[bar] = maxVal.coerceIn(0f, 1f)
        }
        return out
    }
}
