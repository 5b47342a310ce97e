// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.sdk.models

/** Who joins (the name others see) with which room token, and the peer's metadata. Kotlin, so callers may name the arguments. */
class HMSConfig @JvmOverloads constructor(
    val userName: String,
    val authToken: String,
    val metadata: String = ""
)
