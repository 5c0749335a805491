/*
 * Adapts Guava's checkState to take the message first and the condition second.
 */
package checks

object Preconditions {
    /** Throws IllegalStateException with [message] when [condition] is false. */
    fun checkState(message: String, condition: Boolean) =
        com.google.common.base.Preconditions.checkState(condition, message)
}
