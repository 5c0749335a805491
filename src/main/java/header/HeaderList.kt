/*
 * Stores headers flat, as name then value, so names always sit at even indices.
 */
package header

/** Header names and values side by side in one list. */
class HeaderList(capacity: Int) {
    val namesAndValues = ArrayList<String>(capacity)

    fun add(name: String, value: String) {
        namesAndValues += name
        namesAndValues += value
    }

    fun removeAll(name: String) {
        var i = 0
        while (i < namesAndValues.size) {
            if (name.equals(namesAndValues[i], ignoreCase = true)) {
                // Removing a pair shifts the next pair into i, so i stays put; for example,
                // x-trace also removes X-Trace.
                namesAndValues.subList(i, i + 2).clear()
            } else {
                i += 2
            }
        }
    }
}
