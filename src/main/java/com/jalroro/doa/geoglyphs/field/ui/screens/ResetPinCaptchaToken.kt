/*
 * Suspends until another party completes the held deferred, then returns its token or null.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import kotlinx.coroutines.CompletableDeferred

internal class ResetPinCaptchaToken(private val deferred: CompletableDeferred<String?>) {
    suspend fun run(): String? = deferred.await()
}
