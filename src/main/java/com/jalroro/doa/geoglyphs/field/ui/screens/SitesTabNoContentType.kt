package com.jalroro.doa.geoglyphs.field.ui.screens

// Default content type for list items: none.
object SitesTabNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
