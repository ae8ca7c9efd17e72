/*
 * Text lambdas for an update prompt: its title and the label for postponing.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsUpdatePrompt {
    /**
     * The title is looked up with t("updateTitle") and drawn semi-bold.
     */
    var updateTitleText: @Composable (() -> Unit) = {
        Text(
            text = t("updateTitle"),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The RowScope receiver lets this be passed as button content.
     */
    var laterLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = t("later"))
    }
}
