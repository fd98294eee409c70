/*
 * Builds the app's Compose UI from the single state flow of JipJipViewModel. JipJipRoot collects
 * that state and picks one full-screen surface: the terms gate, the VPN disclosure, the sign-in
 * surface, or the drawer around the home content. It then layers the devices sheet and the delete
 * dialog over that surface. The composables below read JipJipUiState fields and pass user actions
 * to view-model methods. Remembered local state holds only UI details, such as whether sign-in is
 * open, which policy document is shown, and what has been typed into the forms. The permission
 * callback given to JipJipRoot is passed down to the connect and retry calls. The DrawScope
 * painters at the end draw stroke icons scaled to the canvas's smaller side.
 */
package com.eldetra.app.jipjip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.eldetra.app.jipjip.diagnostics.ConnectionReportAggregator
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.CountryFlag
import com.eldetra.app.jipjip.model.QuotaInfo
import com.eldetra.app.jipjip.model.VpnNode
import kotlinx.coroutines.launch

/**
 * The app's root: the terms gate until the terms are accepted, then the home screen in the
 * navigation drawer, with the VPN disclosure, the sign-in surface and the account dialogs over it.
 */
@Composable
fun JipJipRoot(viewModel: JipJipViewModel, requestPermission: ((Boolean) -> Unit) -> Unit) {
    // The State holder is kept as well as its value, because the drawer slot and the root content
    // receive the holder itself rather than this snapshot.
    val uiState = viewModel.state.collectAsState()
    // This is the snapshot for this composition, and every decision below reads it. Each new
    // emission from the flow recomposes the root.
    val state = uiState.value
    // Every resume lets the view model re-derive a status that may have gone stale meanwhile.
    LifecycleResumeEffect(viewModel) {
        // Runs each time the lifecycle reaches resumed, including the first resume after the root
        // enters composition.
        viewModel.onAppResume()
        OnPauseOrDisposeResult()
    }
    // A scope bound to this composition. Click handlers are not suspend functions, so they launch
    // drawer moves in it.
    val scope = rememberCoroutineScope()
    // One drawer state is shared by the drawer, the root content and openAuth, so all of them open
    // and close the same drawer.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Whether the sign-in surface covers the app. It is held with remember rather than
    // rememberSaveable, so it starts false again if the activity is recreated.
    var authOpen by remember { mutableStateOf(false) }
    // The sign-in surface replaces the drawer, so the drawer is snapped shut behind it.
    val openAuth: () -> Unit = {
        authOpen = true
        scope.launch { drawerState.snapTo(DrawerValue.Closed) }
    }
    // Holds loggedIn as it was at the previous run of the effect below. This lets the effect tell
    // a sign-out (true to false) apart from a user who never signed in.
    var wasLoggedIn by remember { mutableStateOf(state.loggedIn) }
    // Signing in closes the sign-in surface; signing out or an expired session returns to it.
    LaunchedEffect(state.loggedIn, state.sessionExpired) {
        // Worked cases: loggedIn going from true to false finds wasLoggedIn true, so authOpen
        // becomes true. A guest with authOpen false and no expired session stays closed. Whenever
        // loggedIn is true, authOpen becomes false, whatever the other values are.
        authOpen = !state.loggedIn && (authOpen || wasLoggedIn || state.sessionExpired)
        // Written after the check above, so the next run still sees the previous value.
        wasLoggedIn = state.loggedIn
    }
    JipJipTheme {
        // Exactly one surface is composed, in priority order. While the terms are unaccepted,
        // nothing else shows, not even the sign-in surface or the drawer, even if authOpen is
        // true.
        when {
            !state.termsAccepted -> TermsGate(
                onAgree = viewModel::acceptTerms,
                onNotNow = viewModel::declineTerms,
                showNotNowHint = state.termsDeclined,
            )
            // The disclosure takes precedence over sign-in and the drawer until the view model
            // clears showVpnDisclosure.
            state.showVpnDisclosure -> VpnDisclosureSheet(
                onAccept = viewModel::acceptVpnDisclosure,
                onDismiss = viewModel::dismissVpnDisclosure,
            )
            // Close only flips the local flag. The effect above can reopen the surface when
            // loggedIn or sessionExpired next changes.
            authOpen -> SignInSurface(state, viewModel) { authOpen = false }
            else -> ModalNavigationDrawer(
                drawerContent = { ModalDrawerSheetSlot(viewModel, openAuth, scope, drawerState, uiState) },
                drawerState = drawerState,
            ) {
                JipJipRootContent(viewModel, uiState, requestPermission, scope, drawerState, openAuth).Content()
            }
        }
        // These are composed after the when, inside the theme, so they appear over whichever
        // surface was chosen, the terms gate included.
        if (state.showDevices) DevicesSheet(state, viewModel)
        if (state.showDeleteAccount) DeleteAccountDialog(state, viewModel)
    }
}

/**
 * The home screen above the server sheet: account row, status, power control, notices, the
 * selected server and the exit IP.
 */
@Composable
fun HomeMain(
    state: JipJipUiState,
    viewModel: JipJipViewModel,
    requestPermission: ((Boolean) -> Unit) -> Unit,
    openDrawer: () -> Unit,
    openAuth: () -> Unit,
) {
    // The insets padding comes before verticalScroll, so the scrolling area stays inside the safe
    // drawing region while its content scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            // The bottom padding keeps the content scrollable clear of the sheet's 156dp peek.
            .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 176.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The button shows only a drawn glyph, so the semantics label is its accessible name.
            IconButton(onClick = openDrawer, modifier = Modifier.semantics { contentDescription = "Menu" }) {
                Canvas(Modifier.size(22.dp)) { menu(JipJipColors.textPrimary) }
            }
            Text("JipJip", color = JipJipColors.primary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        }
        // A session whose account failed to load retries; a guest signs in; otherwise the row
        // opens the account in the drawer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .card()
                .clickable {
                    // Branch order matters. A failed account load is retried first. Sign-in is
                    // offered only in backend mode. Outside backend mode, a signed-out user falls
                    // through to the Account screen in the drawer.
                    when {
                        state.accountNeedsRetry -> viewModel.refreshAccount()
                        state.backendMode && !state.loggedIn -> openAuth()
                        else -> {
                            // The screen is switched before the drawer opens, so the drawer opens
                            // on the Account screen.
                            viewModel.navigate(JipJipScreen.ACCOUNT)
                            openDrawer()
                        }
                    }
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(state.accountRowLabel, color = JipJipColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Plan and speed share one secondary line, separated by a middle dot.
                Text("${state.planLabel} · ${state.speedCaption}", color = JipJipColors.textSecondary, fontSize = 13.sp)
            }
            Text(syncLabel(state.accountSync), color = JipJipColors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(state.status.displayName, color = JipJipColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        PowerControl(state, viewModel, requestPermission)
        // The disabled reason is hidden while teardown is possible, because the orb then
        // disconnects and the reason no longer applies to it.
        val reason = state.connectDisabledReason?.takeIf { !state.canTeardown }
        reason?.let { Text(it, color = JipJipColors.textSecondary, fontSize = 14.sp) }
        // An unknown quota yields no notice; quotaNotice itself may also return null.
        val quotaNotice = state.entitlement.quota?.let { JipJipCopy.quotaNotice(it) }
        // Nulls are dropped first, then any notice whose text equals the shown reason. For
        // example, if carrierNoticeMessage has the same text as the reason, that text appears only
        // once.
        listOfNotNull(state.carrierNoticeMessage, state.backupEntryNotice, quotaNotice).filter { it != reason }.forEach {
            Text(it, Modifier.fillMaxWidth().card().padding(14.dp), color = JipJipColors.textPrimary, fontSize = 14.sp)
        }
        state.errorMessage?.let { message ->
            Column(Modifier.fillMaxWidth().card().padding(start = 14.dp, end = 14.dp, top = 14.dp)) {
                Text(message, color = JipJipColors.danger, fontSize = 14.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Dismiss is always offered; Retry appears only under the condition below.
                    TextButton(onClick = viewModel::dismissError) { Text("Dismiss", color = JipJipColors.textSecondary) }
                    // A revoked session is never restarted from here; it needs a new sign-in. A running
                    // connect or disconnect is not retried over.
                    if (state.status != ConnectionStatus.REVOKED && !state.status.isBusy) {
                        // The permission callback travels with retry, so a retried connect can ask
                        // for VPN permission again.
                        TextButton(onClick = { viewModel.retry(requestPermission) }) { Text("Retry", color = JipJipColors.primary) }
                    }
                }
            }
        }
        // While a tunnel is up, the row names the node it uses, which failover may have changed.
        val node = state.connectedNode?.takeIf { state.status.isActive } ?: state.selectedNode
        // selected is false and onClick is null, so this row only displays the server. While Auto
        // is on, the title is AUTO_TITLE even when a node is known, and the subtitle still names
        // that node.
        ServerRow(
            node = node,
            title = if (state.autoSelected) JipJipCopy.AUTO_TITLE else node?.name ?: "No server selected",
            subtitle = node?.let { "${it.name} · ${NodeAvailability.of(it).label}" } ?: state.selectionSubtitle,
            selected = false,
            onClick = null,
            modifier = Modifier.card(),
        )
        // Checking takes precedence over a known IP. With neither, the value is null and no line
        // is drawn.
        val exitIp = if (state.checkingExitIp) "Checking exit IP…" else state.exitIp?.let { "Exit IP $it" }
        exitIp?.let { Text(it, color = JipJipColors.textSecondary, fontSize = 13.sp) }
    }
}

/**
 * The power orb: connects through the permission request, tears a live or stale tunnel down, and
 * is disabled while neither is possible.
 */
@Composable
private fun PowerControl(state: JipJipUiState, viewModel: JipJipViewModel, requestPermission: ((Boolean) -> Unit) -> Unit) {
    // The ring, glow and glyph colours depend only on the status.
    val visual = powerVisual(state.status)
    // A leftover system VPN is stopped by the cleanup path, which also re-derives the idle status.
    val onPower: (() -> Unit)? = when {
        // Checked first, so a stale system VPN always goes through cleanup, even when canTeardown
        // is also true.
        state.status == ConnectionStatus.STALE_SYSTEM_VPN -> viewModel::cleanup
        state.canTeardown -> viewModel::disconnect
        // The outer braces are the when branch; the inner braces build the lambda that carries
        // requestPermission into connect.
        state.canConnect -> { { viewModel.connect(requestPermission) } }
        else -> null
    }
    // The orb is clickable only when onPower is set. Its label reads Disconnect only when
    // canTeardown is true, so every other case, cleanup included, is announced as Connect.
    Box(
        modifier = Modifier
            .size(176.dp)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(visual.glow, Color.Transparent)))
            .border(6.dp, visual.ring, CircleShape)
            .clickable(enabled = onPower != null) { onPower?.invoke() }
            .semantics { contentDescription = if (state.canTeardown) "Disconnect" else "Connect" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(56.dp)) { power(visual.glyph) }
    }
}

/**
 * Branch order settles overlaps: CONNECTED first, then any busy status, then any status needing
 * teardown, then the three failure statuses, and neutral colours for the rest. A status that is
 * both busy and needs teardown gets the busy colours.
 */
private fun powerVisual(status: ConnectionStatus): PowerVisual = when {
    status == ConnectionStatus.CONNECTED ->
        PowerVisual(JipJipColors.connected, JipJipColors.connected.copy(alpha = .28f), JipJipColors.connected)
    status.isBusy -> PowerVisual(JipJipColors.primary, JipJipColors.brand2.copy(alpha = .28f), JipJipColors.primary)
    status.needsTeardown -> PowerVisual(JipJipColors.gold, JipJipColors.gold.copy(alpha = .24f), JipJipColors.gold)
    status == ConnectionStatus.FAILED || status == ConnectionStatus.REVOKED || status == ConnectionStatus.NODE_UNAVAILABLE ->
        PowerVisual(JipJipColors.danger, JipJipColors.danger.copy(alpha = .18f), JipJipColors.danger)
    else -> PowerVisual(JipJipColors.line, JipJipColors.brand1.copy(alpha = .14f), JipJipColors.textSecondary)
}

/**
 * The when lists every AccountSync value and has no else. Adding a value therefore fails to
 * compile until it gets a label here.
 */
private fun syncLabel(sync: AccountSync): String = when (sync) {
    AccountSync.RESTORING -> "Restoring…"
    AccountSync.SIGNED_OUT -> "Sign in"
    AccountSync.SYNCING -> "Syncing…"
    AccountSync.SYNCED -> "Synced"
    AccountSync.FAILED -> "Sync failed"
}

/**
 * The server sheet. Its peek shows the current choice; expanded, it lists Auto Recommended first
 * and then every node with its flag and availability.
 */
@Composable
fun GlassServerSheet(state: JipJipUiState, viewModel: JipJipViewModel, expanded: Boolean) {
    // Only the top corners are rounded, since the sheet meets the bottom edge.
    val shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = .82f))
            .border(1.dp, Color.White, shape)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // A centred 40 by 4 dp rounded bar above the title. It is drawn only and has no gesture of
        // its own.
        Box(Modifier.align(Alignment.CenterHorizontally).size(40.dp, 4.dp).clip(CircleShape).background(JipJipColors.line))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Servers", Modifier.weight(1f), color = JipJipColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Disabled only while the status is LOADING_NODES.
            TextButton(onClick = viewModel::refreshNodes, enabled = state.status != ConnectionStatus.LOADING_NODES) {
                Text("Refresh servers", color = JipJipColors.primary, fontSize = 13.sp)
            }
        }
        // When collapsed, the sheet shows the current choice and returns from the Column lambda,
        // so the list below is not composed at all.
        if (!expanded) {
            val node = state.selectedNode
            // Passing true draws the check mark; the null onClick leaves the row untappable.
            ServerRow(node, if (state.autoSelected) JipJipCopy.AUTO_TITLE else node?.name ?: "No server selected", state.selectionSubtitle, true, null)
            return@Column
        }
        // The list grows to at most 520 dp and scrolls inside that limit.
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            // The Auto row always leads the list and is marked selected exactly when autoSelected
            // is true. Its flag comes from recommendedNode.
            ServerRow(state.recommendedNode, JipJipCopy.AUTO_TITLE, JipJipCopy.AUTO_SUBTITLE, state.autoSelected, viewModel::selectAuto)
            // An empty list shows the disabled reason when there is one, otherwise a fallback
            // line. The Auto row above still shows.
            if (state.nodes.isEmpty()) {
                Text(state.connectDisabledReason ?: "No servers available yet.", Modifier.padding(10.dp), color = JipJipColors.textSecondary, fontSize = 14.sp)
            }
            // A row is marked only when Auto is off and the ids match. Matching by id, not by
            // object, keeps the mark after the node list is refreshed.
            state.nodes.forEach { node ->
                ServerRow(
                    node = node,
                    title = node.name,
                    subtitle = "${node.city} · ${NodeAvailability.of(node).label}",
                    selected = !state.autoSelected && state.selectedNode?.id == node.id,
                    // Nodes that cannot be selected stay listed, with their availability, but take
                    // no taps.
                    onClick = if (node.isSelectable) { { viewModel.selectNode(node) } } else null,
                )
            }
        }
    }
}

/**
 * One server line: flag, title, subtitle, and a check mark when selected. With onClick set, it
 * uses selectable, so accessibility services also read its selected state.
 */
@Composable
private fun ServerRow(
    node: VpnNode?,
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The clip comes before background and selectable, so both the tint and the press ripple stay
    // inside the rounded shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) JipJipColors.primary.copy(alpha = .08f) else Color.Transparent)
            .then(if (onClick != null) Modifier.selectable(selected = selected, onClick = onClick) else Modifier)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NodeFlag(node)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = JipJipColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = JipJipColors.textSecondary, fontSize = 13.sp)
        }
        if (selected) Text("✓", color = JipJipColors.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** The node's vector flag where one is drawn, else its flag emoji, else a globe. */
@Composable
private fun NodeFlag(node: VpnNode?, flagSize: Dp = 32.dp) {
    // codeFor maps the node's country to a code. When it returns null, the country text itself,
    // upper-cased, is tried as a code; for example, an unmapped "de" becomes "DE".
    val code = node?.let { CountryFlag.codeFor(it.country) ?: it.country.uppercase() }
    // The vector flag is drawn only when hasFlag knows the code. Otherwise the emoji for the same
    // code is shown, falling back to the globe.
    if (code != null && hasFlag(code)) {
        FlagCoin(code, flagSize)
    } else {
        Text(CountryFlag.emojiForCode(code) ?: "🌐", fontSize = 22.sp)
    }
}

/**
 * The drawer: the account, navigation between the screens, the diagnostics view, the always-on
 * VPN row and the settings group.
 */
@Composable
fun DrawerContent(state: JipJipUiState, viewModel: JipJipViewModel, openAuth: () -> Unit, onCloseDrawer: () -> Unit) {
    // Read once here and passed to the always-on VPN row and the settings group.
    val context = LocalContext.current
    // Both are local to the drawer. A chosen policy document replaces the whole drawer until its
    // onBack clears it.
    val policyDoc = remember { mutableStateOf<PolicyDocument?>(null) }
    val showLicences = remember { mutableStateOf(false) }
    // The early return means nothing else in the drawer is composed while a document is open.
    policyDoc.value?.let {
        PolicyDocumentScreen(document = it, onBack = { policyDoc.value = null })
        return
    }
    // Composed ahead of the column, but it shows in its own dialog window over the drawer.
    if (showLicences.value) OpenSourceLicencesDialog(onDismiss = { showLicences.value = false })
    val ink = JipJipColors.textPrimary
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Signing in from the card closes the drawer first, then opens the sign-in surface, which
        // also snaps the drawer shut.
        AccountCard(state, viewModel) {
            onCloseDrawer()
            openAuth()
        }
        SettingsGroup {
            JipJipScreen.entries.forEach { screen ->
                // NavIcon follows the declaration order of JipJipScreen.
                val icon = NavIcon.entries[screen.ordinal]
                // NAV_LABELS is indexed by ordinal in the same way. A screen added to JipJipScreen
                // therefore needs a NavIcon entry and a label at the same position, or the lookup
                // throws IndexOutOfBoundsException.
                SettingRow(
                    icon = { navIcon(icon, ink) },
                    title = NAV_LABELS[screen.ordinal],
                    tint = if (state.screen == screen) JipJipColors.primary else ink,
                    onClick = {
                        viewModel.navigate(screen)
                        // Home and the server sheet live behind the drawer.
                        if (screen == JipJipScreen.HOME || screen == JipJipScreen.NODES) onCloseDrawer()
                    },
                )
            }
        }
        // The summary is composed only while Diagnostics is the chosen screen, so the reports flow
        // is collected only then.
        if (state.screen == JipJipScreen.DIAGNOSTICS) {
            val reports by viewModel.reports.collectAsState()
            Column(Modifier.fillMaxWidth().card().padding(16.dp)) {
                Text("Diagnostics", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    ConnectionReportAggregator.summarize(reports).toOperatorText(),
                    color = JipJipColors.textSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 15.sp,
                )
            }
        }
        // Each group is drawn as its own card, separate from the navigation rows.
        SettingsGroup { AlwaysOnVpnRowContent(ink, context) }
        SettingsGroup { SettingsGroupContent(ink, context, policyDoc, showLicences) }
    }
}

/**
 * Indexed by JipJipScreen ordinal, so these labels follow that enum's declaration order.
 */
private val NAV_LABELS = listOf("Home", "Servers", "Account", "Diagnostics")

/** The account card; its details and actions show on the Account screen. */
@Composable
private fun AccountCard(state: JipJipUiState, viewModel: JipJipViewModel, signIn: () -> Unit) {
    Column(Modifier.fillMaxWidth().card().padding(16.dp)) {
        Text(state.accountRowLabel, color = JipJipColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("Plan: ${state.planLabel} · ${syncLabel(state.accountSync)}", color = JipJipColors.textSecondary, fontSize = 13.sp)
        // A signed-out user gets only a Sign in action, and only in backend mode. return@Column
        // skips everything below, Sign out included.
        if (!state.loggedIn) {
            if (state.backendMode) DrawerAction("Sign in", onClick = signIn)
            return@Column
        }
        // Details and account actions appear only on the Account screen; Sign out shows on any
        // screen for a signed-in user.
        if (state.screen == JipJipScreen.ACCOUNT) {
            QuotaBlock(state.entitlement.quota)
            JipJipCopy.deviceLimitNote(state.deviceLimit)?.let { Text(it, color = JipJipColors.textSecondary, fontSize = 12.sp) }
            state.accountRefreshError?.let { Text(it, color = JipJipColors.danger, fontSize = 13.sp) }
            // The action disables itself and changes its label while a refresh runs, so a second
            // tap starts nothing.
            DrawerAction(if (state.accountRefreshing) "Refreshing…" else "Refresh account", enabled = !state.accountRefreshing, onClick = viewModel::refreshAccount)
            DrawerAction("Devices", onClick = viewModel::openDevices)
            DrawerAction("Delete account", color = JipJipColors.danger, onClick = viewModel::openDeleteAccount)
        }
        DrawerAction("Sign out", onClick = viewModel::signOut)
    }
}

/**
 * Quota section: a title, then either the no-cap line, or a progress bar with used, remaining and
 * reset lines and any warning notice.
 */
@Composable
private fun QuotaBlock(quota: QuotaInfo?) {
    // An unknown quota (a plan restored from the cache) shows nothing rather than "no cap".
    if (quota == null) return
    Text(JipJipCopy.QUOTA_TITLE, Modifier.padding(top = 10.dp), color = JipJipColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    if (quota.unlimited) {
        Text(JipJipCopy.QUOTA_NO_CAP, color = JipJipColors.textSecondary, fontSize = 13.sp)
        return
    }
    // The progress is passed as a lambda, so the bar reads usageFraction when it draws.
    LinearProgressIndicator(progress = { quota.usageFraction }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
    // Example: usedGb 12 with limitGb 50 gives QUOTA_USED followed by "12 of 50". With no limit,
    // only the used amount shows. The remaining line is left out when null, and the reset line
    // when blank.
    val lines = listOfNotNull(
        "${JipJipCopy.QUOTA_USED} ${quota.usedGb}" + (quota.limitGb?.let { " of $it" } ?: ""),
        quota.remainingGb?.let { "${JipJipCopy.QUOTA_REMAINING} $it" },
        quota.resetDate().takeIf { it.isNotBlank() }?.let { "${JipJipCopy.QUOTA_RESETS} $it" },
    )
    lines.forEach { Text(it, color = JipJipColors.textSecondary, fontSize = 13.sp) }
    JipJipCopy.quotaNotice(quota)?.let { Text(it, color = JipJipColors.danger, fontSize = 13.sp) }
}

@Composable
private fun DrawerAction(label: String, color: Color = JipJipColors.primary, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) {
        Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Wraps its rows in one card column, so the rows share one background and rounded edge.
 */
@Composable
private fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().card(), content = content)
}

/** One drawer row: an icon, a title in [tint], an optional subtitle and chevron. */
@Composable
internal fun SettingRow(
    icon: DrawScope.() -> Unit,
    title: String,
    subtitle: String? = null,
    tint: Color = JipJipColors.textPrimary,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Only rows given an onClick are clickable; the others ignore taps and show no ripple. Every
    // row is at least 52 dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The painter draws into a 20 dp canvas and scales from size.minDimension.
        Canvas(Modifier.size(20.dp), onDraw = icon)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            subtitle?.let { Text(it, color = JipJipColors.textSecondary, fontSize = 13.sp) }
        }
        if (chevron) Text("›", color = JipJipColors.textSecondary, fontSize = 20.sp)
    }
}

/**
 * The 50 dp start inset lines the divider up with the row titles: 16 dp padding, plus the 20 dp
 * icon, plus the 14 dp spacer.
 */
@Composable
internal fun RowDivider() {
    HorizontalDivider(Modifier.padding(start = 50.dp), thickness = 1.dp, color = JipJipColors.line)
}

/**
 * Sign in, create an account, verify the emailed code, and reset a forgotten password. Which form
 * shows follows the state: a pending verification, then a pending reset, then the mode.
 */
@Composable
private fun SignInSurface(state: JipJipUiState, viewModel: JipJipViewModel, onClose: () -> Unit) {
    // The system back action closes the surface, just as the Close button does.
    BackHandler(onBack = onClose)
    // All forms share these fields, so text carries from one form to the next. For example, an
    // email typed on sign-in is still there on the reset request. All of them are lost when the
    // surface leaves composition.
    var forgot by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Once a reset code is on its way, the code form takes over from the request form.
    LaunchedEffect(state.pendingResetEmail) { if (state.pendingResetEmail != null) forgot = false }
    val verifyEmail = state.pendingVerifyEmail
    val resetEmail = state.pendingResetEmail
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(JipJipColors.bgTop, JipJipColors.bgBottom)))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("JipJip", Modifier.weight(1f), color = JipJipColors.primary, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            TextButton(onClick = onClose) { Text("Close", color = JipJipColors.textSecondary) }
        }
        when {
            // Both verifyError and authError are shown here, so an error from the step before
            // verification can stay visible.
            verifyEmail != null -> {
                AuthHeading("Verify your email", "Enter the 6-digit code we sent to $verifyEmail.")
                AuthField("Code", code, KeyboardType.Number) { code = it }
                AuthErrors(state.verifyError, state.authError)
                PrimaryButton("Verify", !state.verifyBusy) { viewModel.verifyCode(code) }
                // Resend is enabled only when the wait is exactly 0. For example, 12 shows "Resend
                // code in 12s", disabled.
                val wait = state.resendSecondsLeft
                LinkButton(if (wait > 0) "Resend code in ${wait}s" else "Resend code", enabled = wait == 0, onClick = viewModel::resendCode)
                LinkButton("Change email", onClick = viewModel::changeEmail)
            }
            resetEmail != null -> {
                AuthHeading("Set a new password", "Enter the code we emailed to $resetEmail and choose a new password.")
                AuthField("Code", code, KeyboardType.Number) { code = it }
                AuthField("New password", password, KeyboardType.Password) { password = it }
                AuthField("Confirm password", confirm, KeyboardType.Password) { confirm = it }
                AuthErrors(state.resetError)
                // Passes the raw code and both passwords. Any checking is left to the view model,
                // and its failures come back as resetError.
                PrimaryButton("Update password", !state.resetBusy) { viewModel.submitPasswordReset(code, password, confirm) }
                LinkButton("Resend code", enabled = !state.resetBusy, onClick = viewModel::resendPasswordResetCode)
                LinkButton("Cancel", onClick = viewModel::cancelPasswordReset)
            }
            // forgot is known only to this surface. The view model hears of it only when Send code
            // calls requestPasswordReset.
            forgot -> {
                AuthHeading("Reset your password", "We'll email you a code to set a new password.")
                AuthField("Email", email, KeyboardType.Email) { email = it }
                AuthErrors(state.resetError)
                PrimaryButton("Send code", !state.resetBusy) { viewModel.requestPasswordReset(email) }
                // Clears any reset state in the view model before the local flag returns the
                // surface to sign-in.
                LinkButton("Back to sign in") {
                    viewModel.cancelPasswordReset()
                    forgot = false
                }
            }
            state.authMode == AuthMode.REGISTER -> {
                AuthHeading("Create your account", "Sign up with your email. We'll send you a code to confirm it.")
                AuthField("Email", email, KeyboardType.Email) { email = it }
                AuthField("Password", password, KeyboardType.Password) { password = it }
                AuthField("Confirm password", confirm, KeyboardType.Password) { confirm = it }
                AuthErrors(state.authError)
                PrimaryButton("Create account", !state.authBusy) { viewModel.register(email, password, confirm) }
                LinkButton("Have an account? Sign in") { viewModel.setAuthMode(AuthMode.SIGN_IN) }
            }
            else -> {
                AuthHeading("Welcome back", "Sign in to load your servers and plan.")
                // The notice sits above the sign-in fields until OK dismisses it.
                state.resetNotice?.let { notice ->
                    Text(notice, color = JipJipColors.primary, fontSize = 14.sp)
                    LinkButton("OK", onClick = viewModel::dismissResetNotice)
                }
                AuthField("Email", email, KeyboardType.Email) { email = it }
                AuthField("Password", password, KeyboardType.Password) { password = it }
                AuthErrors(state.authError)
                PrimaryButton("Sign in", !state.authBusy) { viewModel.signIn(email, password) }
                // Sets only the local flag; nothing reaches the view model until Send code.
                LinkButton("Forgot password?") { forgot = true }
                LinkButton("New here? Create an account") { viewModel.setAuthMode(AuthMode.REGISTER) }
            }
        }
    }
}

@Composable
private fun AuthHeading(title: String, body: String) {
    Text(title, color = JipJipColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Text(body, color = JipJipColors.textSecondary, fontSize = 15.sp, lineHeight = 22.sp)
}

/** A single-line field; password fields hide what is typed. */
@Composable
private fun AuthField(label: String, value: String, type: KeyboardType, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

@Composable
private fun AuthErrors(vararg errors: String?) {
    // Null entries are skipped, so the callers can pass optional errors directly.
    errors.filterNotNull().forEach { Text(it, color = JipJipColors.danger, fontSize = 13.sp) }
}

@Composable
private fun PrimaryButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = JipJipColors.primary, contentColor = Color.White),
    ) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun LinkButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = if (enabled) JipJipColors.primary else JipJipColors.textSecondary, fontSize = 14.sp)
    }
}

/** Confirms deleting the account with its password; the view model reports why it failed. */
@Composable
private fun DeleteAccountDialog(state: JipJipUiState, viewModel: JipJipViewModel) {
    // Local to the dialog; the text is dropped once the dialog leaves composition.
    var password by remember { mutableStateOf("") }
    // Outside taps and back are ignored while a delete runs, so the dialog stays until that
    // request ends.
    AlertDialog(
        onDismissRequest = { if (!state.deleteBusy) viewModel.dismissDeleteAccount() },
        containerColor = JipJipColors.card,
        title = { Text("Delete account?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "This permanently deletes your JipJip account and signs you out. Enter your password to confirm.",
                    color = JipJipColors.textSecondary,
                )
                AuthField("Password", password, KeyboardType.Password) { password = it }
                // The null branch makes the when exhaustive over the nullable enum without an
                // else.
                val error = when (state.deleteError) {
                    DeleteError.WRONG_PASSWORD -> "That password isn't right."
                    DeleteError.FAILED -> "Couldn't delete your account. Try again."
                    null -> null
                }
                error?.let { Text(it, color = JipJipColors.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.deleteAccount(password) }, enabled = !state.deleteBusy && password.isNotEmpty()) {
                // The button is enabled only when a password has been typed and no delete is
                // running.
                Text(if (state.deleteBusy) "Deleting…" else "Delete", color = JipJipColors.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissDeleteAccount, enabled = !state.deleteBusy) { Text("Cancel") }
        },
    )
}

// Icon painters. Each draws into the square of the smaller side, in strokes of one ink.

private fun DrawScope.pen(): Stroke =
    Stroke(width = size.minDimension * .09f, cap = StrokeCap.Round, join = StrokeJoin.Round)

/** Builds a path from points given as fractions of the icon square. */
private fun DrawScope.poly(vararg p: Float, close: Boolean = false): Path {
    // s is the smaller side, so on a non-square canvas the icon is square and anchored at the
    // top-left corner.
    val s = size.minDimension
    return Path().apply {
        // p holds x,y pairs. With fewer than two values the first index throws; with an odd count
        // the last lineTo throws.
        moveTo(p[0] * s, p[1] * s)
        for (i in 2 until p.size step 2) lineTo(p[i] * s, p[i + 1] * s)
        if (close) close()
    }
}

internal fun DrawScope.doc(ink: Color) {
    val s = size.minDimension
    // A page 0.6 by 0.84 of s with rounded corners, and two text lines at 40% and 60% of the
    // height.
    drawRoundRect(ink, Offset(.2f * s, .08f * s), Size(.6f * s, .84f * s), CornerRadius(.1f * s), style = pen())
    drawPath(poly(.34f, .4f, .66f, .4f), ink, style = pen())
    drawPath(poly(.34f, .6f, .66f, .6f), ink, style = pen())
}

internal fun DrawScope.mail(ink: Color) {
    val s = size.minDimension
    drawRoundRect(ink, Offset(.08f * s, .2f * s), Size(.84f * s, .6f * s), CornerRadius(.08f * s), style = pen())
    // The flap is a V from near the top corners down to the centre at 54% of the height.
    drawPath(poly(.12f, .26f, .5f, .54f, .88f, .26f), ink, style = pen())
}

internal fun DrawScope.info(ink: Color) {
    val s = size.minDimension
    drawCircle(ink, radius = .42f * s, style = pen())
    drawPath(poly(.5f, .46f, .5f, .72f), ink, style = pen())
    // This dot has no stroke style, so it is filled. It sits above the stem as the point of the i.
    drawCircle(ink, radius = .06f * s, center = Offset(.5f * s, .3f * s))
}

internal fun DrawScope.shield(ink: Color) {
    // Six points, closed, tracing a shield with a flat top edge that narrows to a point at the
    // bottom.
    drawPath(poly(.5f, .06f, .86f, .2f, .86f, .5f, .5f, .94f, .14f, .5f, .14f, .2f, close = true), ink, style = pen())
}

private fun DrawScope.power(ink: Color) {
    val s = size.minDimension
    // The arc leaves a 60° gap at the top for the stem.
    drawArc(ink, startAngle = -60f, sweepAngle = 300f, useCenter = false, topLeft = Offset(.1f * s, .14f * s), size = Size(.8f * s, .8f * s), style = pen())
    // The arc starts at -60° and sweeps 300° to 240°, leaving 240° to 300° open. Compose angles
    // run clockwise from three o'clock, so that gap is centred on 270°, straight up. This stem,
    // from 4% to 46% of the height, fills the gap.
    drawPath(poly(.5f, .04f, .5f, .46f), ink, style = pen())
}

private fun DrawScope.menu(ink: Color) {
    // Three full-width strokes at a quarter, a half and three quarters of the height.
    for (y in listOf(.25f, .5f, .75f)) drawPath(poly(.12f, y, .88f, y), ink, style = pen())
}

/**
 * The when must cover every NavIcon entry, so a new entry needs a branch here.
 */
private fun DrawScope.navIcon(icon: NavIcon, ink: Color) {
    val s = size.minDimension
    when (icon) {
        // House outline: the roof apex is at 0.12, the eaves at 0.46, the walls from 0.22 to 0.78,
        // and the floor at 0.88.
        NavIcon.HOME -> drawPath(poly(.12f, .46f, .5f, .12f, .88f, .46f, .78f, .46f, .78f, .88f, .22f, .88f, .22f, .46f, close = true), ink, style = pen())
        NavIcon.SERVERS -> {
            // A circle, a narrow oval meridian and a horizontal line together form a globe.
            drawCircle(ink, radius = .42f * s, style = pen())
            drawOval(ink, Offset(.32f * s, .08f * s), Size(.36f * s, .84f * s), style = pen())
            drawPath(poly(.08f, .5f, .92f, .5f), ink, style = pen())
        }
        NavIcon.ACCOUNT -> {
            drawCircle(ink, radius = .18f * s, center = Offset(.5f * s, .32f * s), style = pen())
            // Only the upper half of an oval spanning 0.62 to 1.22 of s is drawn (start 180°,
            // sweep 180°), so the shoulders end at 0.92.
            drawArc(ink, 180f, 180f, false, Offset(.16f * s, .62f * s), Size(.68f * s, .6f * s), style = pen())
        }
        // An open zigzag polyline across the middle of the square, with peaks at 0.25 and 0.8 of
        // the height.
        NavIcon.DEBUG -> drawPath(poly(.06f, .55f, .3f, .55f, .42f, .25f, .58f, .8f, .7f, .55f, .94f, .55f), ink, style = pen())
    }
}
