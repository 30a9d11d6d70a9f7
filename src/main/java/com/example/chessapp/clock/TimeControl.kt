/*
 * Defines the preset time controls and an immutable two-sided clock whose methods each return a
 * new state. elapse drains the running side, afterMove adds the increment and hands the clock
 * over, and flagged reports who ran out.
 */
package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

private const val MINUTE = 60_000L

/** The untimed control holds a century, far above the year from which a clock shows as ∞. */
enum class TimeControl(val label: String, val baseMillis: Long, val incrementMillis: Long) {
    BULLET_1_0("1+0", MINUTE, 0),
    BLITZ_3_2("3+2", 3 * MINUTE, 2_000),
    BLITZ_5_0("5+0", 5 * MINUTE, 0),
    RAPID_10_0("10+0", 10 * MINUTE, 0),
    /**
     * 100L keeps the product in Long, since as Int it would overflow.
     */
    UNLIMITED("∞", 100L * 365 * 24 * 60 * MINUTE, 0),
}

/** [running] is the side whose time is going down, null before the first move and after the end. */
data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor? = null) {
    constructor(tc: TimeControl) : this(tc.baseMillis, tc.baseMillis)

    /**
     * Time is clamped at 0, so an overrun reads as exactly 0; with no side running, the same state
     * comes back.
     */
    fun elapse(ms: Long) = when (running) {
        PieceColor.WHITE -> copy(whiteMillis = (whiteMillis - ms).coerceAtLeast(0))
        PieceColor.BLACK -> copy(blackMillis = (blackMillis - ms).coerceAtLeast(0))
        null -> this
    }

    /**
     * White is tested first, so White is reported if both have reached 0.
     */
    fun flagged() = when {
        whiteMillis <= 0 -> PieceColor.WHITE
        blackMillis <= 0 -> PieceColor.BLACK
        else -> null
    }

    /**
     * In Blitz 3+2, White at 175000 ms moves, gets 177000, and Black's time starts running.
     */
    fun afterMove(mover: PieceColor, incrementMillis: Long) =
        if (mover == PieceColor.WHITE) copy(whiteMillis = whiteMillis + incrementMillis, running = PieceColor.BLACK)
        else copy(blackMillis = blackMillis + incrementMillis, running = PieceColor.WHITE)
}
