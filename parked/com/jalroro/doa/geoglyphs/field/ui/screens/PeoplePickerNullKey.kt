package com.jalroro.doa.geoglyphs.field.ui.screens

// Default content type for the picker's lazy items: null for every item.
internal object PeoplePickerNullKey : (Any?) -> Nothing? {
    /**
     * Returns null whatever the item, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
