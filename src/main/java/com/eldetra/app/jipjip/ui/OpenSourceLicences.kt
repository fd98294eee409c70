/*
 * Reads the bundled licence text asset on an IO thread and shows it in a height-capped, scrollable
 * alert dialog, with a placeholder until the read finishes and a fallback message if it fails. The
 * only shared state is the nullable string held in composition: the effect writes it once and the
 * dialog body reads it.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asset name of the open-source licence notices. */
const val LICENCE_ASSET = "open_source_licences.txt"

/**
 * Shows the open-source licence notices bundled as an app asset, loaded off the
 * main thread into a scrollable dialog.
 */
@Composable
internal fun OpenSourceLicencesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null means the read has not finished yet; remember keeps the value across recompositions for
    // as long as the dialog stays composed.
    var licences by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the effect starts once each time the dialog enters composition and is
    // cancelled if it leaves, so reopening the dialog reads the asset again.
    LaunchedEffect(Unit) {
        // The blocking read runs on the IO dispatcher, and the result is assigned back in the
        // effect's own context, which triggers recomposition.
        licences = withContext(Dispatchers.IO) {
            try {
                context.assets.open(LICENCE_ASSET).bufferedReader().use { it.readText() }
            } catch (e: Throwable) {
                // Show a fallback message instead of an empty dialog if the asset can't be read.
                "The licence notices could not be read from this build.\n\n" +
                    "Please contact support@vpnapp.example and we will send them to you."
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Open-source licences") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = licences ?: "Loading…",
                    fontSize = 11.sp,
                    color = JipJipColors.textSecondary,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 15.sp,
                )
            }
        },
    )
}
