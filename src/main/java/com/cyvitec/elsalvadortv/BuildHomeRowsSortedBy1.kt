/*
 * Sorts channels ascending by their number field, the lowest number coming first.
 */
package com.cyvitec.elsalvadortv

class BuildHomeRowsSortedBy1 : Comparator<Channel> {
                override fun compare(a: Channel, b: Channel): Int {
                    return compareValues(a.number, b.number)
                }
            }
