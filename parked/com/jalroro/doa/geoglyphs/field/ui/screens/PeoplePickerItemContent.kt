package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t

/**
 * Draws one picker row per index. A tap anywhere on the full-width row hands that person to
 * onPick.
 */
internal class PeoplePickerItemContent(
    private val `$items`: List<Person>,
    private val `$onPick`: (Person) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val items = `$items`
        val onPick = `$onPick`

        val person = items[index]
        // Role and designation are joined with " · ", and a null one is dropped without its
        // separator. For example, "Lead · Surveyor" with both, "Surveyor" with only a designation,
        // and empty with neither.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = { onPick(person) })
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                Text(text = person.name, fontWeight = FontWeight.SemiBold)
                Text(
                    text = listOfNotNull(t(person.fieldRole), person.designation)
                        .joinToString(" · "),
                    color = Palette.muted,
                    fontSize = 12.sp,
                )
            },
        )
    }
}
