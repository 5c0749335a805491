/*
 * Receives the outcome of a future that links an output edge: success goes to the Consumer kept in
 * the builder's url slot, and failure is only logged, never rethrown.
 */
package callbacks

import app.camerax.RequestBuilder
import androidx.camera.core.Logger
import com.google.common.util.concurrent.FutureCallback
import processing.LinkedOutput
import processing.OutputEdge
import java.util.function.Consumer

/** Hands a linked output to the processor in the [owner]'s url slot. */
class LinkCallback(variant: Int, private val owner: RequestBuilder, private val edge: OutputEdge) :
    FutureCallback<LinkedOutput> {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: LinkedOutput) = (owner.url as Consumer<LinkedOutput>).accept(result)

    override fun onFailure(t: Throwable) = Logger.d("LinkCallback", "Failed to link $edge: $t")
}
