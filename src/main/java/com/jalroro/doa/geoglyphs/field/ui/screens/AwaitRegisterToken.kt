package com.jalroro.doa.geoglyphs.field.ui.screens

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until deferred is completed; a null completion is returned as is.
 */
internal suspend fun awaitRegisterToken(deferred: CompletableDeferred<String?>): String? = deferred.await()
