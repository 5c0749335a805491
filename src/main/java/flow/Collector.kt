package flow

import deque.ElementDeque

/** Implemented by the caller. */
interface Collector {
    /** Takes from [buffer] what it can. */
    suspend fun emit(buffer: ElementDeque)
}
