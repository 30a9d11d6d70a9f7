/*
 * Each result bumps a per-mode counter with a key such as "net_won" and, for network games, also
 * shifts the Elo; every read needs init to have run first.
 */
package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.pow
import kotlin.math.roundToInt

/** Results, Elo and puzzle progress, kept in SharedPreferences that MainActivity opens. */
object Stats {
    const val START_ELO = 1200
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE)
    }

    fun lastPuzzleId() = prefs.getInt("last_puzzle", 1)
    fun puzzlesSolved() = prefs.getStringSet("solved", emptySet())!!.size
    fun elo() = prefs.getInt("elo", START_ELO)

    /**
     * Counts come back in the order won, lost, drawn, with 0 for any never recorded.
     */
    fun record(network: Boolean) = listOf("won", "lost", "drawn").map { prefs.getInt(key(network, it), 0) }

    private fun key(network: Boolean, result: String) = (if (network) "net_" else "ai_") + result

    fun puzzleOpened(id: Int) = prefs.edit().putInt("last_puzzle", id).apply()

    /**
     * Ids are stored as strings in a new set, so solving the same puzzle twice counts once.
     */
    fun puzzleSolved(id: Int) = prefs.edit().putStringSet("solved", prefs.getStringSet("solved", emptySet())!! + "$id").apply()

    /** [score] is 1 for a win, 0.5 for a draw, 0 for a loss; network games move the Elo (K = 32). */
    fun recordGame(network: Boolean, score: Double, opponentElo: Int = START_ELO) {
        // Only exactly 1.0 counts as a win and 0.0 as a loss; any other score is a draw.
        val result = when (score) { 1.0 -> "won"; 0.0 -> "lost"; else -> "drawn" }
        val edit = prefs.edit().putInt(key(network, result), prefs.getInt(key(network, result), 0) + 1)
        if (network) {
            // At 1200 against 1400, expected is about 0.24, so a win adds 32 * 0.76 and gives
            // 1224.
            val expected = 1 / (1 + 10.0.pow((opponentElo - elo()) / 400.0))
            edit.putInt("elo", (elo() + 32 * (score - expected)).roundToInt())
        }
        edit.apply()
    }

    /**
     * Clears everything, including the Elo and puzzle progress.
     */
    fun reset() = prefs.edit().clear().apply()
}
