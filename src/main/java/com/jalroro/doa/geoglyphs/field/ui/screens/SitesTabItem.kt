/*
 * Draws the card for one position of a list of form records: Item looks up the record by index,
 * uses the result of SiteOpenHandler as the card's click action, and fills a rounded, full-width,
 * glass-colored card with SiteCardContent.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.ui.Palette

/**
 * Renders the card for one entry of items, passing both open and openSite callbacks on to
 * SiteOpenHandler.
 */
class SitesTabItem(
    private val items: List<FormRecord>,
    private val app: FieldApp,
    private val open: (String) -> Unit,
    private val openSite: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the item count given to the
        // lazy list must match items.size.
        val site = items[index]
        Card(
            onClick = SiteOpenHandler(site, app, open, openSite),
            colors = CardDefaults.cardColors(containerColor = Palette.glass),
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            SiteCardContent(site)
        }
    }
}
