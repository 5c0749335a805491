/*
 * Declares a callback that receives a whole list at once.
 */
package consumers

/** Implemented by the caller. */
interface ListConsumer {
    fun accept(list: List<*>)
}
