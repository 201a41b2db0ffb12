/*
 * Orders category entries so those whose first channel has isSV true come before the false ones.
 */
package com.cyvitec.elsalvadortv

class BuildBrowseItemsCompareByDescending : Comparator<Map.Entry<String, List<Channel>>> {
        override fun compare(a: Map.Entry<String, List<Channel>>, b: Map.Entry<String, List<Channel>>): Int {
            return compareValues(b.value.first().isSV, a.value.first().isSV)
        }
    }
