/*
 * Holds the home screen's fixed pieces of composable content as lambdas stored in object
 * properties. Each is created once, so callers pass the same instance on every recomposition.
 * Receiver types match where each piece goes: RowScope for button content, LazyItemScope for lazy
 * list items, and no receiver for plain slots such as dialog titles. Every visible string is
 * fetched through t with a key at composition time, not stored here.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.SectionTitle
import com.jalroro.doa.geoglyphs.field.ui.t

// Shared composable content used by the home screen.
object ComposableSingletonsHomeScreen {

    /**
     * This icon sets a contentDescription because no text is drawn beside it, so accessibility
     * services need this label to announce it.
     */
    internal val syncIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Sync, contentDescription = t("sync"), tint = Palette.ink)
    }

    /**
     * Renders nothing, for slots that require a lambda but should stay empty.
     */
    internal val emptySlot: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches the material3 Button content slot, so these labels can be
     * passed directly as button content.
     */
    internal val newReportCancelLabel: @Composable RowScope.() -> Unit = {
        Text(t("cancel"))
    }

    internal val newReportTitle: @Composable () -> Unit = {
        Text(t("newReport"), style = MaterialTheme.typography.titleLarge)
    }

    /**
     * Meant for an item of a lazy list; the 4.dp top padding adds space above the header.
     */
    internal val myReportsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            t("myReports"),
            style = MaterialTheme.typography.titleLarge,
            color = Palette.ink,
            modifier = Modifier.padding(top = 4.dp)
        )
    }

    internal val noReportsInfo: @Composable LazyItemScope.() -> Unit = {
        InfoBox(t("noReports"))
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(t("continue"))
    }

    /**
     * The icon has a null description because the text after it carries the meaning. An 18.dp icon
     * plus a 6.dp spacer sit before the text, and maxLines = 1 keeps the label to one line.
     */
    internal val addNotesLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Mic, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(t("addNotes"), maxLines = 1)
    }

    internal val reviewLabel: @Composable RowScope.() -> Unit = {
        Text(t("review"))
    }

    /**
     * No size modifier is set, so this icon keeps the Icon default rather than the 18.dp used by
     * the other labels.
     */
    internal val newSightingLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(6.dp))
        Text(t("newSighting"))
    }

    internal val sitesHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(t("sites"))
    }

    internal val noSitesInfo: @Composable LazyItemScope.() -> Unit = {
        InfoBox(t("noSites"))
    }

    internal val reviewHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(t("review"))
    }

    internal val noReviewInfo: @Composable LazyItemScope.() -> Unit = {
        InfoBox(t("noReview"))
    }

    internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text(t("checkUpdates"))
    }

    /**
     * Two separate strings are joined with a spaced middle dot, people first and then siteList.
     */
    internal val adminLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AdminPanelSettings, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(t("people") + " \u00b7 " + t("siteList"))
    }

    internal val modelsLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Memory, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(t("models"))
    }

    internal val syncLabel: @Composable RowScope.() -> Unit = {
        Text(t("sync"))
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(t("signOut"))
    }

    /**
     * Draws the same text as signOutLabel but is kept as its own property for the confirm button.
     */
    internal val signOutConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(t("signOut"))
    }

    internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
        Text(t("cancel"))
    }

    /**
     * Has no receiver, so it fits a plain title slot.
     */
    internal val signOutTitle: @Composable () -> Unit = {
        Text(t("signOut"))
    }
}
