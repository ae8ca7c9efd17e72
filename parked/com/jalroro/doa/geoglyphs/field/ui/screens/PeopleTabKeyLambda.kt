package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.data.AdminUser

/**
 * Maps a lazy-list index to the key of that user; the index must lie within the list.
 */
internal class PeopleTabKeyLambda(
    private val `$key`: (AdminUser) -> Any?,
    private val `$list`: List<AdminUser>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = `$key`(`$list`[i])
}
