/*
 * Returns true only the first time a string is seen, recording it in the shared seenSegs set.
 */
package com.cyvitec.elsalvadortv

class ProbeDeep20FirstSeen(private val seenSegs: HashSet<String>) : (String) -> Boolean {
                    override fun invoke(it: String): Boolean {
                        return seenSegs.add(it)
                    }
                }
