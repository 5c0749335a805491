/*
 * Defers a surface and its closing behind two Guava SettableFutures: provideSurface completes one,
 * close completes the other, and callers chain on either.
 */
package surface

import camera.DynamicRange
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/** A camera, as an output transform refers to it. */
class CameraHandle

/** A surface that its owner provides later; [terminationFuture] completes once it is closed. */
class DeferrableSurface {
    private val surface = SettableFuture.create<Any>()
    private val termination = SettableFuture.create<Unit>()
    val terminationFuture: ListenableFuture<Unit> = termination

    fun surfaceFuture(): ListenableFuture<Any> = surface

    /**
     * Only the first value sticks; later calls return false.
     */
    fun provideSurface(value: Any) = surface.set(value)

    fun close() {
        // A repeated close does nothing, because set on a completed future returns false.
        termination.set(Unit)
    }
}

data class OutputConfig(
    val surface: DeferrableSurface,
    val sharedSurfaces: List<*>,
    val mirrorMode: Int,
    val surfaceGroupId: Int,
    val dynamicRange: DynamicRange
)
