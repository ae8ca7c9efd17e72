package com.jalroro.doa.geoglyphs.field.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Every phone database call goes through here so blocking SQLite work is never
 *  executed on the caller's thread. */
internal suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
