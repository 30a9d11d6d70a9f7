/*
 * Checks the engine's rules by building boards from FEN strings, replaying UCI moves through the
 * legal-move list and apply, and comparing legal moves, squares or status. Squares are indexed
 * with 0 as a1, moving along the files first and then up the ranks, so 5 is f1, 7 is h1 and 35 is
 * d5.
 */
package com.example.chessapp

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessEngineTest {
    /**
     * Returns every position in order, starting with the FEN board, so the list is one longer than
     * the move count. Each move must be legal before it is applied, and a failed assertion names
     * the move.
     */
    private fun play(fen: String, moves: String) = moves.split(' ').runningFold(Board.fromFen(fen)) { b, m ->
        assertTrue(m, m in legal(b))
        ChessEngine.apply(b, Move.parse(m)!!)
    }
    private fun legal(board: Board) = ChessEngine.legalMoves(board).map { it.uci() }
    /**
     * The history holds only the current board, so repetition cannot be detected here.
     */
    private fun status(fen: String) = ChessEngine.status(Board.fromFen(fen), listOf(Board.fromFen(fen)))

    @Test
    fun castlingNeverPassesThroughCheckAndGoesWithTheRook() {
        // The rook on f8 covers f1, which the king crosses on the way to g1, so only queenside
        // castling remains.
        val attacked = legal(Board.fromFen("5r2/8/8/8/8/8/8/R3K2R w KQ - 0 1"))
        assertFalse("e1g1" in attacked)
        assertTrue("e1c1" in attacked)
        assertTrue(legal(Board.fromFen("4r3/8/8/8/8/8/8/R3K2R w KQ - 0 1")).none { it == "e1g1" || it == "e1c1" })
        // The h1 rook leaves and comes back, which must still cost White the kingside right.
        val after = play("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "h1h2 a8a7 h2h1 a7a8").last()
        assertEquals(listOf("e1c1"), legal(after).filter { it == "e1g1" || it == "e1c1" })
        val castled = play(Board.START_FEN, "e2e4 e7e5 g1f3 b8c6 f1c4 g8f6 e1g1").last()
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), castled[5])
        assertEquals(null, castled[7])
    }

    @Test
    fun enPassantTakesThePawnOnlyRightAfterItsDoubleStep() {
        val board = play(Board.START_FEN, "e2e4 a7a6 e4e5 d7d5").last()
        assertEquals(null, ChessEngine.apply(board, Move.parse("e5d6")!!)[35])
        // Here the double step came one move earlier, so the capture is no longer offered.
        assertFalse("e5d6" in legal(play(Board.START_FEN, "e2e4 d7d5 e4e5 a7a6").last()))
    }

    @Test
    fun gameEndsAreRecognised() {
        assertEquals(GameStatus.STALEMATE, status("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"))
        assertEquals(GameStatus.CHECKMATE, ChessEngine.status(play(Board.START_FEN, "f2f3 e7e5 g2g4 d8h4").last(), emptyList()))
        assertEquals(GameStatus.DRAW_MATERIAL, status("8/8/8/4k3/8/2B5/8/4K3 w - - 0 1"))
        // The bishops on c6 and d3 are both on light squares and cannot mate. The bishops on c6
        // and c3 below stand on different colours, so that game goes on.
        assertEquals(GameStatus.DRAW_MATERIAL, status("8/8/2b5/4k3/8/3B4/8/4K3 w - - 0 1"))
        assertEquals(GameStatus.ONGOING, status("8/8/2b5/4k3/8/2B5/8/4K3 w - - 0 1"))
        assertEquals(GameStatus.DRAW_50_MOVES, status("8/8/8/4k3/8/2R5/8/4K3 w - - 100 80"))
        // The knights go out and back twice. The start position occurs at indexes 0, 4 and 8, so
        // two occurrences leave the game ongoing and the third is a repetition draw.
        val history = play(Board.START_FEN, "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8")
        assertEquals(GameStatus.ONGOING, ChessEngine.status(history[4], history.take(5)))
        assertEquals(GameStatus.DRAW_REPETITION, ChessEngine.status(history.last(), history))
    }

    @Test
    fun aPawnOnTheLastRankOffersFourPromotions() {
        assertEquals(listOf("a7a8q", "a7a8r", "a7a8b", "a7a8n"), legal(Board.fromFen("8/P6k/8/8/8/8/8/K7 w - - 0 1")).filter { it.startsWith("a7") })
        assertEquals(null, Move.parse("e7e9"))
    }
}
