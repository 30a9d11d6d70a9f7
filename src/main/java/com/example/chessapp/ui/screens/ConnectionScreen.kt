/*
 * Lets the user choose Bluetooth or LAN, a time control and an opponent, then hands the choice to
 * the host or join callback. ConnectionScreen keeps every selection in remembered Compose state.
 * Effects keyed on the transport ask for Bluetooth permission or run LAN discovery, and discovery
 * is stopped whenever the transport changes or the screen leaves composition. The join target is
 * worked out again on each recomposition from the chosen Bluetooth address, or from the LAN peer
 * id or the typed address. DeviceRow draws one tappable entry and marks the selected one with a
 * check.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.LanPeer
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportType
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

/**
 * Each pair from bondedBluetoothDevices is read as name then address, and only the address is
 * passed on to onJoin as the target.
 */
@Composable
fun ConnectionScreen(
    bondedBluetoothDevices: () -> List<Pair<String, String>>,
    lanTransport: LanTransport,
    onStartHost: (TransportType, TimeControl) -> Unit,
    onJoin: (TransportType, TimeControl, target: String) -> Unit,
    onBack: () -> Unit,
) {
    var transport by remember { mutableStateOf(TransportType.BLUETOOTH) }
    // Filled once on first composition, before permission is known. It is reloaded by the effect
    // below when permission arrives, and by the refresh button.
    var bonded by remember { mutableStateOf(bondedBluetoothDevices()) }
    var timeControl by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    var selectedBluetooth by remember { mutableStateOf<String?>(null) }
    var lanPeers by remember { mutableStateOf<List<LanPeer>>(emptyList()) }
    var selectedLanPeer by remember { mutableStateOf<String?>(null) }
    var lanAddressText by remember { mutableStateOf("") }
    // Starts false on each entry, so Bluetooth mode counts as lacking permission until the
    // requester callback reports a grant.
    var btPermissionGranted by remember { mutableStateOf(false) }
    val btRequest = rememberPermissionRequester(
        AppPermissions.bluetooth,
        stringResource(R.string.bt_permission_title),
        stringResource(R.string.bt_permission_text),
    ) { granted ->
        btPermissionGranted = granted
    }

    // Runs on first composition, because transport starts as BLUETOOTH, and again each time the
    // user switches back to Bluetooth, so the request is repeated after every switch.
    LaunchedEffect(transport) {
        if (transport == TransportType.BLUETOOTH) btRequest()
    }
    // Keyed on the flag's value, so the list reloads only when it changes to true, not on every
    // recomposition.
    LaunchedEffect(btPermissionGranted) {
        if (btPermissionGranted) bonded = bondedBluetoothDevices()
    }

    // onDispose runs on any transport change and when the screen leaves, so stopDiscovery is
    // called even when leaving Bluetooth mode. The callback replaces the whole peer list. The list
    // is not cleared, so peers from a previous discovery stay visible until the next callback.
    DisposableEffect(transport) {
        if (transport == TransportType.LAN) {
            lanTransport.discoverPeers { lanPeers = it }
        }
        onDispose { lanTransport.stopDiscovery() }
    }

    // A selected LAN peer wins over typed text. Text is trimmed, so "  host  " becomes "host", and
    // blank text gives null, which disables Join. The handlers below keep a peer selection and a
    // non-blank text from coexisting.
    val chosenPeer = when (transport) {
        TransportType.BLUETOOTH -> selectedBluetooth
        TransportType.LAN -> (selectedLanPeer ?: lanAddressText.trim().takeIf { it.isNotBlank() })
    }
    // Applies only in Bluetooth mode. It disables both Host and Join, so LAN play never waits on
    // Bluetooth permission.
    val needsPermission = transport == TransportType.BLUETOOTH && !btPermissionGranted

    GlassScaffold(title = stringResource(R.string.nearby_title), onBack = onBack) {
        Text(stringResource(R.string.connection_method), style = MaterialTheme.typography.titleMedium, color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassChip(
                selected = transport == TransportType.BLUETOOTH,
                onClick = { transport = TransportType.BLUETOOTH },
                label = "Bluetooth",
            )
            GlassChip(
                selected = transport == TransportType.LAN,
                onClick = { transport = TransportType.LAN },
                label = stringResource(R.string.lan_label),
            )
        }
        Text(
            text = if (transport == TransportType.BLUETOOTH) stringResource(R.string.bluetooth_hint)
            else stringResource(R.string.lan_hint),
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.75f),
        )
        Text(stringResource(R.string.time_control_label), style = MaterialTheme.typography.titleMedium, color = Color.White)
        CompactTimeControlPicker(selected = timeControl, onSelected = { timeControl = it })
        Text(stringResource(R.string.devices_nearby), style = MaterialTheme.typography.titleMedium, color = Color.White)

        if (transport == TransportType.BLUETOOTH) {
            if (needsPermission) {
                Text(stringResource(R.string.need_permission_hint), color = Color.White.copy(alpha = 0.75f))
                GlassOutlinedButton(onClick = { btRequest() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.grant_permission))
                }
            } else {
                // Queries the bonded devices again, for example after the user pairs a new one
                // outside the app.
                GlassOutlinedButton(onClick = { bonded = bondedBluetoothDevices() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.refresh_devices))
                }
                if (bonded.isEmpty()) {
                    Text(stringResource(R.string.no_bonded_devices), color = Color.White.copy(alpha = 0.75f))
                } else {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Selection is keyed by address, so two devices with the same name stay
                        // distinct. The selection is kept across transport switches.
                        bonded.forEach { (name, address) ->
                            DeviceRow(name = name, selected = selectedBluetooth == address) {
                                selectedBluetooth = address
                            }
                        }
                    }
                }
            }
        } else {
            if (lanPeers.isEmpty()) {
                Text(stringResource(R.string.searching_devices), color = Color.White.copy(alpha = 0.75f))
            } else {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    lanPeers.forEach { peer ->
                        DeviceRow(name = "${peer.name} (${peer.host})", selected = selectedLanPeer == peer.id) {
                            selectedLanPeer = peer.id
                            // Clearing typed text lets chosenPeer fall through to the tapped peer.
                            lanAddressText = ""
                        }
                    }
                }
            }
            Text(stringResource(R.string.lan_manual_hint), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.75f))
            OutlinedTextField(
                value = lanAddressText,
                onValueChange = {
                    lanAddressText = it
                    if (it.isNotBlank()) selectedLanPeer = null
                },
                label = { Text(stringResource(R.string.join_address)) },
                modifier = Modifier.fillMaxWidth(),
                colors = whiteOutlinedTextFieldColors(),
            )
        }

        // Hosting needs no chosen peer, only the transport, the time control and, for Bluetooth,
        // permission.
        GlassButton(onClick = { onStartHost(transport, timeControl) }, modifier = Modifier.fillMaxWidth(), enabled = !needsPermission) {
            Text(stringResource(R.string.host_game))
        }
        GlassButton(
            onClick = { chosenPeer?.let { onJoin(transport, timeControl, it) } },
            enabled = chosenPeer != null && !needsPermission,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.join))
        }
    }
}

@Composable
private fun DeviceRow(name: String, selected: Boolean, onClick: () -> Unit) {
    // The whole padded card is the click target, and the selected entry gets a check-mark prefix
    // on its text.
    GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)) {
        Text(
            text = if (selected) "✓ $name" else name,
            style = MaterialTheme.typography.bodyLarge,
            color = Color.White,
        )
    }
}
