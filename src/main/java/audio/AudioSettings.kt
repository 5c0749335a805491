/*
 * Holds the five integer values of an audio capture and encode setup.
 */
package audio

data class AudioSettings(
    val audioSource: Int,
    val captureSampleRate: Int,
    val encodeSampleRate: Int,
    val channelCount: Int,
    val audioFormat: Int
)
