/*
 * Provides an ArrayDeque of any elements with a count, plus list copying.
 */
package deque

class ElementDeque : java.util.ArrayDeque<Any>() {
    val count: Int get() = size
}

object Lists {
    fun copyOf(elements: Collection<Any>): List<Any> = elements.toList()
}
