/*
 * Renders a game in progress from the GameViewModel's uiState flow. Each emitted GameUiState is
 * turned into one column of connection banner, opponent row, clocks, board, turn text and action
 * buttons, with modal dialogs composed after the scaffold. User actions go back to the view model
 * only through its callbacks: square clicks, draw offers and replies, resignation, chat, promotion
 * choice and rematch. The screen keeps just one piece of state of its own, whether the chat dialog
 * is open. Every other dialog is chosen from state fields: a pending promotion, an incoming draw
 * offer, or any status other than ONGOING.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

/**
 * The threshold is one year in seconds (365 × 24 × 60 × 60 = 31,536,000). ClockChip compares a
 * clock's whole seconds against it, so any clock holding at least that much time shows ∞ instead
 * of minutes and seconds.
 */
private const val NO_LIMIT_THRESHOLD_SECONDS = 365L * 24 * 60 * 60 // at or above this = display as ∞

/** Screen that shows an active game against the AI or another player. */
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onExit: () -> Unit
) {
    // collectAsState recomposes the screen whenever the view model emits a new GameUiState, and
    // every branch below reads this single snapshot, so banners, board and dialogs always agree
    // with one another.
    val state by viewModel.uiState.collectAsState()
    // The chat flag is kept with remember, outside the view-model state. It survives recomposition
    // but resets to closed if GameScreen leaves composition.
    var showChat by remember { mutableStateOf(false) }

    GlassScaffold(
        title = stringResource(R.string.game_title),
        onBack = onExit
    ) {
        // Connection status banner for network games
        if (state.mode == GameMode.VS_PLAYER_NETWORK) {
            // The banner appears only in network games. CONNECTING shows a spinner, FAILED and
            // DISCONNECTED show red text, and CONNECTED adds nothing.
            when (state.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White
                        )
                        Text(
                            text = stringResource(R.string.connecting_to_opponent),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // LAN: show host's join address while waiting
                    val address = state.lanHostAddress
                    // The join address is shown only while connecting and only when the state
                    // carries a LAN host address. Without one, just the spinner row appears.
                    if (address != null) {
                        Text(
                            text = stringResource(R.string.lan_waiting_address, address),
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                ConnectionState.FAILED -> {
                    Text(
                        text = stringResource(R.string.connection_failed),
                        color = Color(0xFFFF6B6B),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                ConnectionState.DISCONNECTED -> {
                    // A DISCONNECTED state before gameStarted shows nothing, so the "connection
                    // lost" text appears only once play has begun.
                    if (state.gameStarted) {
                        Text(
                            text = stringResource(R.string.connection_lost),
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
                ConnectionState.CONNECTED -> { /* no banner */ }
            }
        }

        // Opponent info (avatar, name and rating)
        val opponentProfile = state.opponentProfile
        // The whole opponent row, including the avatar and the rating line, is skipped when the
        // state has no opponent profile.
        if (opponentProfile != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarCircle(opponentProfile.avatarBase64, sizeDp = 32.dp)
                Column {
                    Text(
                        text = opponentProfile.name,
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = stringResource(R.string.friends_elo_value, opponentProfile.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // Both labels are resolved once here and shared by the two clock chips.
        val whiteLabel = stringResource(R.string.color_white)
        val blackLabel = stringResource(R.string.color_black)

        // Clocks (only when the game has a clock)
        val clockState = state.clockState
        if (clockState != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Black's chip is placed first and white's second, with SpaceBetween pushing them
                // to opposite edges. Only the chip whose color equals clockState.running is
                // highlighted; if running matches neither color, both are dimmed.
                ClockChip(blackLabel, clockState.blackMillis, clockState.running == PieceColor.BLACK)
                ClockChip(whiteLabel, clockState.whiteMillis, clockState.running == PieceColor.WHITE)
            }
        }

        // Check is recomputed from the board on every recomposition, for the side to move only.
        // When it holds, the king's square goes to the board view for highlighting, and the same
        // value drives the check text below.
        val isCheck = ChessEngine.isInCheck(state.board, state.board.sideToMove)
        val checkedKing = if (isCheck) state.board.kingSquare(state.board.sideToMove) else null

        // interactionEnabled is true only if three things hold: the game is ONGOING, no promotion
        // is pending, and either this is not a network game or the connection is CONNECTED. For
        // example, a network game whose connection FAILED still shows the board but passes false.
        ChessBoardView(
            board = state.board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            checkedKingSquare = checkedKing,
            flippedForBlack = state.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClick,
            lastMove = state.lastMove,
            interactionEnabled = state.status == GameStatus.ONGOING &&
                state.pendingPromotion == null &&
                (state.mode != GameMode.VS_PLAYER_NETWORK || state.connectionState == ConnectionState.CONNECTED)
        )

        // Turn / thinking indicator
        if (state.status == GameStatus.ONGOING) {
            // The order of the branches matters. aiThinking overrides everything, local games name
            // the color to move, and any other mode compares sideToMove with myColor. Example: a
            // network game with myColor BLACK and sideToMove WHITE falls to opponent_turn.
            val turnText = when {
                state.aiThinking -> stringResource(R.string.ai_thinking)
                state.mode == GameMode.VS_PLAYER_LOCAL -> stringResource(
                    if (state.board.sideToMove == PieceColor.WHITE) R.string.turn_white else R.string.turn_black
                )
                state.board.sideToMove == state.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner appears beside the turn text only while the AI is computing, which
                // matches the first branch of turnText.
                if (state.aiThinking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White
                    )
                }
                Text(text = turnText, color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            // checkedKing is non-null exactly when isCheck was true, so this text and the board's
            // king highlight always appear together.
            if (checkedKing != null) {
                Text(
                    text = stringResource(R.string.check_indicator),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // The draw, resign and chat controls exist only in network games that are still ongoing.
        // They disappear as soon as status changes, at the same moment the game-over dialog
        // appears.
        if (state.mode == GameMode.VS_PLAYER_NETWORK && state.status == GameStatus.ONGOING) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // After the player sends an offer, drawOfferSentByMe disables the button and swaps
                // its label for a waiting text. This blocks repeated offers until the view model
                // clears the flag.
                GlassOutlinedButton(
                    onClick = { viewModel.offerDraw() },
                    modifier = Modifier.weight(1f),
                    enabled = !state.drawOfferSentByMe
                ) {
                    Text(
                        text = stringResource(
                            if (state.drawOfferSentByMe) R.string.draw_offer_waiting else R.string.offer_draw
                        ),
                        color = Color.White
                    )
                }
                GlassOutlinedButton(
                    onClick = { viewModel.resign() },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.resign), color = Color.White)
                }
            }

            // markChatRead runs before the local flag opens the dialog, so the view model resets
            // the unread count as the chat opens, and the badge disappears on the next emission.
            ChatButton(unreadCount = state.unreadChatCount, onClick = { viewModel.markChatRead(); showChat = true })
        }

        GlassButton(
            onClick = onExit,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.exit))
        }
    }

    // Promotion picker
    if (state.pendingPromotion != null) {
        // The picker shows pieces in the sideToMove color. Choosing or cancelling is handled by
        // the view model, and while pendingPromotion is set the board's interactionEnabled stays
        // false.
        PromotionDialog(
            color = state.board.sideToMove,
            onChoose = viewModel::choosePromotion,
            onCancel = viewModel::cancelPromotion
        )
    }

    // Incoming draw offer
    if (state.drawOfferFromOpponent) {
        // Dismissing this dialog by tapping outside or pressing back counts as a decline, because
        // IncomingDrawOfferDialog routes onDismissRequest to onDecline.
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) }
        )
    }

    // ChatDialog reads chatMessages from the live state, so messages that arrive while it is open
    // show at once. Dismissing it only clears the local flag.
    if (showChat) {
        ChatDialog(
            messages = state.chatMessages,
            onSend = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { showChat = false }
        )
    }

    // Any status other than ONGOING opens the game-over dialog. Rematch is wired to rematchVsAi,
    // but GameOverDialog offers that button only in VS_AI mode.
    if (state.status != GameStatus.ONGOING) {
        GameOverDialog(
            status = state.status,
            state = state,
            onRematch = { viewModel.rematchVsAi() },
            onExit = onExit
        )
    }
}

/** "Chat" button with an unread-message badge. */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    // The badge overrides the box's TopStart alignment with align(TopEnd), so it overlaps the
    // top-right corner of the full-width button.
    Box(contentAlignment = Alignment.TopStart) {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.open_chat), color = Color.White)
        }
        // A zero or negative count hides the badge. Positive counts are printed as-is inside a
        // fixed 20dp circle with 11sp text.
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(chessGreen),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp
                )
            }
        }
    }
}

/** Dialog shown when the opponent offers a draw. */
@Composable
private fun IncomingDrawOfferDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // The dialog has no separate close action: dismissing it calls onDecline, so the opponent
    // receives a refusal.
    Dialog(onDismissRequest = onDecline) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.draw_offer_received_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                GlassButton(onClick = onAccept, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.accept))
                }
                GlassOutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.decline), color = Color.White)
                }
            }
        }
    }
}

/** Dialog shown when the game ends with a result. */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit
) {
    // The color names are resolved before the status switch so that every winner message can reuse
    // them.
    val whiteName = stringResource(R.string.color_white)
    val blackName = stringResource(R.string.color_black)
    val message = when (status) {
        GameStatus.CHECKMATE -> {
            // On checkmate the side to move is the mated side, so the other color wins. Example:
            // sideToMove WHITE gives the message with "Black" as the winner.
            val winner = if (state.board.sideToMove == PieceColor.WHITE) blackName else whiteName
            stringResource(R.string.checkmate_winner, winner)
        }
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.TIMEOUT -> {
            // The winner is the color opposite timedOutSide: if WHITE timed out, Black wins; any
            // other value names White.
            val loser = state.timedOutSide
            val winner = if (loser == PieceColor.WHITE) blackName else whiteName
            stringResource(R.string.timeout_winner, winner)
        }
        GameStatus.RESIGNATION -> {
            // Resignation follows the same rule with resignedSide: if WHITE resigned, Black is
            // named the winner; otherwise White is.
            val loser = state.resignedSide
            val winner = if (loser == PieceColor.WHITE) blackName else whiteName
            stringResource(R.string.resignation_winner, winner)
        }
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // For ONGOING the function returns before building any dialog, so it emits nothing even if
        // it is called during a live game.
        GameStatus.ONGOING -> return
    }
    // Dismissing the game-over dialog calls onExit and leaves the screen, the same as the
    // back-to-menu button.
    Dialog(onDismissRequest = onExit) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.game_over_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            // Rematch is offered only against the AI, which matches the rematchVsAi callback
            // passed in by GameScreen.
            if (state.mode == GameMode.VS_AI) {
                GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rematch))
                }
            }
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.back_to_menu), color = Color.White)
            }
        }
    }
}

/** Compact chip showing one player's remaining time. */
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    // Integer division truncates to whole seconds, so 59,999 ms becomes 59 s and shows as "0:59".
    // The clock never rounds up.
    val totalSeconds = millis / 1000
    val text = if (totalSeconds >= NO_LIMIT_THRESHOLD_SECONDS) {
        "$label: ∞"
    } else {
        // Example: 125,000 ms gives 125 s, so minutes is 2 and seconds is 5, and %02d pads the
        // result to "label: 2:05". Minutes are not folded into hours, so 90 minutes shows as
        // 90:00.
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        "$label: %d:%02d".format(minutes, seconds)
    }
    // The chip for the running clock uses full white and titleLarge. The other chip is dimmed to
    // 70% alpha and uses titleMedium, so the active side stands out.
    GlassCard {
        Text(
            text = text,
            color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
        )
    }
}
