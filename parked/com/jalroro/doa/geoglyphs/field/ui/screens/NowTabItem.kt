package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.ui.FormCard

@Composable
internal fun NowTab(app: FieldApp, open: (String) -> Unit) {
    // The list stays empty until review emits, so the first frame shows no cards.
    val items by app.repo.review.collectAsState(initial = emptyList())
    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Keying by id keeps each card's state with its record when the list changes; ids must be
        // unique.
        items(items, key = { r -> r.id }) { r ->
            FormCard(r, app.repo.forms.form(r.type).title) { open(r.id) }
        }
    }
}
