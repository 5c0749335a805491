/*
 * Bundles a session's output surfaces with its main surface request and an optional extra one.
 */
package session

import app.camerax.OutputSurfaces
import camera.SurfaceRequest

class SessionState(val outputs: OutputSurfaces, val mainRequest: SurfaceRequest, val extraRequest: SurfaceRequest?)
