/*
 * Empty composable lambdas for slots that must be filled but draw nothing: one with a RowScope
 * receiver and two without.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsScaffold {
    // empty RowScope content
    var emptyRowContent: @Composable (RowScope.() -> Unit) = { }

    var emptyContent: @Composable (() -> Unit) = { }

    /**
     * A separate instance from emptyContent that also draws nothing.
     */
    var secondEmptyContent: @Composable (() -> Unit) = { }
}
