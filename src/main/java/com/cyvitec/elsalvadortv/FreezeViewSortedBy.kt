/*
 * Sorts channels by ascending number, so smaller numbers appear earlier.
 */
package com.cyvitec.elsalvadortv

class FreezeViewSortedBy : Comparator<Channel> {
            override fun compare(a: Channel, b: Channel): Int {
                return compareValues(a.number, b.number)
            }
        }
