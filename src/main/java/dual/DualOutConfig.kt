/*
 * Pairs crop, rotation, mirroring and format settings for the two cameras of a dual output.
 */
package dual

import java.awt.Rectangle

/** How each camera of a dual output is cropped, rotated, mirrored and formatted. */
class DualOutConfig(val primaryConfig: Config, val secondaryConfig: Config) {
    class Config(val cropRect: Rectangle, val rotationDegrees: Int, val mirroring: Boolean, val format: Int)
}
