package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.auth.JipJipDeviceInfo
import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.DiagnosticCategory
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.NodeHealth
import com.eldetra.app.jipjip.model.VpnNode

/**
 * Immutable snapshot the UI renders, plus the rules derived from it.
 */
data class JipJipUiState(
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val nodes: List<VpnNode> = emptyList(),
    val nodesLoaded: Boolean = false,
    /** True once a node load has been attempted (success OR failure). */
    val nodesAttempted: Boolean = false,
    val selectedNode: VpnNode? = null,
    val account: Account = Account.GUEST,
    val entitlement: Entitlement = Entitlement.FREE_DEFAULT,
    /** Exit IP reported for the current route; null when unknown. */
    val exitIp: String? = null,
    val checkingExitIp: Boolean = false,
    val engineMode: String = "mock",
    val reconnectCount: Int = 0,
    /** Whether this device's processor is supported. */
    val deviceSupported: Boolean = true,
    val errorMessage: String? = null,
    val screen: JipJipScreen = JipJipScreen.HOME,
    /** True when a real backend is wired. */
    val backendMode: Boolean = false,
    val loggedIn: Boolean = false,
    val authBusy: Boolean = false,
    val authError: String? = null,
    val authMode: AuthMode = AuthMode.SIGN_IN,
    /** Holds the PENDING verification email, never a verified identity. */
    val pendingVerifyEmail: String? = null,
    val verifyBusy: Boolean = false,
    val verifyError: String? = null,
    /** Seconds until another verification send is allowed. */
    val resendSecondsLeft: Int = 0,
    /** Session revoked or expired. */
    val sessionExpired: Boolean = false,
    /** An entitlement refresh is in flight. */
    val accountRefreshing: Boolean = false,
    /** Last refresh failure copy, or NULL. */
    val accountRefreshError: String? = null,
    /** TRUE once the BACKEND has confirmed the plan this session. */
    val entitlementConfirmed: Boolean = false,
    /** Plan shown came from the CACHED session. */
    val entitlementFromCache: Boolean = false,
    /** Start-up restore in flight. */
    val booting: Boolean = true,
    /** Device limit for this plan (null until known). */
    val deviceLimit: Int? = null,
    /** Ids connect walked in the last attempt, in order. */
    val attemptedNodeIds: List<String> = emptyList(),
    /** TRUE → best route chosen automatically; FALSE → user chose a region. */
    val autoSelected: Boolean = true,
    val diagnostic: DiagnosticCategory? = null,
    /** TRUE when the connected route came from the backup entry. */
    val connectedViaBackupEntry: Boolean = false,
    /** The node the live tunnel is connected to. */
    val connectedNode: VpnNode? = null,
    /** Forgot-password stage: email the reset was requested for. */
    val pendingResetEmail: String? = null,
    val resetBusy: Boolean = false,
    val resetError: String? = null,
    /** Post-reset banner on Sign in. */
    val resetNotice: String? = null,
    /** Devices screen open state + cached list + action state. */
    val showDevices: Boolean = false,
    val devices: List<JipJipDeviceInfo> = emptyList(),
    val devicesLoading: Boolean = false,
    val devicesError: String? = null,
    val revokingDeviceId: String? = null,
    val devicesNotice: String? = null,
    /** Delete-account sheet state. */
    val showDeleteAccount: Boolean = false,
    val deleteBusy: Boolean = false,
    val deleteError: DeleteError? = null,
    /** VPN disclosure dialog visibility. */
    val showVpnDisclosure: Boolean = false,
    val termsAccepted: Boolean = false,
    val termsDeclined: Boolean = false,
) {
    /** Counts only NON-revoked devices. */
    val liveDeviceCount: Int get() = devices.count { !it.revoked }

    /** More live devices than the plan allows. */
    val overDeviceLimit: Boolean
        get() = devices.isNotEmpty() &&
            liveDeviceCount > entitlement.maxDevices

    /**
     * Shows "Checking your plan…" while backend entitlement is neither
     * confirmed nor cached; otherwise the plan's speed.
     */
    val speedCaption: String
        get() = when {
            // A cached plan is enough to show its speed before the backend confirms it. Outside
            // backend mode the speed is always shown.
            backendMode && !entitlementConfirmed && !entitlementFromCache ->
                "Checking your plan…"
            else -> entitlement.speedDisplay
        }

    /**
     * Header account row label. A signed-in session whose account has not
     * loaded shows a retry-able label instead of the guest text.
     */
    val accountRowLabel: String
        get() = when {
            account.isLoaded -> account.emailOrId
            // Reached only when the account has not loaded, so a loaded account always shows its
            // email or id even while signed in.
            loggedIn -> "Signed in — tap to load your account"
            else -> account.emailOrId
        }

    /** Signed in to the backend but the account has not loaded yet. */
    val accountNeedsRetry: Boolean
        get() = backendMode && loggedIn && !account.isLoaded

    /** Plan text is shown only once backend entitlement is known. */
    val planKnown: Boolean
        get() = !backendMode || entitlementConfirmed ||
            (entitlementFromCache && accountRefreshError != null)

    // Shows "—" until the plan is known. A cached plan counts only after a refresh has failed,
    // while speedCaption already shows the cached speed during the refresh.
    val planLabel: String
        get() = if (planKnown) entitlement.plan.displayName else "—"

    /** Node-gated actions are known only once a node load has completed. */
    val nodesKnown: Boolean
        get() = !backendMode || nodesLoaded

    /** Restoring / Synced / SignedOut / Failed / Syncing presentation. */
    val accountSync: AccountSync
        get() = when {
            !backendMode -> AccountSync.SYNCED
            // Booting outranks the signed-out check, so a session being restored at start-up is
            // not shown as signed out.
            booting -> AccountSync.RESTORING
            !loggedIn -> AccountSync.SIGNED_OUT
            // Checked before accountRefreshError, so an error left over from an earlier refresh
            // still reads SYNCED once the plan is confirmed.
            entitlementConfirmed -> AccountSync.SYNCED
            accountRefreshError != null -> AccountSync.FAILED
            else -> AccountSync.SYNCING
        }

    /** Notice shown when the connected route came from the backup entry. */
    val backupEntryNotice: String?
        get() = if (connectedViaBackupEntry && status == ConnectionStatus.CONNECTED) {
            "Connected using the backup route."
        } else {
            null
        }

    /** User-facing message for the current network diagnosis, if any. */
    val carrierNoticeMessage: String?
        get() = when {
            // Specific categories are checked before the isCarrierPath fallback, so their fixed
            // copy wins over userMessage. Any other category that is not a carrier path gives
            // null.
            diagnostic == DiagnosticCategory.CARRIER_TLS_BLOCKED ->
                "Your current network may be blocking secure connections. " +
                    "Try Wi-Fi or another SIM."
            diagnostic == DiagnosticCategory.API_UNREACHABLE ->
                "Can't reach JipJip right now — check your connection and try again."
            diagnostic == DiagnosticCategory.NO_INTERNET ->
                "This device has no internet connection right now."
            diagnostic != null && diagnostic.isCarrierPath -> diagnostic.userMessage
            else -> null
        }

    // Derived from nodes/selection and the current status.

    val isConnected: Boolean get() = status == ConnectionStatus.CONNECTED

    /** Whether the engine routes device traffic. */
    val engineRoutesTraffic: Boolean get() = engineMode == "vpnservice"

    // Keeps the order of nodes, which decides ties in recommendedNode.
    val selectableNodes: List<VpnNode> get() = nodes.filter { it.isSelectable }

    /**
     * Auto Recommended: lowest-priority healthy selectable node, else the
     * lowest-priority selectable node.
     */
    val recommendedNode: VpnNode?
        get() {
            val healthy = selectableNodes.filter { it.health == NodeHealth.HEALTHY }
            // Lower priority wins, and ties go to the first node in list order. For example,
            // healthy priorities 5 and 3 give the node with 3. With no healthy node, the lowest
            // priority among all selectable nodes is used. With no selectable node the result is
            // null.
            return healthy.minByOrNull { it.priority }
                ?: selectableNodes.minByOrNull { it.priority }
        }

    /**
     * True when the USER explicitly pinned a region that is currently
     * not selectable.
     */
    val pinnedRegionUnavailable: Boolean
        get() = !autoSelected && selectedNode != null && !selectedNode.isSelectable

    /** Subtitle under Auto/Manual on Servers. */
    val selectionSubtitle: String
        get() = if (autoSelected) "Best for your network" else "Recommended for Myanmar"

    /** Why Connect is disabled, or null when it may be enabled. */
    val connectDisabledReason: String?
        get() = when {
            // Order sets priority: an unsupported processor hides every other reason.
            !deviceSupported -> "This device's processor isn't supported yet."
            backendMode && !loggedIn -> "Sign in to load servers."
            status == ConnectionStatus.LOADING_NODES -> "Loading servers…"
            status == ConnectionStatus.STALE_SYSTEM_VPN ->
                "A system VPN is active — tap the orb to stop it."
            // Covers the window before the first node load starts, whatever the status shows.
            backendMode && !nodesAttempted -> "Loading servers…"
            // A failed load prefers the network diagnosis when there is one.
            backendMode && !nodesLoaded -> carrierNoticeMessage ?: "Couldn't load servers — tap Refresh servers."
            // Also reached when nodes exist but none of them is selectable.
            selectableNodes.isEmpty() -> "No servers available yet."
            // Checked before the null-selection case. When this is true, selectedNode is non-null,
            // and the user is steered back to Auto rather than told to pick a server.
            pinnedRegionUnavailable -> "This region is currently unavailable. Use Auto Recommended."
            selectedNode == null ->
                "Open Servers and pick one."
            else -> null
        }

    // A null reason is not enough, because a busy status or one needing teardown also blocks
    // Connect.
    val canConnect: Boolean
        get() = connectDisabledReason == null && !status.isBusy && !status.needsTeardown

    // Does not depend on connectDisabledReason, so teardown stays available even when Connect is
    // disabled for another reason.
    val canTeardown: Boolean get() = status.needsTeardown
}
