package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.viewmodel.GameViewModel

@Composable
private fun MenuButton(label: Int, onClick: () -> Unit) =
    GlassButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }

@Composable
private fun Heading(label: Int) =
    Text(stringResource(label), style = MaterialTheme.typography.titleMedium, color = Color.White)

@Suppress("UNUSED_PARAMETER")
@Composable
fun MainMenuScreen(
    viewModel: GameViewModel,
    onOnlineVsAi: () -> Unit,
    onOfflineVsAi: () -> Unit,
    onConfigureVsAi: () -> Unit,
    onCustomPuzzle: () -> Unit,
    onLocalVsPlayer: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    onFriends: () -> Unit,
) = GlassScaffold(title = stringResource(R.string.app_name), onBack = null) {
    MenuButton(R.string.menu_online_vs_ai, onOnlineVsAi)
    MenuButton(R.string.menu_offline_vs_ai, onOfflineVsAi)
    MenuButton(R.string.menu_configure_vs_ai, onConfigureVsAi)
    MenuButton(R.string.menu_custom_puzzle, onCustomPuzzle)
    MenuButton(R.string.menu_local_vs_player, onLocalVsPlayer)
    MenuButton(R.string.menu_account, onAccount)
    MenuButton(R.string.menu_friends, onFriends)
    MenuButton(R.string.menu_settings, onSettings)
}

@Composable
private fun ColorPicker(selected: PieceColor, onSelected: (PieceColor) -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassChip(selected == PieceColor.WHITE, { onSelected(PieceColor.WHITE) }, stringResource(R.string.color_white))
        GlassChip(selected == PieceColor.BLACK, { onSelected(PieceColor.BLACK) }, stringResource(R.string.color_black))
    }

@Composable
fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    GlassScaffold(title = stringResource(R.string.menu_configure_vs_ai), onBack = onBack) {
        Heading(R.string.difficulty_label)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AiDifficulty.entries.forEach {
                GlassChip(difficulty == it, { difficulty = it }, it.name.lowercase().replaceFirstChar(Char::uppercase))
            }
        }
        Heading(R.string.color_label)
        ColorPicker(color) { color = it }
        Heading(R.string.time_control_label)
        CompactTimeControlPicker(selected = timeControl, onSelected = { timeControl = it })
        MenuButton(R.string.start) { onStart(difficulty, color, timeControl) }
    }
}

@Composable
fun VsPlayerChoiceScreen(onNetworkPlay: () -> Unit, onLocalPlay: () -> Unit, onBack: () -> Unit) =
    GlassScaffold(title = stringResource(R.string.menu_local_vs_player), onBack = onBack) {
        MenuButton(R.string.network_play, onNetworkPlay)
        MenuButton(R.string.local_play, onLocalPlay)
    }

/** The chosen colour is the one shown at the bottom of the board. */
@Composable
fun LocalPlaySetupScreen(onBack: () -> Unit, onStart: (TimeControl, PieceColor) -> Unit) {
    var timeControl by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    var boardColor by remember { mutableStateOf(PieceColor.WHITE) }
    GlassScaffold(title = stringResource(R.string.local_play), onBack = onBack) {
        Heading(R.string.time_control_label)
        CompactTimeControlPicker(selected = timeControl, onSelected = { timeControl = it })
        Heading(R.string.board_color_label)
        ColorPicker(boardColor) { boardColor = it }
        MenuButton(R.string.start) { onStart(timeControl, boardColor) }
    }
}
