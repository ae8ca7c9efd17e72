package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.domain.PlaceFill

/**
 * Reverse-geocode a point via the server and reduce the reply to a Place.
 */
suspend fun reverseGeoPlace(app: FieldApp, lat: Double, lng: Double): PlaceFill.Place? =
    PlaceFill.fromServer(app.api.reverseGeo(lat, lng))
