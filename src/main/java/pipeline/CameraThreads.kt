/*
 * Declares an empty camera-threads type with no members or state.
 */
package pipeline

class CameraThreads
