/*
 * Shows the forms returned by app.repo.myForms() as a lazy list of cards, each with buttons chosen
 * by the record's stage. The list is fetched again each time app.repo.changes emits and is
 * collected as Compose state, so a repository change that reaches that flow recomposes the cards.
 * Clicks are not handled here: the card and its buttons pass the record id to the open or resume
 * callbacks the caller supplies.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.ui.FormCard
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.addNotesLabel
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.continueLabel
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.myReportsHeader
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.noReportsInfo
import com.jalroro.doa.geoglyphs.field.ui.screens.ComposableSingletonsHomeScreen.reviewLabel
import kotlinx.coroutines.flow.map

/**
 * The header item always comes first and the empty-state item is added only when items is empty,
 * so with zero forms the list holds exactly two entries.
 */
@Composable
internal fun NowTab(app: FieldApp, open: (String) -> Unit, resume: (String) -> Unit) {
    // The list stays empty until the user's forms load, so the first frame shows no cards.
    val items by remember { app.repo.changes.map { app.repo.myForms() } }.collectAsState(initial = emptyList())
    // remember keeps one mapped flow instance across recompositions, so collectAsState does not
    // restart collection on every recomposition.
    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item(content = myReportsHeader)
        if (items.isEmpty()) item(content = noReportsInfo)
        // Keying by id keeps each card's state with its record when the list changes; ids must be
        // unique.
        items(items, key = { r -> r.id }) { r ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The card's second argument is the title of the form definition looked up by the
                // record's type, and tapping the card calls open just as Continue and Review do.
                FormCard(r, app.repo.forms.form(r.type).title) { open(r.id) }
                // A draft is still being filled; a submitted report can only be looked at.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only DRAFT gets two buttons; every other stage falls to the else branch and
                    // shows Review alone.
                    if (r.stage == Stage.DRAFT) {
                        OutlinedButton({ open(r.id) }, content = continueLabel)
                        // resume gets the same id as open, and the screen it leads to is decided
                        // by the caller.
                        OutlinedButton({ resume(r.id) }, content = addNotesLabel)
                    } else OutlinedButton({ open(r.id) }, content = reviewLabel)
                }
            }
        }
    }
}
