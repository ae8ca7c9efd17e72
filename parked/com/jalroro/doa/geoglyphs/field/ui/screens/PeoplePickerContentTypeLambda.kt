package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.data.Person

/**
 * Maps a lazy-list index to the content type of that person; the index must lie within the list.
 */
internal class PeoplePickerContentTypeLambda(
    private val `$contentType`: (Person) -> Any?,
    private val `$list`: List<Person>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = `$contentType`(`$list`[i])
}
