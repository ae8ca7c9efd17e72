/*
 * Maps a list index to a key by passing that item to the key function.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

class SiteTreeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
