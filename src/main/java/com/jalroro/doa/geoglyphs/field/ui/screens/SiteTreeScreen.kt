/*
 * Shows the tree below one root form as a flat, indented list and drives the claim, add-child and
 * delete dialogs from it. A LaunchedEffect walks the repository depth-first into a list of Node
 * values, and it reruns whenever the repository reports changes or the set of closed ids changes.
 * Each dialog is shown while its nullable state holds a form. Row content receives those state
 * holders, and the helpers below set them: rowClick sets claimOf, requestDelete sets deleteFor and
 * toggleExpand edits closed. Clearing a state hides its dialog again.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.addChild
import com.jalroro.doa.geoglyphs.field.data.claim
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Actor
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.LocalLang
import com.jalroro.doa.geoglyphs.field.ui.t
import com.jalroro.doa.geoglyphs.field.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Site tree below [rootId]: every node indented by its depth, ETHNO groups sorted
 * before the other children. Closed nodes are kept locally and only hide their
 * subtree on this screen.
 */
@Composable
fun SiteTreeScreen(rootId: String, onBack: () -> Unit, open: (String) -> Unit) {
    val app = LocalApp.current
    val lang = LocalLang.current
    // This value is used only as a LaunchedEffect key, so each new emission rebuilds the whole
    // tree.
    val changes by app.repo.changes.collectAsState()
    // The flattened tree in display order, replaced as a whole after each walk.
    val nodes = remember { mutableStateOf<List<Node>>(emptyList()) }
    val root = remember { mutableStateOf<FormRecord?>(null) }
    // Per-node dialogs.
    val claimOf = remember { mutableStateOf<FormRecord?>(null) }
    val addChildOf = remember { mutableStateOf<FormRecord?>(null) }
    val deleteFor = remember { mutableStateOf<FormRecord?>(null) }
    // Ids of collapsed nodes, held in remember only, so the set is lost when the screen leaves
    // composition.
    val closed = remember { mutableStateOf(setOf<String>()) }
    val user = app.session.user.collectAsState().value
    val isAdmin = user?.admin == true
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val actor = app.repo.actor

    // Shorthand that binds this screen's scope, app, open callback and snackbar to addTreeChild.
    fun add(parent: FormRecord, type: String, entry: String? = null) =
        addTreeChild(scope, app, parent, type, entry, open, snack)

    // Collapsing or expanding a node reruns the full walk, including every repository query,
    // because closed.value is a key.
    LaunchedEffect(changes, closed.value) {
        root.value = app.repo.get(rootId)
        val out = mutableListOf<Node>()

        // Adds the node, then its children depth-first unless the node is closed.
        suspend fun walk(node: FormRecord, depth: Int) {
            // Sorting by false before true puts ETHNO children first, then orders by code. For
            // example, children (other, "A") and (ETHNO, "B") come out as B, then A.
            val kids = app.repo.children(node.id).sortedWith(
                compareBy({ it.type != "ETHNO" }, { it.code }),
            )
            // The child count is recorded before the closed check, so a collapsed node still
            // reports how many children it has.
            out += Node(node, depth, kids.size)
            // A collapsed node stays in the list, but none of its descendants are visited.
            if (node.id in closed.value) return
            for (kid in kids) walk(kid, depth + 1)
        }

        // If the root is not found, out stays empty and the list is cleared.
        root.value?.let { walk(it, 0) }
        nodes.value = out
    }

    Screen(
        title = root.value?.title ?: t("sites"),
        subtitle = root.value?.code,
        onBack = onBack,
        snackbar = snack,
    ) { mod ->
        LazyColumn(mod, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Shown only while the root is still a draft.
            if (root.value?.stage?.name == "DRAFT") item(content = newPreformHelpItem)
            val list = nodes.value
            items(
                list.size,
                key = SiteTreeItemKey({ (it as Node).form.id }, list),
                contentType = SiteTreeItemContentType({ null }, list),
                itemContent = SiteTreeItemContent(list, actor, app, nodes, closed, open, deleteFor,
                    isAdmin, addChildOf, snack, lang, claimOf, scope),
            )
        }
    }
    // Deleting the root itself leaves nothing to show, so the screen goes back instead of
    // reporting the count.
    deleteFor.value?.let { form ->
        val deletedN = t("deletedN")
        AdminDeleteDialog(form, { deleteFor.value = null }) { count ->
            deleteFor.value = null
            if (form.id == rootId) onBack() else scope.launch { snack.showSnackbar("$deletedN $count") }
        }
    }
    claimOf.value?.let { f ->
        AlertDialog(
            onDismissRequest = { claimOf.value = null },
            confirmButton = { TextButton({
                // The dialog is cleared before the claim starts, so it closes at once and cannot
                // start a second claim while the first is still pending.
                claimOf.value = null
                scope.launch {
                    // The claimed form opens only after the claim succeeds. Any exception is
                    // turned into snackbar text.
                    runCatching { app.repo.claim(f) }
                        .onSuccess { open(f.id) }
                        .onFailure { snack.showSnackbar(Api.message(it)) }
                }
            }, content = claimLabel) },
            dismissButton = { TextButton({ claimOf.value = null }, content = cancelLabel) },
            title = { Text(f.title) },
            text = { Text(f.code + "\n\n" + t("claim") + "?") },
        )
    }
    // Each listed entry type closes the dialog and adds a child of type "ENTRY" that carries that
    // entry code.
    addChildOf.value?.let { parent ->
        // Pick the entry type of the new child.
        AlertDialog(
            onDismissRequest = { addChildOf.value = null },
            confirmButton = emptyItem,
            dismissButton = { TextButton({ addChildOf.value = null }, content = entryTypeCancelLabel) },
            title = entryTypeLabel,
            text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                app.repo.forms.entryTypes.forEach { et ->
                    Text(
                        et.label + "  (${et.code})",
                        Modifier.fillMaxWidth().clickable {
                            addChildOf.value = null
                            add(parent, "ENTRY", et.code)
                        }.padding(vertical = 12.dp), fontSize = 16.sp,
                    )
                }
            } },
        )
    }
}

// Opens a node the actor may see, offers a claim where allowed, else tells why not.
internal fun rowClick(
    f: FormRecord, actor: Actor, open: (String) -> Unit, scope: CoroutineScope,
    claimOf: MutableState<FormRecord?>, snack: SnackbarHostState, lang: String,
) {
    // The checks run in order. Viewing or limited opening wins, a claim is offered only when the
    // form cannot be opened, and otherwise the user gets a no-access message.
    if (Access.canView(f.access, actor) || Access.canOpenLimited(f.access, actor)) open(f.id)
    else if (Access.canClaim(f.access, actor)) claimOf.value = f
    else scope.launch { snack.showSnackbar(tr(lang, "noAccess")) }
}

// Adds a child under [parent] and opens it; a failure shows in the snackbar.
internal fun addTreeChild(
    scope: CoroutineScope, app: FieldApp, parent: FormRecord, type: String, entry: String?,
    open: (String) -> Unit, snack: SnackbarHostState,
) = scope.launch {
    // An exception thrown by addChild is caught here, and its Api.message text goes to the
    // snackbar instead of reaching the caller.
    runCatching { app.repo.addChild(parent, type, entry) }
        .onSuccess { open(it.id) }
        .onFailure { snack.showSnackbar(Api.message(it)) }
}

internal fun toggleExpand(form: FormRecord, closed: MutableState<Set<String>>) {
    // Flips membership, so id "x" is removed if present and added if absent. The new set triggers
    // the tree rebuild.
    closed.value = if (form.id in closed.value) closed.value - form.id else closed.value + form.id
}

/**
 * Setting a form here makes SiteTreeScreen show its AdminDeleteDialog.
 */
internal fun requestDelete(form: FormRecord, deleteFor: MutableState<FormRecord?>) {
    deleteFor.value = form
}
