/*
 * Sort-key selector returning the second string of a pair.
 */
package com.mibedor.ambra.ui

internal object PatientPortalSecondSelector : (Pair<String, String>) -> Comparable<*> {
    override fun invoke(it: Pair<String, String>): Comparable<*> {
        return it.second
    }
}
