/*
 * Forwards to Guava's Futures helpers for wrapping futures, transforming results on an executor
 * and attaching callbacks.
 */
package futures

import com.google.common.base.Function
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

object FutureUtils {
    /** A future that completes with [future], whose cancel does not reach [future]. */
    fun <V> nonCancellable(future: ListenableFuture<V>): ListenableFuture<V> = Futures.nonCancellationPropagating(future)

    /**
     * Runs function on executor once future succeeds; a failure or cancellation of future passes
     * to the returned future.
     */
    fun <I, O> transform(future: ListenableFuture<I>, function: Function<in I, out O>, executor: Executor): ListenableFuture<O> =
        Futures.transform(future, function, executor)

    /**
     * Runs callback on executor, including when future has already completed.
     */
    fun <V> addCallback(future: ListenableFuture<V>, callback: FutureCallback<in V>, executor: Executor) =
        Futures.addCallback(future, callback, executor)
}
