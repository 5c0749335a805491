/*
 * Models a processing node's output: its stream spec, its surface, a flag set once a consumer
 * links, and a check that fails once the surface's termination future has completed.
 */
package processing

import checks.Preconditions
import surface.DeferrableSurface
import java.awt.Dimension

/** An output of a processing node, whose [settableSurface] a consumer links to once. */
class OutputEdge(val streamSpec: StreamSpec, val hasCameraTransform: Boolean, val settableSurface: DeferrableSurface) {
    var consumerLinked = false

    /** Throws once the edge's surface is closed. */
    fun checkNotClosed() = Preconditions.checkState("Edge is already closed.", !settableSurface.terminationFuture.isDone)

    class StreamSpec(val resolution: Dimension)
}
