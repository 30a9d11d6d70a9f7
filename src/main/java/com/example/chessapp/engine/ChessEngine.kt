/*
 * Implements chess rules over an immutable 64-cell Board: FEN parsing, pseudo-legal move
 * generation, a legality filter that plays each move and drops those leaving the mover's king
 * attacked, move application, and end-of-game detection. A square's file is sq % 8 and its rank is
 * sq / 8. step guards every offset against the board edge, and apply builds a new Board each time,
 * so search and game history can keep earlier positions.
 */
package com.example.chessapp.engine

import kotlin.math.abs

enum class PieceColor { WHITE, BLACK; val opposite get() = if (this == WHITE) BLACK else WHITE }

enum class PieceType(val letter: Char) { PAWN('p'), KNIGHT('n'), BISHOP('b'), ROOK('r'), QUEEN('q'), KING('k') }

enum class GameStatus {
    ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT
}

data class Piece(val type: PieceType, val color: PieceColor)

/** Squares are 0..63: a1 = 0, h1 = 7, a8 = 56. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    fun uci() = squareName(from) + squareName(to) + (promotion?.letter ?: "")

    companion object {
        // A bad square in the first four characters gives null; a missing or unknown fifth
        // character leaves promotion null, so "e7e8q" promotes to a queen.
        fun parse(uci: String): Move? {
            val from = squareOf(uci.take(2)) ?: return null
            val to = squareOf(uci.drop(2).take(2)) ?: return null
            return Move(from, to, PieceType.entries.firstOrNull { it.letter == uci.getOrNull(4) })
        }
    }
}

/**
 * sq 12 has file 4 ('e') and rank 12 / 8 + 1 = 2, giving "e2"; squareOf("e2") maps back to (2 - 1)
 * * 8 + 4 = 12.
 */
fun squareName(sq: Int) = "${'a' + sq % 8}${sq / 8 + 1}"
fun squareOf(name: String): Int? =
    if (name.length == 2 && name[0] in 'a'..'h' && name[1] in '1'..'8') (name[1] - '1') * 8 + (name[0] - 'a') else null

data class Board(
    val cells: List<Piece?>,
    val sideToMove: PieceColor,
    val castling: String,
    val enPassant: Int?,
    val halfmoveClock: Int,
    val fullmoveNumber: Int,
) {
    operator fun get(sq: Int) = cells[sq]
    fun kingSquare(color: PieceColor) = cells.indexOf(Piece(PieceType.KING, color))
    /**
     * With both counters zeroed, equal keys mean the same placement, side to move, castling rights
     * and en passant square, which is what the repetition count compares.
     */
    fun positionKey() = copy(halfmoveClock = 0, fullmoveNumber = 0)

    companion object {
        const val START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

        fun fromFen(fen: String): Board {
            val parts = fen.trim().split(Regex("\\s+"))
            val cells = arrayOfNulls<Piece>(64)
            // Placement rows run from rank 8 down, so row 0, file 0 lands on 56 (a8); a digit
            // skips that many files, and an unknown letter makes first throw.
            parts[0].split('/').forEachIndexed { row, text ->
                var file = 0
                for (c in text) {
                    if (c.isDigit()) file += c - '0' else {
                        val type = PieceType.entries.first { it.letter == c.lowercaseChar() }
                        cells[(7 - row) * 8 + file++] = Piece(type, if (c.isUpperCase()) PieceColor.WHITE else PieceColor.BLACK)
                    }
                }
            }
            // Absent fields default to White to move, no castling, no en passant, halfmove 0 and
            // move 1, and a "-" castling field becomes an empty string.
            return Board(
                cells.toList(),
                if (parts.getOrNull(1) == "b") PieceColor.BLACK else PieceColor.WHITE,
                parts.getOrNull(2)?.replace("-", "") ?: "",
                parts.getOrNull(3)?.let { squareOf(it) },
                parts.getOrNull(4)?.toIntOrNull() ?: 0,
                parts.getOrNull(5)?.toIntOrNull() ?: 1,
            )
        }
    }
}

object ChessEngine {
    private val knightSteps = listOf(-2 to -1, -2 to 1, -1 to -2, -1 to 2, 1 to -2, 1 to 2, 2 to -1, 2 to 1)
    private val kingSteps = listOf(-1 to -1, -1 to 0, -1 to 1, 0 to -1, 0 to 1, 1 to -1, 1 to 0, 1 to 1)
    private val rookDirs = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val bishopDirs = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    // Castling rights go when the king or a rook leaves home, or a rook is taken there.
    private val castlingLost = mapOf(4 to "KQ", 0 to "Q", 7 to "K", 60 to "kq", 56 to "q", 63 to "k")

    fun startBoard() = Board.fromFen(Board.START_FEN)

    /**
     * Returns null off the board instead of wrapping: h1 (7) with df 1 gives file 8 and null,
     * where plain 7 + 1 would land on a2.
     */
    private fun step(sq: Int, df: Int, dr: Int): Int? {
        val f = sq % 8 + df
        val r = sq / 8 + dr
        return if (f in 0..7 && r in 0..7) r * 8 + f else null
    }

    /**
     * Looks outward from sq rather than generating moves. Each slider line is walked to its first
     * occupied square and only that piece is tested, with queens counting on both kinds of line.
     */
    fun isAttacked(board: Board, sq: Int, by: PieceColor): Boolean {
        fun has(s: Int?, vararg types: PieceType) = s != null && board[s]?.let { it.color == by && it.type in types } == true
        // Attacking pawns stand one rank behind sq from their own side: a white pawn on d3 (19)
        // hits e4 (28) through step(28, -1, -1).
        val pawnRank = if (by == PieceColor.WHITE) -1 else 1
        if (has(step(sq, -1, pawnRank), PieceType.PAWN) || has(step(sq, 1, pawnRank), PieceType.PAWN)) return true
        if (knightSteps.any { (f, r) -> has(step(sq, f, r), PieceType.KNIGHT) }) return true
        if (kingSteps.any { (f, r) -> has(step(sq, f, r), PieceType.KING) }) return true
        fun slides(dirs: List<Pair<Int, Int>>, type: PieceType) = dirs.any { (f, r) ->
            var s = step(sq, f, r)
            while (s != null && board[s] == null) s = step(s, f, r)
            has(s, type, PieceType.QUEEN)
        }
        return slides(rookDirs, PieceType.ROOK) || slides(bishopDirs, PieceType.BISHOP)
    }

    fun isInCheck(board: Board, color: PieceColor): Boolean {
        val king = board.kingSquare(color)
        return king >= 0 && isAttacked(board, king, color.opposite)
    }

    private fun pseudoMoves(board: Board): List<Move> {
        val us = board.sideToMove
        val moves = mutableListOf<Move>()
        // Adds from-to for an empty square when quiet moves are allowed, or for an enemy piece
        // when captures are allowed. It returns true only for an empty square, which lets sliders
        // continue and gates the pawn double step.
        fun target(from: Int, to: Int?, quiet: Boolean = true, capture: Boolean = true): Boolean {
            if (to == null) return false
            val p = board[to]
            if (p == null && quiet || p != null && p.color != us && capture) moves += Move(from, to)
            return p == null
        }
        for (from in 0..63) {
            val piece = board[from] ?: continue
            if (piece.color != us) continue
            when (piece.type) {
                PieceType.PAWN -> {
                    val dir = if (us == PieceColor.WHITE) 1 else -1
                    val startRank = if (us == PieceColor.WHITE) 1 else 6
                    if (target(from, step(from, 0, dir), capture = false) && from / 8 == startRank) {
                        target(from, step(from, 0, 2 * dir), capture = false)
                    }
                    for (df in listOf(-1, 1)) {
                        val to = step(from, df, dir) ?: continue
                        // A diagonal onto the en passant square is added directly, because target
                        // with quiet = false would reject an empty square.
                        if (to == board.enPassant) moves += Move(from, to) else target(from, to, quiet = false)
                    }
                }
                PieceType.KNIGHT -> knightSteps.forEach { (f, r) -> target(from, step(from, f, r)) }
                PieceType.KING -> {
                    kingSteps.forEach { (f, r) -> target(from, step(from, f, r)) }
                    val home = if (us == PieceColor.WHITE) 4 else 60
                    val rights = if (us == PieceColor.WHITE) board.castling.filter { it.isUpperCase() } else board.castling.filter { it.isLowerCase() }
                    // A landing square under attack is left to legalMoves, which rejects the move
                    // once apply has put the king there. On the queenside the b-file square must
                    // be empty but need not be safe.
                    if (from == home && !isAttacked(board, home, us.opposite)) {
                        // The king may not pass through or land on an attacked square.
                        if (rights.any { it.lowercaseChar() == 'k' } && board[home + 1] == null && board[home + 2] == null &&
                            !isAttacked(board, home + 1, us.opposite)) moves += Move(home, home + 2)
                        if (rights.any { it.lowercaseChar() == 'q' } && (1..3).all { board[home - it] == null } &&
                            !isAttacked(board, home - 1, us.opposite)) moves += Move(home, home - 2)
                    }
                }
                else -> {
                    val dirs = when (piece.type) {
                        PieceType.ROOK -> rookDirs
                        PieceType.BISHOP -> bishopDirs
                        else -> rookDirs + bishopDirs
                    }
                    for ((f, r) in dirs) {
                        var to = step(from, f, r)
                        // target returns false off the board or on any piece, so each ray stops at
                        // the edge or after the first occupied square, taking it as a capture when
                        // the piece is an enemy.
                        while (target(from, to)) to = step(to!!, f, r)
                    }
                }
            }
        }
        // A pawn move to the first or last rank becomes four moves: e7e8 turns into e7e8q, e7e8r,
        // e7e8b and e7e8n.
        return moves.flatMap { m ->
            if (board[m.from]?.type == PieceType.PAWN && (m.to / 8 == 0 || m.to / 8 == 7)) {
                listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT).map { m.copy(promotion = it) }
            } else listOf(m)
        }
    }

    /**
     * Plays each candidate and keeps it only if the mover's king is unattacked afterwards, which
     * also rules out moving a pinned piece and stepping into check.
     */
    fun legalMoves(board: Board): List<Move> =
        pseudoMoves(board).filter { !isInCheck(apply(board, it), board.sideToMove) }

    /**
     * Legality is not checked here, and an empty from square makes !! throw.
     */
    fun apply(board: Board, move: Move): Board {
        val cells = board.cells.toMutableList()
        val piece = cells[move.from]!!
        val captured = cells[move.to]
        cells[move.to] = if (move.promotion != null) Piece(move.promotion, piece.color) else piece
        cells[move.from] = null
        var enPassant: Int? = null
        if (piece.type == PieceType.PAWN) {
            // An en passant capture removes the pawn behind the target: White landing on e6 (44)
            // clears e5 (36).
            if (move.to == board.enPassant) cells[move.to - if (piece.color == PieceColor.WHITE) 8 else -8] = null
            // A double step records the square it passed over, so e2 (12) to e4 (28) sets 20 (e3);
            // every other move clears it, so the chance lasts one ply.
            if (abs(move.to - move.from) == 16) enPassant = (move.from + move.to) / 2
        }
        // King e1 (4) to g1 (6) brings the rook from 7 to 5, and king e1 to c1 (2) brings it from
        // 0 to 3.
        if (piece.type == PieceType.KING && abs(move.to - move.from) == 2) {
            val kingSide = move.to > move.from
            val rookFrom = if (kingSide) move.from + 3 else move.from - 4
            cells[if (kingSide) move.from + 1 else move.from - 1] = cells[rookFrom]
            cells[rookFrom] = null
        }
        val gone = (castlingLost[move.from] ?: "") + (castlingLost[move.to] ?: "")
        // The halfmove clock resets on any pawn move or capture, and the full move number rises
        // after Black moves.
        return Board(
            cells,
            board.sideToMove.opposite,
            board.castling.filter { it !in gone },
            enPassant,
            if (piece.type == PieceType.PAWN || captured != null) 0 else board.halfmoveClock + 1,
            board.fullmoveNumber + if (board.sideToMove == PieceColor.BLACK) 1 else 0,
        )
    }

    /** [history] holds every position of the game so far, the current one included. */
    fun status(board: Board, history: List<Board>): GameStatus {
        // Mate and stalemate are tested first, so a mate that also reaches 100 halfmoves still
        // counts as checkmate.
        if (legalMoves(board).isEmpty()) {
            return if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
        }
        if (board.halfmoveClock >= 100) return GameStatus.DRAW_50_MOVES
        val key = board.positionKey()
        if (history.count { it.positionKey() == key } >= 3) return GameStatus.DRAW_REPETITION
        if (insufficientMaterial(board)) return GameStatus.DRAW_MATERIAL
        return GameStatus.ONGOING
    }

    /**
     * Any pawn, rook or queen means mating material. A lone minor piece, or bishops that all stand
     * on one square colour, cannot mate.
     */
    private fun insufficientMaterial(board: Board): Boolean {
        val others = board.cells.withIndex().filter { (_, p) -> p != null && p.type != PieceType.KING }
        if (others.any { (_, p) -> p!!.type !in setOf(PieceType.KNIGHT, PieceType.BISHOP) }) return false
        if (others.size <= 1) return true
        // (file + rank) % 2 gives the square colour, so KB v KB with both bishops on the same
        // colour is a draw, while a knight next to a bishop returns false.
        return others.all { (_, p) -> p!!.type == PieceType.BISHOP } &&
            others.map { (sq, _) -> (sq % 8 + sq / 8) % 2 }.distinct().size == 1
    }
}
