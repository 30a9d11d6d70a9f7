/*
 * Finds a puzzle by scanning the raw resource's lines, each "id;fen;moves" with moves separated by
 * single spaces. Malformed lines are skipped, and the result is null when no line has that id.
 */
package com.example.chessapp.puzzles

import android.content.Context
import com.example.chessapp.R

/** [solution] alternates the solver's moves and the replies, in UCI, starting with the side to move in [fen]. */
data class Puzzle(val id: Int, val fen: String, val solution: List<String>)

object PuzzleRepository {
    fun byId(context: Context, id: Int): Puzzle? =
        context.resources.openRawResource(R.raw.puzzles).bufferedReader().useLines { lines ->
            lines.map { it.split(';') }.filter { it.size == 3 && it[0].toIntOrNull() == id }
                .map { Puzzle(id, it[1], it[2].trim().split(' ')) }.firstOrNull()
        }
}
