package com.jalroro.doa.geoglyphs.field.schema

// Shows "code · name", or just the code when the name is blank or equal to it.
val CatalogLocality.label: String
    get() = if (name.isBlank() || name == code) code else "$code · $name"
