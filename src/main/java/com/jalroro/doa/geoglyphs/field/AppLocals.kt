package com.jalroro.doa.geoglyphs.field

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Moved from MainActivity.2.kt ahead of the screens; they join MainActivity.kt with AppNav.
/** The application instance, available app-wide; must be provided before use. */
val LocalApp = staticCompositionLocalOf<FieldApp> { error("no app") }
/**
 * Reads as offline when no value is provided.
 */
val LocalOnline = staticCompositionLocalOf<StateFlow<Boolean>> { MutableStateFlow(false) }
