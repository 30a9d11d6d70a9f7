/*
 * Builds the menu, game-setup, puzzle, account and settings screens as Compose functions inside
 * GlassScaffold, each taking callbacks instead of navigating itself. The setup screens keep their
 * choices in remembered local state and pass them all to the caller only when Start is pressed, so
 * nothing reaches GameViewModel before then. PuzzleSolveScreen collects the view model's uiState
 * flow and sends board taps and promotion choices back to it. The account and settings screens
 * read and write ProfileStore and Stats directly, and StatsCard, used by both, reads Stats while
 * it composes.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.rememberImagePicker
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import com.example.chessapp.viewmodel.GameViewModel

/**
 * Full-width glass button labelled from a string resource id, so every menu entry lines up at the
 * same width.
 */
@Composable
private fun MenuButton(label: Int, onClick: () -> Unit) =
    GlassButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }

/**
 * Section title in the theme's titleMedium style, drawn in white over the glass panels.
 */
@Composable
private fun Heading(label: Int) =
    Text(stringResource(label), style = MaterialTheme.typography.titleMedium, color = Color.White)

/**
 * Root menu where each button only invokes its callback; the scaffold is given no back action
 * because nothing sits behind this screen.
 */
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

/**
 * Two chips for White and Black, with the chip equal to selected shown as chosen; a tap only
 * reports the color, so the caller must store it for the choice to stick.
 */
@Composable
private fun ColorPicker(selected: PieceColor, onSelected: (PieceColor) -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassChip(selected == PieceColor.WHITE, { onSelected(PieceColor.WHITE) }, stringResource(R.string.color_white))
        GlassChip(selected == PieceColor.BLACK, { onSelected(PieceColor.BLACK) }, stringResource(R.string.color_black))
    }

/**
 * Collects difficulty, side and time control, starting from MEDIUM, WHITE and RAPID_10_0; remember
 * keeps the picks across recompositions, and onStart gets all three together only when Start is
 * pressed.
 */
@Composable
fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    GlassScaffold(title = stringResource(R.string.menu_configure_vs_ai), onBack = onBack) {
        Heading(R.string.difficulty_label)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per AiDifficulty entry in declaration order, labelled from the enum name
            // lowercased with its first letter capitalised, e.g. MEDIUM shows as "Medium", so a
            // new entry needs no string resource.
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

/**
 * Chooses between network play and play on this device; each button only forwards to its callback.
 */
@Composable
fun VsPlayerChoiceScreen(onNetworkPlay: () -> Unit, onLocalPlay: () -> Unit, onBack: () -> Unit) =
    GlassScaffold(title = stringResource(R.string.menu_local_vs_player), onBack = onBack) {
        MenuButton(R.string.network_play, onNetworkPlay)
        MenuButton(R.string.local_play, onLocalPlay)
    }

/**
 * Local two-player setup starting from BLITZ_5_0 and White; note that onStart takes the time
 * control first and the color second, the reverse of VsAiSetupScreen, and GameViewModel stores
 * this color as myColor.
 */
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

/**
 * Shows the active puzzle from uiState; when state.puzzle is null the function returns before
 * drawing anything, so GameViewModel.startPuzzle must have run first.
 */
@Composable
fun PuzzleSolveScreen(viewModel: GameViewModel, onMainMenu: () -> Unit, onNextPuzzle: (Puzzle) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val puzzle = state.puzzle ?: return
    GlassScaffold(title = stringResource(R.string.puzzle_title, puzzle.id), onBack = onMainMenu) {
        val board = state.board
        ChessBoardView(
            board = board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            checkedKingSquare = if (ChessEngine.isInCheck(board, board.sideToMove)) board.kingSquare(board.sideToMove) else null,
            flippedForBlack = state.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClick,
            lastMove = state.lastMove,
            interactionEnabled = !state.puzzleSolved,
        )
        // Solved takes priority over a wrong move; the wrong-move flag stays set until the next
        // played move clears it.
        val message = when {
            state.puzzleSolved -> R.string.puzzle_solved
            state.puzzleWrongMove -> R.string.puzzle_wrong
            else -> R.string.your_turn
        }
        Text(stringResource(message), color = if (state.puzzleWrongMove) Color(0xFFFF6B6B) else Color.White, style = MaterialTheme.typography.titleMedium)
        // The next puzzle is looked up as id plus one, remembered by puzzle id and solved flag, so
        // the lookup runs once when the puzzle becomes solved instead of on every recomposition; a
        // null result leaves out the Next button.
        val next = remember(puzzle.id, state.puzzleSolved) {
            if (state.puzzleSolved) PuzzleRepository.byId(context, puzzle.id + 1) else null
        }
        if (next != null) GlassButton(onClick = { onNextPuzzle(next) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.next_puzzle)) }
        GlassOutlinedButton(onClick = onMainMenu, modifier = Modifier.fillMaxWidth(), content = GameScreenSingletons.backToMenuShortLabel)
    }
    // The promotion dialog sits outside the scaffold and appears whenever a move is waiting for a
    // piece choice; the move is not yet applied, so the side to move is the promoting side and
    // gives the pieces their color.
    state.pendingPromotion?.let {
        PromotionDialog(color = state.board.sideToMove, onChoose = viewModel::choosePromotion, onCancel = viewModel::cancelPromotion)
    }
}

/**
 * Shows the Elo, the won/lost/drawn records for AI and network games, and the count of solved
 * puzzles, all read from Stats while composing; SettingsScreen recreates it with key after a reset
 * so the values are read again.
 */
@Composable
private fun StatsCard() = GlassCard(Modifier.fillMaxWidth()) {
    Text(stringResource(R.string.friends_elo_value, Stats.elo()), color = Color.White)
    // false picks the AI record and true the network record, the same flag GameViewModel.finish
    // passes first to Stats.recordGame.
    for ((label, network) in listOf(R.string.record_ai to false, R.string.record_network to true)) {
        // The record unpacks in the order won, lost, drawn, the order the format string's
        // arguments follow.
        val (won, lost, drawn) = Stats.record(network)
        Text(stringResource(label, won, lost, drawn), color = Color.White)
    }
    Text(stringResource(R.string.puzzles_solved, Stats.puzzlesSolved()), color = Color.White)
}

/**
 * Edits the name, avatar and background, the images held as Base64 strings; nothing is stored
 * until Save writes the trimmed name and both images, then calls onBack.
 */
@Composable
fun AccountScreen(onBack: () -> Unit) {
    // The stored profile is read once when the screen enters composition; edits change only the
    // three local copies below.
    val saved = remember { ProfileStore.profile() }
    var name by remember { mutableStateOf(saved.name) }
    var avatar by remember { mutableStateOf(saved.avatarBase64) }
    var background by remember { mutableStateOf(saved.backgroundBase64) }
    // Each picker writes the chosen image's Base64 string into its own state, so the preview
    // updates at once while the store stays unchanged.
    val pickAvatar = rememberImagePicker { avatar = it }
    val pickBackground = rememberImagePicker { background = it }
    GlassScaffold(title = stringResource(R.string.menu_account), onBack = onBack) {
        // The background banner appears only when a string is set and decodeChatImage returns a
        // bitmap; otherwise the row is left out.
        background?.let(::decodeChatImage)?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(100.dp), contentScale = ContentScale.Crop)
        }
        AvatarCircle(avatar, 84.dp)
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.account_name)) }, colors = whiteOutlinedTextFieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassOutlinedButton(onClick = pickAvatar) { Text(stringResource(R.string.pick_avatar)) }
            GlassOutlinedButton(onClick = pickBackground) { Text(stringResource(R.string.pick_background)) }
        }
        // Enabled only while the name has non-blank text, so a blank name is never saved; trimming
        // means " x " is stored as "x".
        GlassButton(onClick = { ProfileStore.save(name.trim(), avatar, background); onBack() }, Modifier.fillMaxWidth(), name.isNotBlank()) {
            Text(stringResource(R.string.save))
        }
        StatsCard()
    }
}

/**
 * Settings screen with a statistics reset; the counter both reveals the confirmation text and
 * serves as the key of the stats card.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Bumped on reset so the statistics card reads the cleared values.
    var resets by remember { mutableStateOf(0) }
    GlassScaffold(title = stringResource(R.string.menu_settings), onBack = onBack) {
        GlassButton(onClick = { Stats.reset(); resets++ }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.reset_stats))
        }
        if (resets > 0) Text(stringResource(R.string.stats_reset_done), color = Color.White)
        // A changed key makes Compose drop the old card and compose a new one, and the new card
        // reads Stats again.
        key(resets) { StatsCard() }
    }
}

/**
 * Round avatar of the given size: the decoded image cropped to a circle, or a plain chessGreen
 * disc when there is no string or it fails to decode.
 */
@Composable
fun AvatarCircle(base64: String?, sizeDp: Dp, modifier: Modifier = Modifier) {
    // Decoding is remembered per string, so it runs again only when base64 changes.
    val image = remember(base64) { base64?.let(::decodeChatImage) }
    val circle = modifier.size(sizeDp).clip(CircleShape)
    if (image != null) Image(image.asImageBitmap(), null, circle, contentScale = ContentScale.Crop)
    else Box(circle.background(chessGreen))
}
