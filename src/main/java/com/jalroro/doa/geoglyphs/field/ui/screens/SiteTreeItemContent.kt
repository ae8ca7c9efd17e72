/*
 * Builds the content of each site-tree row for a lazy list: SiteTreeItemContent returns an item
 * lambda that looks up the node at the given index and draws an indented row, followed by "+
 * child" chips from ChildChips. Taps are sent to helpers: a row tap goes to rowClick, an arrow tap
 * to toggleExpand, the delete button to requestDelete, and a chip tap to addTreeChild or entryFor.
 * The caller owns the shared MutableState holders (nodes, closed, deleteFor, entryFor, claimFor).
 * This code reads some of them and passes them to those helpers, so changes land in the caller's
 * state.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Actor
import com.jalroro.doa.geoglyphs.field.ui.FormThumb
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.StageChip
import com.jalroro.doa.geoglyphs.field.ui.t

import kotlinx.coroutines.CoroutineScope

/**
 * Indentation step per tree level. A node at depth 3 starts 48 dp in, and its child chips are
 * indented one more step, to 64 dp.
 */
private const val INDENT = 16 // dp per depth level

/**
 * Item content of the site tree.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun SiteTreeItemContent(
    items: List<Node>,
    actor: Actor,
    app: FieldApp,
    nodes: MutableState<List<Node>>,
    closed: MutableState<Set<String>>,
    onOpen: (String) -> Unit,
    deleteFor: MutableState<FormRecord?>,
    isAdmin: Boolean,
    entryFor: MutableState<FormRecord?>,
    snack: SnackbarHostState,
    lang: String,
    claimFor: MutableState<FormRecord?>,
    scope: CoroutineScope,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val node = items[index]
    val form = node.form
    val mine = form.ownerId == actor.id
    val viewable = Access.canView(form.access, actor) || Access.canOpenLimited(form.access, actor)
    Column(modifier = Modifier.padding(start = (node.depth * INDENT).dp)) {
        // Forms owned by the actor get the surface colour and all others get surface2. Because
        // clickable comes before padding, the padded area is also part of the tap target.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (mine) Palette.surface else Palette.surface2)
                .clickable {
                    rowClick(
                        form,
                        actor,
                        onOpen,
                        scope,
                        claimFor,
                        snack,
                        lang
                    )
                }
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // A node counts as collapsed only if it has children and its id is in closed. A leaf
            // draws a blank in the fixed 22 dp column so titles stay aligned with those of parent
            // nodes.
            val collapsed = node.kids > 0 && closed.value.contains(form.id)
            // The arrow has its own clickable, which is enabled only when the node has children.
            // Tapping it calls toggleExpand instead of the row's click, so expanding a node does
            // not open the form.
            Text(
                text = if (node.kids == 0) " " else if (collapsed) "▸" else "▾",
                color = Palette.muted,
                fontSize = 18.sp,
                modifier = Modifier
                    .width(22.dp)
                    .clickable(
                        enabled = node.kids > 0,
                        onClick = { toggleExpand(form, closed) })
            )
            FormThumb(form, 44.dp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = form.title,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp
                )
                // Only the non-null parts are joined with " · ". The owner name is dropped for the
                // actor's own forms, and the child count is dropped when it is zero. For example,
                // code "A-12", type title "Zone" and three children give "A-12 · Zone · 3 ▾".
                Text(
                    text = listOfNotNull(
                        form.code,
                        app.repo.forms.form(form.type).title,
                        form.ownerName.takeIf { !mine },
                        node.kids.takeIf { it > 0 }?.let { "$it ▾" }
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // The lock shows only when the actor cannot view the form, cannot open it in limited
            // mode and cannot claim it.
            if (!viewable && !Access.canClaim(form.access, actor)) {
                Icon(
                    Icons.Filled.Lock, contentDescription = null,
                    tint = Palette.muted,
                    modifier = Modifier.size(16.dp)
                )
            }
            Spacer(Modifier.width(6.dp))
            StageChip(form.stage)
            // Only admins get a delete button. It passes the form to requestDelete together with
            // the deleteFor state.
            if (isAdmin) {
                IconButton(
                    onClick = { requestDelete(form, deleteFor) }
                ) { deleteIcon() }
            }
        }
        // "+ child" chips for the child types the actor may create.
        val kids = app.repo.forms.children[form.type].orEmpty()
            .filter { Access.canCreate(it, actor.role, isAdmin) }
        // Chips appear only if at least one child type passes Access.canCreate for the actor's
        // role, and never under a PREFORM node.
        if (kids.isNotEmpty() && form.type != "PREFORM") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(start = INDENT.dp, top = 4.dp)
            ) {
                ChildChips(
                    kids,
                    form,
                    scope,
                    app,
                    onOpen,
                    nodes,
                    entryFor,
                    snack
                )
            }
        }
    }
}

/**
 * One "+ child" chip per allowed type: an entry first asks for its type through [entryFor], the
 * others are added at once and opened. A parent holds one cultural-practices form (its code has no
 * serial), so that chip hides once the tree shows one under [form].
 */
@Composable
internal fun ChildChips(
    kids: List<String>,
    form: FormRecord,
    scope: CoroutineScope,
    app: FieldApp,
    onOpen: (String) -> Unit,
    nodes: MutableState<List<Node>>,
    entryFor: MutableState<FormRecord?>,
    snack: SnackbarHostState,
) {
    // The ETHNO check scans only the nodes currently held in nodes.value. return@forEach skips
    // just this type, and the loop continues with the remaining types.
    kids.forEach { type ->
        if (type == "ETHNO" && nodes.value.any { it.form.parentId == form.id && it.form.type == type }) return@forEach
        // ENTRY does not create anything here: it stores the parent in entryFor, and the caller
        // reacts to that. Every other type goes straight to addTreeChild with null as its fifth
        // argument.
        AssistChip(
            onClick = {
                if (type == "ENTRY") entryFor.value = form
                else addTreeChild(scope, app, form, type, null, onOpen, snack)
            },
            // LOCALITY → "addLocality", ZONE → "addZone", ENTRY → "addEntry", ETHNO → "addEthno".
            label = { Text(t("add" + type.lowercase().replaceFirstChar { it.uppercase() })) },
            leadingIcon = addIcon,
        )
    }
}
