/*
 * Holds the capture screen's fixed composable lambdas as stored single instances, each reused on
 * every use, with visible and spoken labels looked up through t by key.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jalroro.doa.geoglyphs.field.ui.t

// Capture screen lambdas that capture nothing, shared as single instances
object ComposableSingletonsCaptureScreen {
   /**
    * Draws nothing and ignores the Modifier it is given.
    */
   internal val emptyContent: @Composable (Modifier) -> Unit = { }

   internal val notesHintText: @Composable () -> Unit = {
      Text(t("notesHint"))
   }

   /**
    * The RowScope receiver matches the content slot of Material3 buttons.
    */
   internal val addNoteButtonContent: @Composable RowScope.() -> Unit = {
      Text(t("addNote"))
   }

   internal val noteDeleteIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, contentDescription = t("delete"))
   }

   /**
    * A null contentDescription makes accessibility services treat the icon as decorative.
    */
   internal val playArrowIcon: @Composable () -> Unit = {
      Icon(Icons.Default.PlayArrow, contentDescription = null)
   }

   /**
    * Same icon and label as noteDeleteIcon, kept as a separate instance.
    */
   internal val mediaDeleteIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, contentDescription = t("delete"))
   }

   internal val applyButtonContent: @Composable RowScope.() -> Unit = {
      Text(t("apply"))
   }

   internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(t("cancel"))
   }

   internal val suggestionsTitle: @Composable () -> Unit = {
      Text(t("suggestions"))
   }
}
