package co.valmera.app.utils.audio.amplitude

/** Keeps the loudness (peak absolute sample) of the last 16-bit little-endian PCM buffer processed. */
class AmplitudeRecorder {

    /** Null until a buffer has been processed. */
    @Volatile
    var amplitude: Int? = null
        private set

    fun processBuffer(buffer: ByteArray) {
        var peak = 0
        var i = 0
        while (i + 1 < buffer.size) {
            val sample = (buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)
            peak = maxOf(peak, kotlin.math.abs(sample.toShort().toInt()))
            i += 2
        }
        amplitude = peak
    }
}
