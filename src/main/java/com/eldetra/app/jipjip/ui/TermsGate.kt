/*
 * Shows a consent screen with the JipJip heading, a short explanation and two buttons that open
 * the Terms of Service and the Privacy Policy, and reports the user's choice to its caller through
 * onAgree or onNotNow. The only state is openDocument, which is held in TermsGate. The link
 * buttons set it, and while it is non-null the gate swaps its whole content for
 * PolicyDocumentScreen. Back or Close clears it, which brings the gate back. Whether the
 * explanatory hint appears is decided by the caller through showNotNowHint, since the gate never
 * sets it itself.
 */
package com.eldetra.app.jipjip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Acceptance gate shown before the user can connect. It links to the Terms of
 * Service and the Privacy Policy, which open in-app, and reports the user's
 * choice through [onAgree] or [onNotNow].
 */
@Composable
fun TermsGate(
    onAgree: () -> Unit,
    onNotNow: () -> Unit,
    showNotNowHint: Boolean,
) {
    // A legal document opened from here is rendered in-app, so the user can
    // read the Terms and Privacy Policy before agreeing to anything.
    var openDocument by remember { mutableStateOf<PolicyDocument?>(null) }
    // The handler is always enabled, so system back is always consumed here and never leaves the
    // gate. With no document open the block does nothing, and the only ways out are the two
    // callbacks. PolicyDocumentScreen registers its own handler later in composition, and that one
    // takes precedence while a document is shown. Both paths end with openDocument set to null.
    BackHandler(enabled = true) {
        // Back always stays in the gate; from an open document it returns to
        // the gate itself.
        if (openDocument != null) openDocument = null
    }

    // This early return means that only one of the two screens is composed at a time. Because
    // rememberScrollState below is skipped while a document is open, its remembered value leaves
    // composition, so the gate scrolls back to the top when the user returns from a document.
    openDocument?.let { document ->
        PolicyDocumentScreen(document = document, onBack = { openDocument = null })
        return
    }

    // The scroll state is remembered per visit to the gate. See the early return above for why it
    // resets.
    val scrollState = rememberScrollState()
    // The safe-drawing insets are applied to the outer Box, so the gradient still fills the window
    // while the scrolling content stays clear of the system bars and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(JipJipColors.bgTop, JipJipColors.bgBottom)))
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // A vertical scroll lets the full text and both buttons stay reachable on short screens or
        // at large font scales, where they would otherwise be cut off.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "JipJip",
                color = JipJipColors.primary,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "Welcome to JipJip",
                color = JipJipColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "JipJip is a VPN. When you connect, this device's internet traffic travels through our servers so it can reach the internet.\n\nBefore you start, please read the Terms of Service and the Privacy Policy. You can open each one below.",
                color = JipJipColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )

            Spacer(Modifier.height(20.dp))
            // Terms/Privacy open in the local document viewer, readable before
            // agreeing or without ever agreeing.
            PolicyLinkButton(label = "Terms of Service") {
                // Setting the state triggers a recomposition, and the early return then shows the
                // Terms document in place of the gate.
                openDocument = PolicyDocument.TERMS
            }
            Spacer(Modifier.height(10.dp))
            PolicyLinkButton(label = "Privacy Policy") {
                // This works the same way as the Terms button, but opens the privacy document.
                openDocument = PolicyDocument.PRIVACY
            }

            Spacer(Modifier.height(22.dp))
            Text(
                text = "Tapping Agree and Continue means you accept the Terms of Service and confirm you have read the Privacy Policy.",
                color = JipJipColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )

            // The hint appears only when the caller passes true. Pressing "Not now" does not show
            // it directly; the caller must respond to onNotNow and pass the flag back in.
            if (showNotNowHint) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "You can read both documents without agreeing. JipJip cannot connect until the Terms are accepted, because connecting is what the Terms are about.",
                    color = JipJipColors.primary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }

            Spacer(Modifier.height(24.dp))
            // onAgree is handed straight to the button. The gate stores no acceptance itself, so
            // recording the agreement and moving past the gate are up to the caller.
            Button(
                onClick = onAgree,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = JipJipColors.primary,
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    text = "Agree and Continue",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.height(10.dp))
            // onNotNow is likewise passed through unchanged. The gate stays on screen unless the
            // caller removes it.
            TextButton(
                onClick = onNotNow,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text(
                    text = "Not now",
                    color = JipJipColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * In-app rendering of one of the two bundled legal documents.
 */
@Composable
fun PolicyDocumentScreen(document: PolicyDocument, onBack: () -> Unit) {
    // Back from a document screen calls the same onBack as the Close button, so both exits behave
    // the same. In TermsGate that clears openDocument.
    BackHandler(enabled = true) { onBack() }

    val scrollState = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(JipJipColors.bgTop)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title and body both come from the PolicyDocument value. This screen adds no text
            // of its own apart from the Close label.
            Text(
                text = document.title,
                color = JipJipColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(14.dp))
            // The whole body is rendered as a single Text inside the scrolling Column, so a
            // document of any length can be read by scrolling rather than being clipped.
            Text(
                text = document.body,
                color = JipJipColors.textSecondary,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(24.dp))
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    text = "Close",
                    color = JipJipColors.textPrimary,
                    fontSize = 15.sp,
                )
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Renders one full-width outlined button that runs onClick when tapped. The label is placed at the
 * start edge rather than in the centre.
 */
@Composable
private fun PolicyLinkButton(label: String, onClick: () -> Unit) {
    // Left-aligned label in a small font (15sp, matching the surrounding body).
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        // A button lays its content out in a centred row. This full-width Box with CenterStart
        // alignment pushes the label to the start edge, so that it lines up with the left-aligned
        // text around it.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = label,
                    color = JipJipColors.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
