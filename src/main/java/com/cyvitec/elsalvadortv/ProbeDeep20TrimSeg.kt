/*
 * Strips leading and trailing whitespace from each string passed in.
 */
package com.cyvitec.elsalvadortv

object ProbeDeep20TrimSeg : (String) -> String {
                    override fun invoke(it: String): String {
                        return it.trim()
                    }
                }
