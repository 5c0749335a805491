/*
 * Groups a session's up to three output surfaces, and supplies a runnable that logs an output's
 * end and marks its surface request released.
 */
package app.camerax

import camera.SurfaceRequest
import androidx.camera.core.Logger
import surface.DeferrableSurface

class OutputSurfaces(val primary: DeferrableSurface?, val secondary: DeferrableSurface?, val extra: DeferrableSurface?) {
    /**
     * Skips null outputs, so a session without an extra surface lists two; the list is rebuilt on
     * every read.
     */
    val surfaces get() = listOfNotNull(primary, secondary, extra)
}

/** Run once [output] (0 primary, 1 secondary, 2 extra) has terminated: logs it and marks [request] released. */
class SurfaceCallback(private val request: SurfaceRequest?, private val output: Int) : Runnable {
    override fun run() {
        Logger.d("SurfaceCallback", "Output $output terminated")
        request?.released = true
    }
}

class SurfaceNode
