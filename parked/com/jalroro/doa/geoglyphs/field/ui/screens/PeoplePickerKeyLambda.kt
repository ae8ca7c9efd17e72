package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.data.Person

/**
 * Maps a lazy-list index to the key of that person; the index must lie within the list.
 */
internal class PeoplePickerKeyLambda(
    private val `$key`: (Person) -> Any?,
    private val `$list`: List<Person>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = `$key`(`$list`[i])
}
