package co.valmera.app.utils.audio.capture

/** Receives each buffer of 16-bit PCM the microphone delivers. */
fun interface AmplitudeListener {
    fun onBuffer(buffer: ByteArray)
}
