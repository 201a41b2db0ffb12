/*
 * Strips leading and trailing whitespace from each line handed to it.
 */
package com.cyvitec.elsalvadortv

object ProbeDeep20TrimMapLine : (String) -> String {
                            override fun invoke(it: String): String {
                                return it.trim()
                            }
                        }
