package com.jalroro.doa.geoglyphs.field.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalroro.doa.geoglyphs.field.FieldApp

/**
 * Background sync. Runs a sync when a user is signed in; on failure retries
 * while fewer than five attempts have run, then fails.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as FieldApp
        // Success rather than failure, so no retries are scheduled while signed out.
        if (app.session.user.value == null) return Result.success()  // not signed in; nothing to do
        val state = app.sync.syncNow()
        return when {
            state is SyncEngine.State.Done -> Result.success()
            // runAttemptCount starts at 0, so counts 0–4 retry. A run at count 5 that is not Done
            // fails.
            runAttemptCount < 5 -> Result.retry()
            else -> Result.failure()
        }
    }
}
