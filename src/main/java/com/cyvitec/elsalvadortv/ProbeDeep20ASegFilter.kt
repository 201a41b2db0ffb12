/*
 * Accepts a line only if it is non-empty and does not start with '#'.
 */
package com.cyvitec.elsalvadortv

object ProbeDeep20ASegFilter : (String) -> Boolean {
                    override fun invoke(it: String): Boolean {
                        return it.isNotEmpty() && !it.startsWith("#")
                    }
                }
