/*
 * Holds camera ids, operating modes and hardware levels, and derives compatibility from the level.
 */
package pipe

class CameraConfig(val cameraId: String, val operatingMode: Int)

class CameraMetadata(val hardwareLevel: Int) {
    companion object {
        /** False for the legacy hardware level (2), true for any other. */
        fun isCompatible(metadata: CameraMetadata) = metadata.hardwareLevel != 2
    }
}

class StreamGraph
