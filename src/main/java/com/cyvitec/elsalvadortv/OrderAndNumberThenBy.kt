/*
 * Breaks ties of a wrapped comparator by country, but only for channels ranked in section 4 or 5.
 */
package com.cyvitec.elsalvadortv

import com.cyvitec.elsalvadortv.MainActivity.RawChannel

class OrderAndNumberThenBy(private val primary: Comparator<RawChannel>) : Comparator<RawChannel> {
        override fun compare(a: RawChannel, b: RawChannel): Int {
            var previousCompare = primary.compare(a, b)
            // Other sections compare as empty strings and stay tied; e.g. two rank-4 channels sort
            // by country, two rank-2 channels return 0.
            if (previousCompare == 0) {
                // Orden por PAÍS dentro de las secciones 4 y 5; las demás secciones NO tocan esto.
                previousCompare = compareValues(
                    if (orderAndNumberSectionRank(a) == 4 || orderAndNumberSectionRank(a) == 5) a.country else "",
                    if (orderAndNumberSectionRank(b) == 4 || orderAndNumberSectionRank(b) == 5) b.country else "")
            }
            return previousCompare
        }
    }
