/*
 * Sort-key selector returning the first string of a pair.
 */
package com.mibedor.ambra.ui

internal object PatientPortalFirstSelector : (Pair<String, String>) -> Comparable<*> {
    override fun invoke(it: Pair<String, String>): Comparable<*> {
        return it.first
    }
}
