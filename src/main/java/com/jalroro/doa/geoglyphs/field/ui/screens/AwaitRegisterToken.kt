package com.jalroro.doa.geoglyphs.field.ui.screens

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until d is completed; a null completion is returned as is.
 */
internal suspend fun awaitRegisterToken(d: CompletableDeferred<String?>): String? = d.await()
