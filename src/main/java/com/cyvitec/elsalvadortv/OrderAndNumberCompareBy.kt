/*
 * Orders raw channels ascending by the section rank that orderAndNumberSectionRank computes for
 * each.
 */
package com.cyvitec.elsalvadortv

import com.cyvitec.elsalvadortv.MainActivity.RawChannel

class OrderAndNumberCompareBy : Comparator<RawChannel> {
        override fun compare(a: RawChannel, b: RawChannel): Int {
            return compareValues(orderAndNumberSectionRank(a), orderAndNumberSectionRank(b))
        }
    }
