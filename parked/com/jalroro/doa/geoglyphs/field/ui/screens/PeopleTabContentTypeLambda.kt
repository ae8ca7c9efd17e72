package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.data.AdminUser

/**
 * Maps a lazy-list index to the content type of that user; the index must lie within the list.
 */
internal class PeopleTabContentTypeLambda(
    private val `$contentType`: (AdminUser) -> Any?,
    private val `$list`: List<AdminUser>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = `$contentType`(`$list`[i])
}
