/*
 * Full-screen Compose screen that explains what a VPN connection does and asks for consent before
 * the system VPN permission step. The public composable keeps one piece of state, the policy
 * document being viewed. While it is set, the policy viewer replaces the whole screen. Otherwise
 * it shows a heading, an intro, one bullet per VPN_NOTICE_POINTS entry drawn by DisclosurePoint, a
 * Privacy and Terms button, and the accept and cancel actions. The accept and cancel buttons only
 * invoke the caller's callbacks, so starting the connection and closing the sheet are left to the
 * caller.
 */
package com.eldetra.app.jipjip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Plain-language VPN disclosure + consent gate.
 *
 * Shown right before the system VPN permission dialog — app disclosure first,
 * then the OS permission, then connection. The user must tap
 * "Agree and Connect" to proceed; nothing connects until they agree.
 */
@Composable
fun VpnDisclosureSheet(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // In-app viewer for the full Privacy/Terms docs from the disclosure.
    // Back returns to the disclosure, not out of Jip.
    var viewing by remember { mutableStateOf<PolicyDocument?>(null) }
    // Registered before the early return, so it stays in composition in both modes. With a
    // document open, back clears viewing and redraws the disclosure instead of dismissing;
    // otherwise it behaves like Cancel.
    BackHandler(enabled = true) {
        if (viewing != null) viewing = null else onDismiss()
    }
    // The early return skips the Box entirely, so the remembered scroll state below leaves
    // composition. Coming back from the viewer therefore shows the disclosure scrolled to the top
    // again.
    viewing?.let {
        PolicyDocumentScreen(document = it, onBack = { viewing = null })
        return
    }
    // The gradient fills the whole screen behind the system bars, while safeDrawing padding keeps
    // the text and buttons clear of status bars, navigation bars and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(JipJipColors.bgTop, JipJipColors.bgBottom)))
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Single scrollable column: long content scrolls, and the Agree/Cancel
        // actions follow the points in the same scroll flow instead of being
        // pinned over the disclosure text.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp),
        ) {
            // The heading semantics let screen readers treat this line as a heading and jump to
            // it.
            Text(
                "Before you connect",
                modifier = Modifier.semantics { heading() },
                color = JipJipColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Connecting creates a VPN tunnel. Android will ask for VPN permission next \u2014 here is what that permission is for and what happens to your data.",
                color = JipJipColors.textSecondary, fontSize = 15.sp, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(18.dp))

            // Each entry is destructured into a title and body, so entries must provide component1
            // and component2, as a Pair does. With an empty list no bullets are drawn, and the
            // spacer and buttons follow the intro directly.
            for ((title, body) in PolicyTexts.VPN_NOTICE_POINTS) {
                DisclosurePoint(title = title, body = body)
            }
            Spacer(Modifier.height(6.dp))

            // Opens the Privacy document in the in-app viewer.
            OutlinedButton(
                onClick = { viewing = PolicyDocument.PRIVACY },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(
                    "Privacy and Terms",
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.height(18.dp))
            Text(
                "Tapping Agree and Connect means you agree to this data handling for your VPN connection.",
                color = JipJipColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(20.dp))

            // onAccept is passed through unchanged. The sheet has no state of its own for hiding,
            // so it stays on screen until the caller stops composing it.
            Button(
                onClick = onAccept,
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
                    "Agree and Connect",
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Cancel reaches the same onDismiss as a system back press made while no document is
            // open.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text(
                    "Cancel",
                    color = JipJipColors.textSecondary, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(22.dp))
        }
    }
}

/**
 * Draws one bullet row: a 7dp primary-colored dot next to a bold title with its body text below.
 * With a 20sp line height, the 7dp top padding puts the dot near the middle of the first title
 * line at default font scale, since (20 − 7) / 2 ≈ 6.5.
 */
@Composable
private fun DisclosurePoint(title: String, body: String) {
    // Top alignment keeps the dot level with the title when the body wraps over several lines. The
    // bottom padding separates consecutive points.
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.Top) {
        Spacer(
            Modifier
                .padding(top = 7.dp, end = 12.dp)
                .size(7.dp)
                .clip(CircleShape)
                .background(JipJipColors.primary),
        )
        // fillMaxWidth inside the Row takes the width left after the dot, so long titles and
        // bodies wrap instead of overflowing.
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(title, color = JipJipColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Spacer(Modifier.height(3.dp))
            Text(body, color = JipJipColors.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}
