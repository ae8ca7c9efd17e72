/*
 * Builds a shared screen shell that stacks a header, status banners, the caller's content area, a
 * bottom bar and a footer over a backdrop. Screen reads the app, the connectivity flag, the
 * language and the repository change stream from composition locals. It recounts pending items
 * each time the change stream emits. The offline and sync banners appear only when their
 * conditions hold.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.LocalOnline

@Composable
fun Screen(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onSyncBar: (() -> Unit)? = null,
    snackbar: SnackbarHostState? = null,
    showLang: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    floating: @Composable () -> Unit = {},
    content: @Composable (Modifier) -> Unit
) {
    val app = LocalApp.current
    val online by LocalOnline.current.collectAsState()
    val lang by app.session.lang.collectAsState()

    val changes by app.repo.changes.collectAsState()
    // Starts at 0, so the sync bar stays hidden until the first count finishes.
    var pending by remember { mutableStateOf(0) }
    // Keyed on changes, so each new emission cancels any running count and starts a fresh one.
    LaunchedEffect(changes) {
        // The user is read directly here, so a sign-in alone does not restart the count, and a
        // signed-out user leaves pending at its last value.
        if (app.session.user.value != null) {
            // For example, 2 forms, 3 media and 1 action give pending 6; this local actions
            // shadows the parameter only inside this block.
            val (forms, media, actions) = app.repo.counts(); pending = forms + media + actions
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Backdrop()
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .imePadding()
        ) {
            AppHeader(
                title = title, subtitle = subtitle, onBack = onBack,
                lang = lang, onLang = { app.session.setLang(it) },
                showLang = showLang, actions = actions
            )

            if (app.session.user.value != null && !online) OfflineBanner()
            // The bar needs both a nonzero count and a callback to run when it is tapped.
            if (pending > 0 && onSyncBar != null) SyncBar(pending, onSyncBar)

            // weight(1f) gives the content all height left after the header, banners, bottom bar
            // and footer.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                content(Modifier.fillMaxSize())
                // Floating content pinned to the bottom end of the content area.
                Box(Modifier.align(Alignment.BottomEnd).padding(16.dp)) { floating() }
                // The snackbar is drawn after the content and the floating slot, so it sits on top
                // of both.
                snackbar?.let { SnackbarHost(it, Modifier.align(Alignment.BottomCenter)) }
            }
            bottomBar()
            BrandFooter()
        }
    }
}
