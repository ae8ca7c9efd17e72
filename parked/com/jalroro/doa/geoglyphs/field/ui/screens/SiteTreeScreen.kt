package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.localApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.localLang
import com.jalroro.doa.geoglyphs.field.ui.t
import com.jalroro.doa.geoglyphs.field.ui.tr
import kotlinx.coroutines.launch

/**
 * Site tree below [rootId]: every node indented by its depth, ETHNO groups sorted
 * before the other children. Closed nodes are kept locally and only hide their
 * subtree on this screen.
 */
@Composable
fun SiteTreeScreen(rootId: String, onBack: () -> Unit, open: (String) -> Unit) {
    val app = localApp.current
    val lang = localLang.current
    val changes by app.repo.changes.collectAsState()
    var nodes by remember { mutableStateOf<List<Node>>(emptyList()) }
    val root = remember { mutableStateOf<FormRecord?>(null) }
    // Per-node dialogs.
    var claimOf by remember { mutableStateOf<FormRecord?>(null) }
    var addChildOf by remember { mutableStateOf<FormRecord?>(null) }
    var deletedMsg by remember { mutableStateOf<FormRecord?>(null) }
    var closed by remember { mutableStateOf(setOf<String>()) }
    val user = app.session.user.collectAsState().value
    val isAdmin = user?.admin == true
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val actor = app.repo.actor

    // Opens a node the actor may see, offers a claim where allowed, else tells why not.
    fun tap(f: FormRecord) {
        // Claiming is offered only when the actor can neither view nor open the node in limited
        // form.
        if (Access.canView(f.access, actor) || Access.canOpenLimited(f.access, actor)) open(f.id)
        else if (Access.canClaim(f.access, actor)) claimOf = f
        else scope.launch { snack.showSnackbar(tr(lang, "noAccess")) }
    }

    fun add(parent: FormRecord, type: String, entry: String? = null) = scope.launch {
        runCatching { app.repo.addChild(parent, type, entry) }
            .onSuccess { open(it.id) }
            .onFailure { snack.showSnackbar(Api.message(it)) }
    }

    // Reruns whenever the repository reports a change or a subtree is closed or opened, rebuilding
    // the whole list from the root.
    LaunchedEffect(changes, closed) {
        root.value = app.repo.get(rootId)
        val out = mutableListOf<Node>()

        // Adds the node, then its children depth-first unless the node is closed.
        suspend fun walk(node: FormRecord, depth: Int) {
            // ETHNO children sort first because false orders before true; ties and all other types
            // then sort by code.
            val kids = app.repo.children(node.id).sortedWith(
                compareBy({ it.type != "ETHNO" }, { it.code }),
            )
            // The child count is taken before the closed check, so a closed node still reports how
            // many direct children it hides.
            out += Node(node, depth, kids.size)
            // A closed node keeps its own row; only its descendants are left out.
            if (node.id in closed) return
            for (kid in kids) walk(kid, depth + 1)
        }

        // If the root cannot be loaded, the list stays empty.
        root.value?.let { walk(it, 0) }
        // The list is replaced in one step, so the screen never shows a partly built tree.
        nodes = out
    }

    Screen(
        title = root.value?.title ?: t("sites"),
        subtitle = root.value?.code,
        onBack = onBack,
        snackbar = snack,
    ) { mod ->
        LazyColumn(mod, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Shown only while the root is still a draft.
            if (root.value?.stage?.name == "DRAFT") item { }
            // Keying rows by id keeps each row's state when the list is rebuilt.
            items(nodes, key = { it.form.id }) { node ->
                Row(
                    Modifier.fillMaxWidth().padding(start = (node.depth * 20).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).clickable { tap(node.form) }.padding(10.dp)) {
                        Text(
                            buildString {
                                if (node.depth > 0) append("↳ ")
                                append(node.form.title)
                            },
                        )
                        Text(node.form.code + " · [${node.form.type}]", fontSize = 12.sp)
                    }
                    // Per-node actions: close/open the subtree, add a child, admin delete.
                    if (node.childCount > 0) {
                        // A new set is assigned rather than changed in place, so the effect keyed
                        // on it runs again.
                        TextButton(onClick = { closed = if (node.form.id in closed) closed - node.form.id else closed + node.form.id }) {
                            // "[+n]" counts direct children only, not all descendants.
                            Text(if (node.form.id in closed) "[+" + node.childCount + "]" else "[-]")
                        }
                    }
                    TextButton(onClick = { addChildOf = node.form }) { Text("+") }
                    if (isAdmin) {
                        TextButton(onClick = { deletedMsg = node.form }) { Text("×") }
                    }
                }
            }
        }
    }
    deletedMsg?.let { tomb ->
        val deletedN = t("deletedN")
        AdminDeleteDialog(tomb, { deletedMsg = null }) { count ->
            deletedMsg = null
            // Deleting the root leaves nothing to show here, so the screen is left; otherwise the
            // deleted count is reported.
            if (tomb.id == rootId) onBack() else scope.launch { snack.showSnackbar("$deletedN $count") }
        }
    }
    claimOf?.let { f ->
        AlertDialog(
            onDismissRequest = { claimOf = null },
            confirmButton = { TextButton({
                // The dialog closes before the claim starts, and the node stays captured in the
                // launched job.
                claimOf = null
                scope.launch {
                    runCatching { app.repo.claim(f) }
                        .onSuccess { open(f.id) }
                        .onFailure { snack.showSnackbar(Api.message(it)) }
                }
            }) { Text(t("claim")) } },
            dismissButton = { TextButton({ claimOf = null }) { Text(t("cancel")) } },
            title = { Text(f.title) },
            text = { Text(f.code + "\n\n" + t("claim") + "?") },
        )
    }
    addChildOf?.let { parent ->
        // Pick the entry type of the new child.
        AlertDialog(
            onDismissRequest = { addChildOf = null },
            confirmButton = { },
            dismissButton = { TextButton({ addChildOf = null }) { Text(t("cancel")) } },
            title = { Text("+") },
            text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                app.repo.forms.entryTypes.forEach { et ->
                    Text(
                        et.label + "  (${et.code})",
                        Modifier.fillMaxWidth().clickable {
                            // The picker closes at once; the new child opens only if the add
                            // succeeds, and a failure shows a snackbar.
                            addChildOf = null
                            add(parent, "ENTRY", et.code)
                        }.padding(vertical = 12.dp), fontSize = 16.sp,
                    )
                }
            } },
        )
    }
}
