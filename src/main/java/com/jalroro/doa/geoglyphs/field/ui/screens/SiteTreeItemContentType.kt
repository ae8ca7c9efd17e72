/*
 * Adapts an item-to-content-type function into a lookup by index into the given list.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

class SiteTreeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
