package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

/**
 * JSON without "states" fails to parse. The other keys may be omitted and default to empty.
 */
@Serializable
data class GeoFile(
    val states: List<StateGeo>,
    /** taluka name -> villages belonging to that taluka. */
    val villages: Map<String, List<String>> = emptyMap(),
    /** Pre-documented sites. */
    val preDocumentedSites: List<PreDocumentedSite> = emptyList(),
    /** taluka name -> centre coordinates. */
    val talukaCentres: Map<String, List<Double>> = emptyMap(),
) {
    /** State names, in the order they appear in the file. */
    fun stateNames(): List<String> = states.map { it.name }

    /**
     * An unknown state gives an empty list.
     */
    fun districts(state: String): List<String> =
        states.find { it.name == state }?.districts?.map { it.name } ?: emptyList()

    /**
     * An unknown state or district gives an empty list rather than an error. If names repeat, the
     * first match wins.
     */
    fun talukas(state: String, district: String): List<String> =
        states.find { it.name == state }?.districts?.find { it.name == district }?.talukas
            ?: emptyList()

    /** Villages for the given taluka; empty when none are listed. */
    fun villages(taluka: String): List<String> = villages[taluka] ?: emptyList()

    companion object {
        /** Parse the geo file JSON with the same shared [Json] the forms file uses. */
        fun parse(text: String): GeoFile = FormsFile.json.decodeFromString(serializer(), text)
    }
}
