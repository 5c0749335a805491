/*
 * Declares a camera context that looks up metadata by camera id, and a session processor that only
 * holds the session, threads, maps, listener, graph and compatibility flag it is given.
 */
package graph

import capture.GraphListener
import pipe.CameraMetadata
import pipe.StreamGraph
import pipeline.CameraThreads

class CaptureSession

class CameraContext(val metadataProvider: MetadataProvider) {
    /** Implemented by the caller. */
    fun interface MetadataProvider {
        fun getMetadata(cameraId: String): CameraMetadata
    }
}

class SessionProcessor(
    val session: CaptureSession,
    val threads: CameraThreads,
    val operatingMode: Int,
    val streamToSurfaceMap: Map<*, *>,
    val outputToSurfaceMap: Map<*, *>,
    val listener: GraphListener,
    val graph: StreamGraph,
    val compatible: Boolean
)
