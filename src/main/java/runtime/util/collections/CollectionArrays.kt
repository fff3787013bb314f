@file:JvmName("CollectionArrays")
@file:Suppress("UNCHECKED_CAST")

package runtime.util.collections

private val EMPTY = arrayOfNulls<Any>(0)

/**
 * Copies the elements of [collection] into a new array. The array grows if the iterator
 * yields more elements than the reported size and is trimmed if it yields fewer.
 */
fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // The shared zero-length EMPTY array is returned whenever nothing is copied.
    if (size == 0) return EMPTY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any>(size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about 1.5x: index 10 gives (31 >>> 1) = 15.
            var newSize = (index * 3 + 1).ushr(1)
            // A non-growing size means index * 3 + 1 overflowed, so the size is capped at
            // Int.MAX_VALUE - 2 instead.
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return result.copyOf(index)
        }
    }
}

/**
 * Copies the elements of [collection] into [array] when they fit, marking the end with a `null`
 * element if room is left; otherwise a new array of the same component type is created and returned.
 */
fun collectionToArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    // A null is written at index 0, when there is room, so callers reading up to the first null
    // see an empty result.
    if (size == 0) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // A new array keeps the component type of array, so an Array<String> input yields an
    // Array<String>.
    var result = if (size <= array.size) array else constructArrayByExample(array, size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            var newSize = (index * 3 + 1).ushr(1)
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) {
                // Only the caller's own array gets a null terminator; a grown or newly built array
                // is trimmed to the count.
                if (result === array) {
                    result[index] = null
                    return result
                } else {
                    return result.copyOf(index)
                }
            }
        }
    }
}

private fun constructArrayByExample(array: Array<Any?>, size: Int): Array<Any?> =
    java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
