package app.camerax

import camera.SurfaceRequest
import com.google.android.gms.internal.mlkit_vision_face_bundled.B_2
import surface.DeferrableSurface

class OutputSurfaces(val primary: DeferrableSurface?, val secondary: DeferrableSurface?, val extra: DeferrableSurface?) {
    val surfaces get() = listOfNotNull(primary, secondary, extra)
}

/** Run once [output] (0 primary, 1 secondary, 2 extra) has terminated: logs it and marks [request] released. */
class SurfaceCallback(private val request: SurfaceRequest?, private val output: Int) : Runnable {
    override fun run() {
        B_2.a("SurfaceCallback", "Output $output terminated")
        request?.released = true
    }
}

class SurfaceNode
