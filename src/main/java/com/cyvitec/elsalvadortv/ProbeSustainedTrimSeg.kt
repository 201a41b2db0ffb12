/*
 * Strips leading and trailing whitespace from each string passed in.
 */
package com.cyvitec.elsalvadortv

object ProbeSustainedTrimSeg : (String) -> String {
                        override fun invoke(it: String): String {
                            return it.trim()
                        }
                    }
