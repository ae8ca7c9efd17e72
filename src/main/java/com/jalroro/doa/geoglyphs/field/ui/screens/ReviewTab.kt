/*
 * Shows the items awaiting review as a scrolling list, each card opening its item by id when
 * tapped. The list is collected from the repository's review flow as Compose state, so the column
 * recomposes whenever the flow emits.
 */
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
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.noReviewInfo
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.reviewHeader

@Composable
internal fun ReviewTab(app: FieldApp, open: (String) -> Unit) {
    // Starts as an empty list until the flow's first emission, so the no-review row shows briefly
    // before data arrives.
    val pending by app.repo.review.collectAsState(initial = emptyList())
    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item(content = reviewHeader)
        if (pending.isEmpty()) item(content = noReviewInfo)
        // Keying rows by id keeps each card's state with its item when the list changes.
        items(pending, key = { r -> r.id }) { r ->
            val form = app.repo.forms.form(r.type)
            // listOfNotNull drops a null title or owner, so a missing owner gives just the title,
            // with no trailing separator.
            FormCard(r, listOfNotNull(form.title, r.ownerName).joinToString(" · ")) { open(r.id) }
        }
    }
}
