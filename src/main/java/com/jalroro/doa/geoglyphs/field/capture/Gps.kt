package com.jalroro.doa.geoglyphs.field.capture

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** One location fix for geotags and coordinates fields. The caller holds the location permission. */
object Gps {
    /**
     * A fresh fix from GPS (or the network when GPS is off) within [timeoutMs]; otherwise the
     * newest last-known location of any enabled provider, or null when there is none.
     */
    @SuppressLint("MissingPermission")
    suspend fun fix(ctx: Context, timeoutMs: Long = 30_000): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { lm.isProviderEnabled(it) }
        val fresh = provider?.let { p ->
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val cancel = CancellationSignal()
                    cont.invokeOnCancellation { cancel.cancel() }
                    LocationManagerCompat.getCurrentLocation(lm, p, cancel, ContextCompat.getMainExecutor(ctx)) { cont.resume(it) }
                }
            }
        }
        return fresh ?: lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}
