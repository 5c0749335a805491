// Stand-in for the outside package of the same name, which no registry serves: only the members
// that RequestBuilder calls, doing their work on the plain JVM.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

/** HTTP method rules: [a] whether a method may carry a request body, [b] whether it must. */
object a5_2 {
    fun a(method: String): Boolean = method != "GET" && method != "HEAD"

    fun b(method: String): Boolean = method in setOf("POST", "PUT", "PATCH", "PROPPATCH", "REPORT")
}

/** Logging: one line per message. */
object B_2 {
    fun a(tag: String, message: String) = println("$tag: $message")
}

/** Thread check: throws unless called on the main thread. */
object j0_2 {
    fun a() = check(Thread.currentThread().name == "main") { "Not in application's main thread" }
}

/** The executor that callbacks run on: the calling thread. */
object p0_2 {
    fun d(): Executor = MoreExecutors.directExecutor()
}
