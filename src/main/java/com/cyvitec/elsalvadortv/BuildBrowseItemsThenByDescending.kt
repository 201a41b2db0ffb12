/*
 * Wraps another entry comparator and, only when it reports a tie, puts the category with more
 * channels first.
 */
package com.cyvitec.elsalvadortv

class BuildBrowseItemsThenByDescending(private val primary: Comparator<Map.Entry<String, List<Channel>>>) : Comparator<Map.Entry<String, List<Channel>>> {
        override fun compare(a: Map.Entry<String, List<Channel>>, b: Map.Entry<String, List<Channel>>): Int {
            val previousCompare = primary.compare(a, b)
            // The arguments are swapped so size sorts descending, e.g. 12 channels before 5.
            return if (previousCompare != 0) previousCompare else compareValues(b.value.size, a.value.size)
        }
    }
