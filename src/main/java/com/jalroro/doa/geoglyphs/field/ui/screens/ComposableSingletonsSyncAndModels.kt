/*
 * Holds five composable lambdas, each placing one Text in a RowScope with the string that t
 * returns for its key; each lambda is created once with the object, and all callers share it.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalroro.doa.geoglyphs.field.ui.t

/**
 * Shared composable button contents for SyncAndModels, each showing one translated label.
 */
internal object ComposableSingletonsSyncAndModels {
    val useLabel: @Composable RowScope.() -> Unit = {
        Text(t("use"))
    }

    /**
     * Looks up the key discardMine, not a plain discard key.
     */
    val discardLabel: @Composable RowScope.() -> Unit = {
        Text(t("discardMine"))
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(t("delete"))
    }

    val downloadLabel: @Composable RowScope.() -> Unit = {
        Text(t("download"))
    }

    val importFileLabel: @Composable RowScope.() -> Unit = {
        Text(t("importFile"))
    }
}
