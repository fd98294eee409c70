/*
 * Shows a dialog of the account's non-revoked devices from a JipJipUiState and sends every action
 * back to JipJipViewModel: loadDevices to retry, revokeDevice to remove a device and closeDevices
 * to dismiss. DevicesSheet picks one body state (loading, error, empty or list) and gives each
 * live device to DeviceRow, which builds its text with deviceTitle and deviceSubtitle. While
 * state.revokingDeviceId is set, the Close button and outside dismissal do nothing and every row's
 * Remove is disabled. Removing the current device first opens a second confirmation dialog, held
 * in remembered local state, before revokeDevice is called.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldetra.app.jipjip.auth.JipJipDeviceInfo
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

/**
 * The registered-devices sheet: "N of M device slots in use" and the live devices
 * with a "This device" tag, a metadata subtitle and a remove button. It shows a
 * spinner while the list loads, an error when it can't, "No devices are
 * registered yet." when empty, and — when over the plan's cap — a danger note
 * saying connecting is blocked.
 */
@Composable
fun DevicesSheet(state: JipJipUiState, viewModel: JipJipViewModel) {
    // The current device waiting for confirmation before it is removed.
    var confirmingCurrent by remember { mutableStateOf<JipJipDeviceInfo?>(null) }

    // Tapping outside or pressing back closes the sheet only when no revoke is pending; otherwise
    // the request is ignored, in line with the disabled Close button below.
    AlertDialog(
        onDismissRequest = {
            if (state.revokingDeviceId == null) viewModel.closeDevices()
        },
        containerColor = JipJipColors.card,
        title = { Text(text = "Devices") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Both counts are read from state as given and shown in every body state,
                // including while loading or after an error.
                Text(
                    text = "${state.liveDeviceCount} of ${state.entitlement.maxDevices} device slots in use.",
                    color = JipJipColors.textSecondary,
                    fontSize = 14.sp,
                )

                // The warning depends only on this state flag; the two numbers above are not
                // compared here.
                if (state.overDeviceLimit) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "This account has more devices registered than your plan allows, so connecting is blocked. Remove the ones you no longer use.",
                        color = JipJipColors.danger,
                        fontSize = 13.sp,
                    )
                }

                Spacer(Modifier.height(14.dp))

                // The error is copied into a local val so the null check in the when can
                // smart-cast it to String for the Text below.
                val error = state.devicesError
                when {
                    // Branch order matters: the spinner appears only when loading with nothing to
                    // show, so a reload with devices already present keeps showing the error or
                    // the list.
                    state.devicesLoading && state.devices.isEmpty() -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                    // An error hides the list even when state.devices still holds entries.
                    error != null -> {
                        Text(text = error, color = JipJipColors.danger, fontSize = 13.sp)
                        TextButton(onClick = { viewModel.loadDevices() }) { Text(text = "Try again") }
                    }
                    // Only non-revoked entries count, so a list made up entirely of revoked
                    // devices shows the empty message, matching the filter in the else branch.
                    state.devices.none { !it.revoked } -> {
                        Text(
                            text = "No devices are registered yet.",
                            color = JipJipColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    else -> {
                        // canRevoke is false for every row while any revoke is pending, and
                        // isRevoking is true only for the row whose id matches, so that row alone
                        // swaps Remove for a spinner.
                        state.devices.filter { !it.revoked }.forEach { device ->
                            DeviceRow(
                                device = device,
                                isRevoking = state.revokingDeviceId == device.id,
                                canRevoke = state.revokingDeviceId == null,
                                onRemove = {
                                    if (device.isCurrent) {
                                        // Removing the current device asks for confirmation first.
                                        confirmingCurrent = device
                                    } else {
                                        // Devices other than the current one are revoked at once,
                                        // without confirmation.
                                        viewModel.revokeDevice(device)
                                    }
                                },
                            )
                            // The gap follows every row, including the last.
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }

                // The notice appears below whichever body branch ran, the error branch included.
                state.devicesNotice?.let { notice ->
                    Spacer(Modifier.height(10.dp))
                    Text(text = notice, color = JipJipColors.textSecondary, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.closeDevices() },
                enabled = state.revokingDeviceId == null,
            ) { Text(text = "Close") }
        },
    )

    // The confirmation is drawn over the sheet. Confirming clears confirmingCurrent before calling
    // revokeDevice, so the dialog closes at once. Cancel or dismiss only clears the local state,
    // and no request is made.
    confirmingCurrent?.let { device ->
        AlertDialog(
            onDismissRequest = { confirmingCurrent = null },
            containerColor = JipJipColors.card,
            title = { Text(text = "Remove this device?") },
            text = {
                Text(
                    text = "Removing this device disconnects the active VPN session on it, signs you out here, then removes the device from your account.",
                    color = JipJipColors.textSecondary,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingCurrent = null
                        viewModel.revokeDevice(device)
                    },
                ) { Text(text = "Disconnect & remove") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmingCurrent = null },
                ) { Text(text = "Cancel") }
            },
        )
    }
}

/**
 * One rounded card per device; the text column takes weight 1f, so a long name wraps instead of
 * pushing the Remove control off the row.
 */
@Composable
private fun DeviceRow(
    device: JipJipDeviceInfo,
    isRevoking: Boolean,
    canRevoke: Boolean,
    onRemove: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(JipJipColors.cardSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = deviceTitle(device),
                color = JipJipColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = deviceSubtitle(device),
                color = JipJipColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        // isRevoking takes precedence over canRevoke, which only dims and disables the Remove
        // text.
        Box(modifier = Modifier.padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
            if (isRevoking) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                // clickable comes before padding, so the 6dp padding is part of the touch target.
                Text(
                    text = "Remove",
                    color = if (canRevoke) JipJipColors.danger else JipJipColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable(enabled = canRevoke) { onRemove() }
                        .padding(6.dp),
                )
            }
        }
    }
}

/** The device's name, or a platform fallback, tagged when it is this device. */
fun deviceTitle(d: JipJipDeviceInfo): String {
    // A blank or whitespace-only name falls back to the platform, matched without regard to case.
    // For example, name " " with platform "Android" gives "Android device", and an unrecognised
    // platform gives "Device".
    val base = when {
        d.name.isNotBlank() -> d.name
        d.platform.equals("android", ignoreCase = true) -> "Android device"
        d.platform.equals("ios", ignoreCase = true) -> "iPhone"
        else -> "Device"
    }
    // For example, a current device named "Pixel" is titled "Pixel · This device".
    return if (d.isCurrent) "$base · This device" else base
}

/** "Last used <date> · v<version>", or "Last used: unknown" when neither is known. */
fun deviceSubtitle(d: JipJipDeviceInfo): String {
    // A numeric lastSeenEpochSeconds wins; the label is parsed only when it is null.
    val seconds = d.lastSeenEpochSeconds ?: parseIsoSeconds(d.lastSeenLabel)
    val lastUsed = seconds?.let {
        // Seconds are multiplied by 1000 because Date takes milliseconds. The date is formatted
        // with the default locale and the device's default time zone, so 0 gives "1 Jan 1970" in
        // UTC.
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(it * 1000))
    }
    // Blank versions are dropped, and "2.1" becomes "v2.1".
    val version = d.appVersion?.takeIf { it.isNotBlank() }?.let { "v$it" }
    // Only present parts are joined. With both parts the result is "Last used <date> · v2.1", with
    // only a version it is just "v2.1", and with neither the join is empty, so ifBlank supplies
    // the fallback.
    return listOfNotNull(lastUsed?.let { "Last used $it" }, version).joinToString(" · ")
        .ifBlank { "Last used: unknown" }
}

/** Parses an ISO-8601 timestamp into epoch seconds, or null when it can't be parsed. */
private fun parseIsoSeconds(iso: String): Long? {
    // A blank label returns null without trying either parser.
    if (iso.isBlank()) return null
    // Instant.parse is tried first and OffsetDateTime.parse second; runCatching turns each failure
    // into null, so an unparseable label yields null instead of throwing.
    return runCatching { Instant.parse(iso).epochSecond }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(iso).toInstant().epochSecond }.getOrNull()
}
