package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.AdminUser

import kotlinx.coroutines.CoroutineScope

internal class PeopleTabItemContent(
    private val `$items`: List<AdminUser>,
    private val `$picked`: SnapshotStateList<String>,
    private val `$scope`: CoroutineScope,
    private val `$app`: FieldApp,
    private val `$snack`: SnackbarHostState,
    private val `$users`: SnapshotStateList<AdminUser>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val items = `$items`
        val picked = `$picked`
        val scope = `$scope`
        val app = `$app`
        val snack = `$snack`
        val users = `$users`

        val user = items[index]
        // Toggling checks picked before adding, so this row never adds the same id twice. Role and
        // tier edits both call change, and each passes null for the value it does not set.
        UserRow(
            user = user,
            isChecked = picked.contains(user.id),
            onToggle = {
                if (picked.contains(user.id)) picked.remove(user.id) else picked.add(user.id)
            },
            onRoleChange = { roles ->
                change(scope, app, users, snack, user, roles, null)
            },
            onTierChange = { enabled ->
                change(scope, app, users, snack, user, null, enabled)
            },
        )
    }
}
