/*
 * Formats one map entry as a tab-separated line: the first two array values, then the key.
 */
package com.cyvitec.elsalvadortv

object PersistValidationLineFormatter : (Map.Entry<String, IntArray>) -> CharSequence {
            override fun invoke(it: Map.Entry<String, IntArray>): CharSequence {
                return "${it.value[0]}\t${it.value[1]}\t${it.key}"
            }
        }
