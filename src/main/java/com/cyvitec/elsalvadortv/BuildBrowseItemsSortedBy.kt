/*
 * Orders category entries ascending by the order value that catInfo returns for each key.
 */
package com.cyvitec.elsalvadortv

class BuildBrowseItemsSortedBy : Comparator<Map.Entry<String, List<Channel>>> {
        override fun compare(a: Map.Entry<String, List<Channel>>, b: Map.Entry<String, List<Channel>>): Int {
            return compareValues(catInfo(a.key).order, catInfo(b.key).order)
        }
    }
