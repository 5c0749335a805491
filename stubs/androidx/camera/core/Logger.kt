// Stand-in for CameraX's Logger, which no registry serves for the plain JVM: only what
// this project calls.
package androidx.camera.core

/** Logging: one line per message. */
object Logger {
    /**
     * Prints to standard output, where CameraX writes to Android's log.
     */
    fun d(tag: String, message: String) = println("$tag: $message")
}
