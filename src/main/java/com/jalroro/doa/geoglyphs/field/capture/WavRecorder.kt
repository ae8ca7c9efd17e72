/*
 * Records microphone audio into a WAV file on the IO dispatcher. Samples are streamed to disk as
 * little-endian bytes behind a 44-byte blank header, which is overwritten once the final data
 * length is known. During a take, the peak of each read and the whole elapsed seconds are
 * published through state flows. stop only clears a shared flag that the read loop polls, so
 * recording ends after the read in progress returns.
 */
package com.jalroro.doa.geoglyphs.field.capture

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Writes 16 kHz mono 16-bit PCM to a standard WAV file via [AudioRecord].
 * Emits a normalized input [level] (0..1) and elapsed [seconds] for the UI, and
 * stops itself at [maxSeconds].
 */
class WavRecorder(private val maxSeconds: Int = 180) {
    private val rate = 16_000
    private val running = AtomicBoolean(false)

    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    private val _seconds = MutableStateFlow(0)
    val seconds: StateFlow<Int> = _seconds

    val isRecording get() = running.get()

    /** Records on the IO dispatcher until [stop] or the time cap. */
    @SuppressLint("MissingPermission")
    suspend fun record(out: File): File = withContext(Dispatchers.IO) {
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4,
        )
        // Holds minBuf samples, which is twice minBuf in bytes and half of the recorder's internal
        // buffer.
        val buf = ShortArray(minBuf)
        RandomAccessFile(out, "rw").use { raf ->
            raf.setLength(0)
            raf.write(ByteArray(44)) // placeholder header, rewritten on stop
            running.set(true)
            var total = 0L
            try {
                ar.startRecording()
                // The cap counts samples, so 180 seconds is 16000 * 180 = 2,880,000 samples; the
                // last read can overshoot it by up to one buffer.
                while (running.get() && total < rate.toLong() * maxSeconds) {
                    val n = ar.read(buf, 0, buf.size)
                    // A negative count is an error code (e.g. a dead recorder): the take ends there.
                    if (n < 0) break
                    if (n > 0) {
                        val bytes = ByteArray(n * 2)
                        var peak = 0
                        for (i in 0 until n) {
                            val s = buf[i].toInt()
                            // Splits each sample low byte first, so -2 (0xFFFE) is written as 0xFE
                            // then 0xFF.
                            bytes[i * 2] = (s and 0xff).toByte()
                            bytes[i * 2 + 1] = ((s shr 8) and 0xff).toByte()
                            val a = abs(s); if (a > peak) peak = a
                        }
                        raf.write(bytes)
                        total += n
                        // A peak of 16384 gives 0.5, and abs(-32768) gives exactly 1.0.
                        _level.value = peak / 32768f
                        // Whole seconds are truncated, so 24000 samples show as 1.
                        _seconds.value = (total / rate).toInt()
                    }
                }
            } finally {
                // Runs even when a read or write throws, so isRecording turns false and the
                // recorder is released either way.
                running.set(false)
                runCatching { ar.stop() }
                ar.release()
                _level.value = 0f
            }
            raf.seek(0)
            // The data length is in bytes, two per sample.
            raf.write(wavHeader(total * 2, rate))
        }
        out
    }

    fun stop() { running.set(false) }

    private fun wavHeader(dataLen: Long, rate: Int): ByteArray {
        val h = ByteArray(44)
        fun w(s: String, o: Int) { s.forEachIndexed { i, c -> h[o + i] = c.code.toByte() } }
        fun le32(v: Long, o: Int) { h[o] = (v and 0xff).toByte(); h[o+1] = ((v shr 8) and 0xff).toByte(); h[o+2] = ((v shr 16) and 0xff).toByte(); h[o+3] = ((v shr 24) and 0xff).toByte() }
        fun le16(v: Int, o: Int) { h[o] = (v and 0xff).toByte(); h[o+1] = ((v shr 8) and 0xff).toByte() }
        // The RIFF size is 36 + dataLen, and format tag 1 marks plain PCM.
        w("RIFF", 0); le32(36 + dataLen, 4); w("WAVE", 8); w("fmt ", 12); le32(16, 16); le16(1, 20)
        // Writes one channel, a byte rate of 16000 * 2 = 32000, a block align of 2 and 16 bits per
        // sample.
        le16(1, 22); le32(rate.toLong(), 24); le32(rate * 2L, 28); le16(2, 32); le16(16, 34)
        w("data", 36); le32(dataLen, 40)
        return h
    }
}
