package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.ui.t

/**
 * Each label is a top-level value created once, so screens pass the same lambda instance on every
 * recomposition.
 */
val peopleTitle: @Composable () -> Unit = { Text(t("people")) }
val siteListTitle: @Composable () -> Unit = { Text(t("siteList")) }
val searchLabel: @Composable () -> Unit = { Text(t("search")) }
/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
val addRolesLabel: @Composable RowScope.() -> Unit = { Text(t("addRoles")) }
val removeRolesLabel: @Composable RowScope.() -> Unit = { Text(t("removeRoles")) }
val clearLabel: @Composable RowScope.() -> Unit = { Text(t("clear")) }
val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.size(24.dp)) }
/**
 * Icon and text sit in one row: an 18 dp icon, a 6 dp gap, then the label.
 */
val exportExcelContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileDownload, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(t("exportExcel"))
}
val importExcelContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileUpload, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(t("importExcel"))
}
val cancelLabel: @Composable RowScope.() -> Unit = { Text(t("cancel")) }
val giveAccessLabel: @Composable () -> Unit = { Text(t("giveAccess")) }
/**
 * Reads the same "search" key as searchLabel, so both show identical text.
 */
val searchHintLabel: @Composable () -> Unit = { Text(t("search")) }
