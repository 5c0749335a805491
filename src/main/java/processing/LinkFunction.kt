/*
 * Maps a surface to a LinkedOutput that bundles it with the format and the two transforms fixed at
 * construction.
 */
package processing

import camera.OutputTransform
import com.google.common.base.Function
import surface.DeferrableSurface

/** Turns the surface of [settableSurface], once provided, into the output linked to [edge]. */
class LinkFunction(
    edge: OutputEdge,
    settableSurface: DeferrableSurface,
    private val format: Int,
    private val primaryTransform: OutputTransform,
    private val secondaryTransform: OutputTransform
) : Function<Any, LinkedOutput> {
    override fun apply(surface: Any) = LinkedOutput(surface, format, primaryTransform, secondaryTransform)
}

/**
 * Data class equality over all four fields lets linked outputs be compared by value.
 */
data class LinkedOutput(
    val surface: Any,
    val format: Int,
    val primaryTransform: OutputTransform,
    val secondaryTransform: OutputTransform
)
