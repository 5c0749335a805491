/*
 * Wraps a kotlinx coroutines channel so that non-suspending sends and receives return either a
 * value or a ChannelFailure in place of a ChannelResult. ChannelResults.check turns a failure that
 * has a cause back into a thrown exception.
 */
package channels

import kotlinx.coroutines.channels.Channel

/** A channel of [capacity] elements whose non-suspending calls return a [ChannelFailure] where they can't. */
class BufferedChannel(capacity: Int) {
    private val channel = Channel<Any>(capacity)

    /**
     * Success gives Unit; a full buffer gives a failure with null cause, and a closed channel
     * gives the close cause.
     */
    fun trySend(element: Any): Any =
        channel.trySend(element).let { if (it.isSuccess) Unit else ChannelFailure(it.exceptionOrNull()) }

    /**
     * The element type is Any, so getOrNull is null only on failure, for example an empty channel.
     */
    fun tryReceive(): Any = channel.tryReceive().let { it.getOrNull() ?: ChannelFailure(it.exceptionOrNull()) }

    suspend fun receive(): Any = channel.receive()

    /** Closes with [cause], dropping what is buffered when [cancel]; false where it was closed already. */
    fun close(cause: Throwable?, cancel: Boolean): Boolean = channel.close(cause).also { if (cancel) channel.cancel() }
}

/** A send or receive that could not be done; [cause] is what the channel was closed with, if any. */
class ChannelFailure(val cause: Throwable?)

object ChannelResults {
    fun check(result: Any) {
        // A failure without a cause, such as a full buffer, passes without throwing.
        if (result is ChannelFailure) result.cause?.let { throw it }
    }
}
