package co.valmera.app.utils.audio.capture

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the microphone (mono 16-bit PCM at 16 kHz) on a thread of its own while resumed and hands
 * each buffer to the listener; pause stops and releases the recorder.
 */
class AudioCaptureController(private val listener: AmplitudeListener) {

    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var session: AtomicBoolean? = null

    @SuppressLint("MissingPermission")
    @Synchronized
    fun resume() {
        if (running) return
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(2048)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        } catch (e: Exception) {
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        running = true
        val live = AtomicBoolean(true)
        session = live
        thread = Thread {
            val buffer = ByteArray(size)
            try {
                record.startRecording()
                while (live.get()) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read > 0) listener.onBuffer(buffer.copyOf(read)) else Thread.sleep(20)
                }
            } catch (e: Exception) {
                // The recorder went away (permission withdrawn, device busy): capture ends.
            } finally {
                record.release()
            }
        }.apply { isDaemon = true; start() }
    }

    @Synchronized
    fun pause() {
        running = false
        session?.set(false)
        session = null
        thread = null
    }

    private companion object {
        const val RATE = 16000
    }
}
