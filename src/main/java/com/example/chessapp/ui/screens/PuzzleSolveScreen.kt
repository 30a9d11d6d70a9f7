package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.viewmodel.GameViewModel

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
        val message = when {
            state.puzzleSolved -> R.string.puzzle_solved
            state.puzzleWrongMove -> R.string.puzzle_wrong
            else -> R.string.your_turn
        }
        Text(stringResource(message), color = if (state.puzzleWrongMove) Color(0xFFFF6B6B) else Color.White, style = MaterialTheme.typography.titleMedium)
        val next = if (state.puzzleSolved) PuzzleRepository.byId(context, puzzle.id + 1) else null
        if (next != null) GlassButton(onClick = { onNextPuzzle(next) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.next_puzzle)) }
        GlassOutlinedButton(onClick = onMainMenu, modifier = Modifier.fillMaxWidth(), content = GameScreenSingletons.backToMenuShortLabel)
    }
    state.pendingPromotion?.let {
        PromotionDialog(color = state.board.sideToMove, onChoose = viewModel::choosePromotion, onCancel = viewModel::cancelPromotion)
    }
}
