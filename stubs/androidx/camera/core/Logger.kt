// Stand-in for CameraX's Logger, which no registry serves for the plain JVM: only what
// RequestBuilder calls.
package androidx.camera.core

/** Logging: one line per message. */
object Logger {
    fun d(tag: String, message: String) = println("$tag: $message")
}
