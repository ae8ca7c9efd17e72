package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.domain.Coords

/**
 * Bundle of capture callbacks: open the camera, open the gallery, fetch a GPS
 * fix, and run a mic action through [ensureMic].
 */
class MediaActions(
    val camera: () -> Unit,
    val gallery: () -> Unit,
    val gps: suspend () -> Coords.LatLng?,
    val ensureMic: ((() -> Unit) -> Unit),
)
