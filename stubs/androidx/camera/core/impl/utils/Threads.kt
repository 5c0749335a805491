// Stand-in for CameraX's Threads, which no registry serves for the plain JVM: only what
// this project calls.
package androidx.camera.core.impl.utils

/** Thread check: throws unless called on the main thread. */
object Threads {
    /**
     * Goes by the thread's name, where CameraX compares against the main looper's thread.
     */
    fun checkMainThread() = check(Thread.currentThread().name == "main") { "Not in application's main thread" }
}
