/*
 * Declares one callback that asks an implementer to refresh its toolbar.
 */
package com.mibedor.ambra.ui

interface ToolbarManager {
    fun updateToolbar()
}
