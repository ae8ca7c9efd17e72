/*
 * Builds an admin screen with two tabs, plus a person picker dialog. The people tab runs a
 * debounced server search for users. It lets an admin change each user's roles or active flag, or
 * pick several non-admin users and add or remove department roles for all of them at once. After
 * every server reply, the returned users are written over the loaded list in place. The sites tab
 * exports the site catalog to a spreadsheet and imports one back through the system document
 * pickers, sharing its busy, message, skipped and count states with the export and import tasks.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.AdminUser
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.data.rolesOf
import com.jalroro.doa.geoglyphs.field.domain.FieldRole
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.SectionTitle
import com.jalroro.doa.geoglyphs.field.ui.glass
import com.jalroro.doa.geoglyphs.field.ui.t
import com.jalroro.doa.geoglyphs.field.ui.tRoles
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdminScreen(onBack: () -> Unit) {
    // rememberSaveable keeps the chosen tab across configuration changes, while each tab's own
    // state uses plain remember.
    var tab by rememberSaveable { mutableStateOf(0) }
    // One snackbar host is shared by the screen and both tabs, so a message from either tab
    // appears in the screen's host.
    val snack = remember { SnackbarHostState() }
    Screen("Admin", onBack = onBack, snackbar = snack) { mod ->
        Column(mod) {
            TabRow(tab, containerColor = Color.Transparent, contentColor = Palette.ink) {
                Tab(tab == 0, { tab = 0 }, text = peopleTitle)
                Tab(tab == 1, { tab = 1 }, text = siteListTitle)
            }
            // Only the selected tab is composed, so switching tabs drops the other tab's
            // remembered state and its coroutine scope; returning to people starts a fresh search.
            if (tab == 0) PeopleTab(snack) else SitesTab(snack)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun PeopleTab(snack: SnackbarHostState) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    // A snapshot list, so replacing one element in merge recomposes just that user's row.
    val users = remember { mutableStateListOf<AdminUser>() }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds user ids. It is not cleared when the query changes, so picks made under one search
    // stay counted under the next.
    val picked = remember { mutableStateListOf<String>() }
    val bulkRoles = remember { mutableStateListOf<FieldRole>() }
    var busy by remember { mutableStateOf(false) }
    // Resolved here in the composable body, so bulk's coroutine builds its snackbar text from
    // plain strings.
    val doneAdd = t("rolesAdded")
    val doneRemove = t("rolesRemoved")
    val skippedWord = t("skipped")

    // Keyed on q, so each edit cancels the running effect and starts again; the 300 ms delay means
    // the request goes out only after typing pauses. The first run uses the empty query.
    LaunchedEffect(q) {
        delay(300)
        loading = true
        // On success the list is replaced wholesale and the error is cleared. On failure the old
        // users stay on screen with the error under the search field.
        runCatching { app.api.adminUsers(q) }
            .onSuccess { users.clear(); users.addAll(it); error = null }
            .onFailure { if (it is CancellationException) throw it; error = Api.message(it) }
        loading = false
    }

    // Replaces loaded users in place with the server's updated copies.
    fun merge(updated: List<AdminUser>) {
        // Users absent from the loaded list are ignored. For example, an updated id 7 found at
        // index 2 replaces users[2], while an unknown id gives -1 and is skipped.
        for (u in updated) {
            users.indexOfFirst { it.id == u.id }.takeIf { it >= 0 }?.let { users[it] = u }
        }
    }

    // The caller passes null for the field it is not changing. A failure goes to the snackbar and
    // leaves the row as it was.
    fun change(u: AdminUser, roles: List<String>?, active: Boolean?) = scope.launch {
        runCatching { app.api.setUser(u.id, roles, active) }
            .onSuccess { merge(listOf(it)) }
            .onFailure { snack.showSnackbar(Api.message(it)) }
    }

    // busy disables both bulk buttons until the reply arrives; it is reset at the end whether the
    // call succeeds or fails.
    fun bulk(add: Boolean) = scope.launch {
        busy = true
        // Role names and picked ids are copied before the call, so taps during the request cannot
        // change what is sent.
        val roles = bulkRoles.map { it.name }
        runCatching {
            if (add) app.api.bulkRoles(picked.toList(), add = roles)
            else app.api.bulkRoles(picked.toList(), remove = roles)
        }.onSuccess { r ->
            merge(r.users)
            // Clearing picked on success also hides the sticky role bar. On failure both
            // selections are kept so the admin can retry.
            picked.clear()
            bulkRoles.clear()
            // Example: 3 updated and two skipped gives "<rolesAdded>: 3 · <skipped>: A (why),
            // B (why)". With nothing skipped, only the count follows the colon.
            val skippedPart = if (r.skipped.isEmpty()) "" else
                " · $skippedWord: " + r.skipped.joinToString { "${it.name} (${it.reason})" }
            snack.showSnackbar((if (add) doneAdd else doneRemove) + ": " + r.updated + skippedPart)
        }.onFailure { snack.showSnackbar(Api.message(it)) }
        busy = false
    }

    // Admins are excluded from selection. isNotEmpty is needed because all() is true on an empty
    // list, which would otherwise show select-all as checked when only admins are listed.
    val ordinary = users.filter { !it.admin }
    val allChecked = ordinary.isNotEmpty() && ordinary.all { it.id in picked }

    LazyColumn(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column(
                modifier = Modifier.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                InfoBox(t("peopleHelp"))
                // The query is capped at 40 characters, and each edit restarts the debounce above.
                OutlinedTextField(q, { q = it.take(40) }, label = searchLabel,
                    leadingIcon = searchIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                error?.let { Text(it, color = Palette.danger) }

                Row(
                    Modifier.clickable(enabled = ordinary.isNotEmpty()) {
                        // If every ordinary user is already picked, this clears all picks.
                        // Otherwise it replaces the picks with exactly the ordinary users' ids:
                        // with 5 ordinary users and 3 picked, the picks become those 5.
                        if (allChecked) picked.clear() else {
                            picked.clear(); picked.addAll(ordinary.map { it.id })
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onCheckedChange is null so taps reach the Row's clickable instead.
                    Checkbox(allChecked, null, enabled = ordinary.isNotEmpty())
                    Text(t("selectAll"), fontWeight = FontWeight.SemiBold)
                    if (picked.isNotEmpty()) {
                        Text("  ${picked.size} ${t("selected")}",
                            color = Palette.muted, fontSize = 13.sp)
                    }
                }
            }
        }
        if (picked.isNotEmpty()) {
            // Role bar for the picked users stays pinned while the list scrolls.
            stickyHeader {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .glass(16.dp)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("${t("rolesForSelected")} (${picked.size})",
                        color = Palette.ink, fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The bulk bar offers only department roles, not every FieldRole.
                        FieldRole.entries.filter { it.isDepartment() }.forEach { r ->
                            val sel = r in bulkRoles
                            FilterChip(
                                sel,
                                onClick = {
                                    if (r in bulkRoles) bulkRoles.remove(r) else bulkRoles.add(r) },
                                label = { Text(t(r.name)) }
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Button(
                            modifier = Modifier.weight(1f),
                            enabled = !busy && bulkRoles.isNotEmpty(),
                            onClick = { bulk(add = true) },
                            content = addRolesLabel
                        )
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            enabled = !busy && bulkRoles.isNotEmpty(),
                            onClick = { bulk(add = false) },
                            content = removeRolesLabel
                        )
                        // Clears both picks and chosen roles, which removes this header.
                        TextButton(onClick = { picked.clear(); bulkRoles.clear() }, content = clearLabel)
                    }
                }
            }
        }
        // Keyed by id so a row keeps its identity when merge swaps in the server's copy. Admins
        // are listed too, but their checkbox is disabled.
        items(users, key = { it.id }) { u ->
            UserRow(
                u, u.id in picked,
                onPick = {
                    if (u.id in picked) picked.remove(u.id) else picked.add(u.id)
                },
                onRoles = { roles -> change(u, roles, null) },
                onActive = { active -> change(u, null, active) }
            )
        }
        item(content = spacerItem)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UserRow(
    u: AdminUser,
    picked: Boolean,
    onPick: () -> Unit,
    onRoles: (List<String>) -> Unit,
    onActive: (Boolean) -> Unit
) {
    val roles = rolesOf(u.fieldRole, u.fieldRoles)
    Row(Modifier.fillMaxWidth().glass(16.dp).padding(12.dp), verticalAlignment = Alignment.Top) {
        // Disabled for admins, so an admin's id can enter picked neither here nor through
        // select-all.
        Checkbox(picked, { onPick() }, enabled = !u.admin)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(u.name, color = Palette.ink, fontWeight = FontWeight.SemiBold)
            // A phone made only of digits is shown with the "+91 " prefix; any other value is
            // shown unchanged.
            val phone = u.phone.takeIf { it.all(Char::isDigit) }?.let { "+91 $it" } ?: u.phone
            // listOfNotNull drops a null designation together with its separator.
            Text(listOfNotNull(phone, u.designation).joinToString(" · "),
                color = Palette.muted, fontSize = 12.sp)
            if (!u.active) {
                Text(t("disabled"), color = Palette.danger, fontSize = 12.sp)
            }
            // Admins get a read-only role summary, with no chips and no enable/disable button.
            if (u.admin) {
                Text("Admin · ${tRoles(roles)}", color = Palette.accent,
                    fontWeight = FontWeight.SemiBold)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FieldRole.entries.forEach { r ->
                        val sel = r.name in roles
                        FilterChip(
                            sel,
                            onClick = {
                                val base = roles.filterNot { it == "CONTRIBUTOR" }
                                val next = when {
                                    // tapping a role we already have = remove;
                                    // a new one stacks on top
                                    r == FieldRole.CONTRIBUTOR -> listOf(r.name)
                                    // CONTRIBUTOR is checked first, so tapping it, even when it is
                                    // selected, always yields just [CONTRIBUTOR]. Example: from
                                    // [CONTRIBUTOR], tapping an unselected role R gives [] + R =
                                    // [R]. From [R], tapping R gives [], which becomes
                                    // [CONTRIBUTOR], so a user never ends up with no role.
                                    sel -> base.filterNot { it == r.name }
                                    else -> base + r.name
                                }
                                onRoles(next.ifEmpty { listOf("CONTRIBUTOR") })
                            },
                            label = { Text(t(r.name), fontSize = 12.sp) }
                        )
                    }
                }
                // Sends only the flipped active flag; roles go as null.
                TextButton(onClick = { onActive(!u.active) }) {
                    Text(t(if (u.active) "disable" else "enable"),
                        color = if (u.active) Palette.danger else Palette.success)
                }
            }
        }
    }
}

@Composable
private fun SitesTab(snack: SnackbarHostState) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Held as MutableState objects rather than delegates so they can be handed to the export and
    // import tasks, which receive them as parameters.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val skipped = remember { mutableStateOf<List<String>>(emptyList()) }
    // Read once from the local repository when the tab is composed; afterwards it is handed to
    // importSitesTask as count.
    val siteCount = remember { mutableStateOf(app.repo.catalogSites().size) }
    val exportedMsg = t("exportExcel") + " ✓"
    val importedWord = t("imported")
    val addedWord = t("added")
    val updatedWord = t("updated")

    // Creates an xlsx file; the name passed to launch below is only the suggested file name. A
    // null uri means the picker was dismissed, and nothing changes.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching so both buttons disable at once; the flag is passed into
        // runSitesExport.
        busy.value = true
        // This scope belongs to SitesTab, so leaving the tab cancels a running export.
        scope.launch { runSitesExport(app, uri, snack, exportedMsg, busy) }
    }
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy.value = true
        // Clears the previous import's result text and skipped lines before the new run fills
        // them.
        message.value = ""
        skipped.value = emptyList()
        scope.launch {
            importSitesTask(app, uri, importedWord, addedWord, updatedWord,
                errors = skipped, resultText = message, count = siteCount, snack = snack, busy = busy)
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(14.dp).glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionTitle(t("siteList"))
        InfoBox(t("siteListHelp"))
        Text("${siteCount.value} ${t("sitesOnPhone")}"
            , color = Palette.muted)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                modifier = Modifier.weight(1f), enabled = !busy.value,
                onClick = { exporter.launch("geoglyph-sites.xlsx") },
                content = exportExcelContent
            )
            Button(
                modifier = Modifier.weight(1f), enabled = !busy.value,
                onClick = {
                    importer.launch(arrayOf(
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "application/octet-stream"))
                },
                content = importExcelContent
            )
        }
        if (busy.value) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        message.value.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = Palette.success, fontWeight = FontWeight.SemiBold)
        }
        // At most 20 skipped entries are listed, and the rest are summarized. For example, 23
        // entries show 20 bullets and "… +3".
        skipped.value.take(20).forEach {
            Text("• $it", color = Palette.danger, fontSize = 13.sp)
        }
        if (skipped.value.size > 20)
            Text("… +${skipped.value.size - 20}", color = Palette.danger)
        Text(t("online"), color = Palette.muted, fontSize = 12.sp)
    }
}

/** Searchable person picker; [onPick] receives the tapped entry. */
@Composable
fun PeoplePickerDialog(
    onDismiss: () -> Unit,
    onPick: (Person) -> Unit
) {
    val app = LocalApp.current
    var q by remember { mutableStateOf("") }
    var people by remember { mutableStateOf<List<Person>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Same debounce-and-cancel pattern as the people search: a 300 ms pause, with cancellation
    // rethrown.
    LaunchedEffect(q) {
        delay(300)
        loading = true
        runCatching { app.api.people(q) }
            .onSuccess { people = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = Api.message(it) }
        loading = false
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = pickerCancelLabel) },
        title = giveAccessLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(q, { q = it.take(40) }, label = searchHintLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                error?.let { Text(it, color = Palette.danger) }
                // The empty message appears only after a finished search that returned no one and
                // no error.
                if (!loading && error == null && people.isEmpty())
                    Text(t("noPeople"), color = Palette.muted)
                LazyColumn(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    items(people, key = { it.id }) { per ->
                        Column(Modifier.fillMaxWidth().clickable { onPick(per) }
                            .padding(horizontal = 6.dp, vertical = 10.dp)) {
                            Text(per.name, fontWeight = FontWeight.SemiBold)
                            // Role and designation are joined with " · ", and a null designation
                            // is dropped without its separator: "Reviewer · Surveyor" or "Reviewer".
                            Text(listOfNotNull(t(per.fieldRole), per.designation).joinToString(" · "),
                                color = Palette.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        })
}

/**
 * Top-level non-capturing lambdas are single instances, so passing them as slot content avoids a
 * new lambda at each recomposition.
 */
val peopleTitle: @Composable () -> Unit = { Text(t("people")) }
val siteListTitle: @Composable () -> Unit = { Text(t("siteList")) }
val searchLabel: @Composable () -> Unit = { Text(t("search")) }
val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
val addRolesLabel: @Composable RowScope.() -> Unit = { Text(t("addRoles")) }
val removeRolesLabel: @Composable RowScope.() -> Unit = { Text(t("removeRoles")) }
val clearLabel: @Composable RowScope.() -> Unit = { Text(t("clear")) }
val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.size(24.dp)) }
val exportExcelContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileDownload, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(t("exportExcel"))
}
val importExcelContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileUpload, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(t("importExcel"))
}
// Named apart from the site tree's cancelLabel, which shares the package.
val pickerCancelLabel: @Composable RowScope.() -> Unit = { Text(t("cancel")) }
val giveAccessLabel: @Composable () -> Unit = { Text(t("giveAccess")) }
/**
 * Shows the same text as searchLabel but has no leading icon, for use in the picker's field.
 */
val searchHintLabel: @Composable () -> Unit = { Text(t("search")) }
