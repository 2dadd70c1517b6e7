/*
 * Keeps an append-only list of FaButton instances, duplicates included.
 */
package com.zaldelia.lib.ui.view.fabutton

@Suppress("unused")
internal class FaButtonRegistry {
    private val listeners = ArrayList<FaButton>()
    fun addListener(floatingActionButton: FaButton) {
        listeners.add(floatingActionButton)
    }
}
