/*
 * Picks places from a parent-linked hierarchy of SITE, LOCALITY and ZONE nodes. pathOf walks
 * parent ids up to a root, and attachAnswers uses that path to store the chosen id and "Name
 * (CODE)" labels for each level. HierarchyTreeView draws SITE nodes as roots and their children
 * grouped by parentId; it keeps the search text and per-node expand choices itself, while the
 * caller owns the selection through value and onPick. EntryPlaceDialog uses the tree limited to
 * ZONE nodes and then asks for an entry type before its confirm button enables.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.HNode
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ─── Pure content-slot lambdas ───────────────────────────────────────
//
// Tiny, parameterless composable lambdas (label/button content that
// doesn't depend on screen state).

internal val searchTreeText: (@Composable () -> Unit) =
    { Text(t("searchTree"), fontSize = 14.sp) }

/**
 * Confirm label of EntryPlaceDialog.
 */
internal val startEntryButtonContent: (@Composable RowScope.() -> Unit) =
    { Text(t("startEntry")) }

internal val cancelButtonContent: (@Composable RowScope.() -> Unit) = { Text(t("cancel")) }

/**
 * Title of EntryPlaceDialog.
 */
internal val newEntryTitleText: (@Composable () -> Unit) =
    { Text(t("newEntry"), style = MaterialTheme.typography.titleLarge) }

/** Ancestors of [id], root → leaf, including the node itself. */
fun pathOf(nodes: List<HNode>, id: String?): List<HNode> {
    // Index by id for the upward walk; when ids repeat, the last node with that id wins.
    val byId = nodes.associateBy { it.id }
    val path = ArrayDeque<HNode>()
    // A null or unknown id gives an empty path.
    var cur = id?.let { byId[it] }
    // The walk stops at a node whose parentId is null or not in the list; for Z under L under S
    // the result is [S, L, Z].
    while (cur != null) {
        path.addFirst(cur)
        cur = cur.parentId?.let { byId[it] }
    }
    return path.toList()
}

/**
 * Merge the chosen node's id and its SITE / LOCALITY / ZONE ancestors as
 * "Name (CODE)" snapshot values into the answers.
 */
fun attachAnswers(
    a: JsonObject,
    nodes: List<HNode>,
    id: String?,
): JsonObject {
    val path = pathOf(nodes, id)
    // Takes the first node of the given type on the path and formats it as "Name (CODE)", or
    // JsonNull when the path has no such node.
    fun named(type: String): JsonElement =
        path.firstOrNull { it.type == type }?.let { JsonPrimitive("${it.name} (${it.code})") } ?: JsonNull
    var r = a.with("attachedTo", JsonPrimitive(id))
    // A null id stores the "Not listed / don't know" sentinel as the site, and locality and zone
    // become JsonNull because the path is empty.
    r = r.with("site", if (id == null) JsonPrimitive("Not listed / don't know") else named("SITE"))
    r = r.with("locality", named("LOCALITY"))
    r = r.with("zone", named("ZONE"))
    return r
}

/**
 * Any type other than SITE or LOCALITY gets the ZONE badge and colour.
 */
private fun badge(type: String) = when (type) { "SITE" -> "S"; "LOCALITY" -> "L"; else -> "Z" }
private fun tint(type: String) = Color(
    when (type) { "SITE" -> 0xFF1F2A44; "LOCALITY" -> 0xFFB8860B; else -> 0xFF047857 },
)

/**
 * Expandable/collapsible hierarchy tree with the selected path auto-expanded and
 * highlighted. Nodes are tappable only when [pickable] contains their type.
 */
@Composable
fun HierarchyTreeView(
    nodes: List<HNode>,
    value: String?,
    chosen: Boolean,
    onPick: (String?) -> Unit,
    pickable: Set<String> = setOf("SITE", "LOCALITY", "ZONE"),
    allowNone: Boolean = true,
    enabled: Boolean = true,
) {
    val query = remember { mutableStateOf("") }
    // Ids on the selected node's path, used to auto-expand the branch that holds the current
    // value.
    val selectedPath = remember(nodes, value) { pathOf(nodes, value).map { it.id }.toSet() }
    // Explicit expand choices by node id; a node with no entry falls back to the default worked
    // out in NodeRow.
    val expanded = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }

    // Children grouped by parentId; nodes without a parent sit under the null key.
    val childrenOf = remember(nodes) {
        buildMap<String?, MutableList<HNode>> {
            for (n in nodes) getOrPut(n.parentId) { mutableListOf() }.add(n)
        }
    }
    // The query is trimmed and lower-cased once per composition; empty means no filtering.
    val q = query.value.trim().lowercase(Locale.ROOT)
    fun matches(n: HNode): Boolean =
        "${n.title} ${n.code}".lowercase(Locale.ROOT).contains(q)

    // True when the query is empty or this node or any descendant matches, so a root stays visible
    // if anything under it matches.
    fun hasMatch(n: HNode): Boolean {
        if (q.isEmpty() || matches(n)) return true
        return childrenOf[n.id].orEmpty().any { hasMatch(it) }
    }

    @Composable
    fun NodeRow(n: HNode, depth: Int, ancestorMatches: Boolean) {
        // Top-down match: show a node if it -or any ancestor- matches, so expanding a
        // matched SITE shows exactly its matching descendants (no full subtree dump).
        val selfMatches = q.isEmpty() || matches(n)
        val subtreeVisible = ancestorMatches || selfMatches
        // ZONE nodes never show children, even if some node names one as its parent.
        val kids = if (n.type == "ZONE") emptyList() else {
            // Children are sorted by code; under a matching node all are kept, otherwise only
            // those with a match below.
            childrenOf[n.id].orEmpty().sortedBy { it.code }
                .filter { subtreeVisible || hasMatch(it) }
        }
        // A stored choice wins; otherwise a node is open while searching or when it lies on the
        // selected path.
        val open = expanded.value[n.id] ?: (q.isNotEmpty() || n.id in selectedPath)
        val selected = value == n.id
        // Rows of types outside pickable stay visible for context but ignore taps and are drawn
        // muted.
        val pickableRow = enabled && n.type in pickable
        Row(
            Modifier.fillMaxWidth().padding(start = (depth * 16).dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) Palette.accentSoft else Color.Transparent)
                .clickable(enabled = pickableRow) { onPick(n.id) }
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (kids.isEmpty()) "" else if (open) "⌄" else "›",
                color = Palette.muted, fontSize = 18.sp,
                modifier = Modifier.width(22.dp)
                    .clickable(enabled = kids.isNotEmpty()) {
                        // Stores the opposite of the current open state, so the choice overrides
                        // the search and selected-path defaults from then on.
                        expanded.value = expanded.value + (n.id to !open)
                    },
            )
            Box(
                Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)).background(tint(n.type)),
                contentAlignment = Alignment.Center,
            ) { Text(badge(n.type), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(8.dp))
            Text(
                n.name, color = if (pickableRow || selected) Palette.ink else Palette.muted,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(n.code, color = Palette.muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(6.dp))
            // Selection circle: filled when selected, outlined when pickable and borderless
            // otherwise.
            Box(
                Modifier.size(20.dp).clip(CircleShape)
                    .background(if (selected) Palette.accent else Color.Transparent)
                    .border(
                        1.dp,
                        if (selected) Palette.accent else if (pickableRow) Palette.line else Color.Transparent,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) { if (selected) Text("✓", color = Palette.onAccent, fontSize = 11.sp) }
        }
        // Children inherit subtreeVisible, so once a node matches, its whole visible subtree is
        // shown.
        if (open) kids.forEach { NodeRow(it, depth + 1, subtreeVisible) }
    }

    Column(
        Modifier
            .fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .border(1.dp, Palette.line, RoundedCornerShape(16.dp))
            .background(Palette.surface).padding(6.dp),
    ) {
        // Only SITE nodes are roots, so nodes of other types without a SITE ancestor never appear;
        // roots are sorted by name, ignoring case.
        val roots = nodes.filter { it.type == "SITE" }.sortedBy { it.name.lowercase(Locale.ROOT) }
        // Search field only once there are enough roots to need it.
        if (roots.size > 6)
            // The search box shows only when there are more than six roots.
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it },
                placeholder = searchTreeText,
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            )
        if (roots.isEmpty())
            Text(
                t("noHierarchy"),
                color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(10.dp),
            )

        // The tree is capped at 360 dp tall and scrolls inside the surrounding screen.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            roots.filter { hasMatch(it) }.forEach { NodeRow(it, 0, false) }
        }

        // The "not listed" row is highlighted only when chosen is true, since a null value alone
        // can also mean nothing was picked yet.
        if (allowNone) {
            Row(
                Modifier
                    .fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (chosen && value == null) Palette.accentSoft else Color.Transparent)
                    .clickable(enabled = enabled) { onPick(null) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("?  Not listed / don't know", color = Palette.muted, fontSize = 14.sp) }
        }
    }
}

/**
 * Two-step picker for where an ad-hoc entry is recorded: first a ZONE node from the
 * hierarchy tree, then an entry type (form code).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EntryPlaceDialog(onDismiss: () -> Unit, onPick: (HNode, String) -> Unit) {
    val app = LocalApp.current
    // The hierarchy is loaded once for as long as the dialog stays in the composition.
    val nodes = remember { app.repo.hierarchy() }
    val zoneId = remember { mutableStateOf<String?>(null) }
    val formCode = remember { mutableStateOf<String?>(null) }
    val pickedZone = nodes.firstOrNull { it.id == zoneId.value }
    // Confirm stays disabled until both a zone and a form code are set, which is what makes the
    // non-null assertions hold.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onPick(pickedZone!!, formCode.value!!) },
                enabled = pickedZone != null && formCode.value != null,
                content = startEntryButtonContent,
            )
        },
        dismissButton = { TextButton(onDismiss, content = cancelButtonContent) },
        title = newEntryTitleText,
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("1. ${t("zone")}".uppercase(Locale.ROOT),
                    color = Palette.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Only ZONE nodes can be picked as the entry target.
                HierarchyTreeView(
                    nodes = nodes, value = zoneId.value, chosen = zoneId.value != null,
                    onPick = { v -> zoneId.value = v },
                    pickable = setOf("ZONE"), allowNone = false,
                )
                if (pickedZone != null)
                    Text(
                        pathOf(nodes, pickedZone.id).joinToString(" › ") { it.name },
                        color = Palette.muted, fontSize = 13.sp,
                    )
                // A missing user counts as non-admin and sees the note.
                if (app.session.user.value?.admin != true)
                    Text(t("zonesByAdmin"), color = Palette.muted, fontSize = 12.sp)
                // Step two appears only after a zone is picked; a chosen form code is kept when
                // the zone changes.
                if (pickedZone != null) {
                    Text("2. ${t("whatRecording")}".uppercase(Locale.ROOT),
                        color = Palette.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each entry type becomes a chip, and tapping one makes its code the only
                        // selection.
                        app.repo.forms.entryTypes.forEach { ty ->
                            FilterChip(
                                selected = formCode.value == ty.code,
                                onClick = { formCode.value = ty.code }, label = { Text(ty.label) },
                            )
                        }
                    }
                }
            }
        },
    )
}
