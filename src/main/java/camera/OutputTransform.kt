/*
 * Declares value types for an output's dynamic range and transform, and a surface request that
 * only records its release.
 */
package camera

import surface.CameraHandle
import java.awt.Dimension
import java.awt.Rectangle

/** The dynamic range of an output. */
class DynamicRange

/** How an output is cropped, rotated and mirrored from a camera's stream. */
data class OutputTransform(
    val resolution: Dimension,
    val cropRect: Rectangle,
    val camera: CameraHandle?,
    val rotationDegrees: Int,
    val mirroring: Boolean
)

/** A request for a surface, which records that its surface was released. */
class SurfaceRequest {
    /**
     * Volatile, so a release marked on one thread is seen by readers on others.
     */
    @Volatile
    var released = false
}
