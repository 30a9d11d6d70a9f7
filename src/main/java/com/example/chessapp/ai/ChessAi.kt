/*
 * Chooses a computer move by scoring each legal move with a fixed-depth negamax alpha-beta search.
 * Leaves are scored by material plus a centre bonus, always from the side to move's view, which is
 * why every recursive result is negated.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceType

enum class AiDifficulty(val depth: Int) { EASY(1), MEDIUM(2), HARD(3) }

object ChessAi {
    private const val MATE = 100_000
    private val values = mapOf(
        PieceType.PAWN to 100, PieceType.KNIGHT to 300, PieceType.BISHOP to 310,
        PieceType.ROOK to 500, PieceType.QUEEN to 900, PieceType.KING to 0,
    )

    private fun evaluate(board: Board): Int = board.cells.withIndex().sumOf { (sq, p) ->
        if (p == null) 0 else {
            // e4 (sq 28) gives 7 - (1 + 1) / 2 = 6 and a corner gives 0, so each non-king piece
            // gains 0 to 12.
            val centre = 7 - (Math.abs(2 * (sq % 8) - 7) + Math.abs(2 * (sq / 8) - 7)) / 2
            (values.getValue(p.type) + if (p.type == PieceType.KING) 0 else centre * 2) *
                if (p.color == board.sideToMove) 1 else -1
        }
    }

    private fun negamax(board: Board, depth: Int, alphaIn: Int, beta: Int): Int {
        val moves = ChessEngine.legalMoves(board)
        // Being mated scores lower the more depth is left, so quicker mates rank first; stalemate
        // scores 0.
        if (moves.isEmpty()) return if (ChessEngine.isInCheck(board, board.sideToMove)) -MATE - depth else 0
        if (depth == 0) return evaluate(board)
        var alpha = alphaIn
        for (m in moves) {
            alpha = maxOf(alpha, -negamax(ChessEngine.apply(board, m), depth - 1, -beta, -alpha))
            if (alpha >= beta) break
        }
        return alpha
    }

    fun bestMove(board: Board, difficulty: AiDifficulty): Move? {
        // maxByOrNull keeps the first maximum, so shuffling first breaks ties at random; the
        // result is null when there is no legal move.
        val scored = ChessEngine.legalMoves(board).shuffled().map { m ->
            val next = ChessEngine.apply(board, m)
            m to -negamax(next, difficulty.depth - 1, -MATE * 2, MATE * 2)
        }
        return scored.maxByOrNull { it.second }?.first
    }
}
