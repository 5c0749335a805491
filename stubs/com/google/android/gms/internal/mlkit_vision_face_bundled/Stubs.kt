// Stand-in for the outside package of the same name, which no registry serves: only the members
// that RequestBuilder calls, doing their work on the plain JVM.
package com.google.android.gms.internal.mlkit_vision_face_bundled

/** Logging: one line per message. */
object B_2 {
    fun a(tag: String, message: String) = println("$tag: $message")
}

/** Thread check: throws unless called on the main thread. */
object j0_2 {
    fun a() = check(Thread.currentThread().name == "main") { "Not in application's main thread" }
}
