package com.example.chessapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.engine.squareName
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

@Composable
private fun PieceGlyph(piece: Piece, size: Int = 30) = Text(
    "♟♞♝♜♛♚"[piece.type.ordinal].toString(),
    style = TextStyle(
        color = if (piece.color == PieceColor.WHITE) Color.White else Color.Black, fontSize = size.sp,
        shadow = Shadow(if (piece.color == PieceColor.WHITE) Color.Black else Color.White, blurRadius = 3f),
    ),
)

/** Each square carries its name (e2) as content description; White is at the bottom unless [flippedForBlack]. */
@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalTargets: Set<Int>,
    checkedKingSquare: Int?,
    flippedForBlack: Boolean,
    onSquareClick: (Int) -> Unit,
    lastMove: Move?,
    interactionEnabled: Boolean,
) {
    Column(Modifier.fillMaxWidth().aspectRatio(1f).border(1.dp, panelBorder)) {
        for (row in 0..7) Row(Modifier.weight(1f)) {
            for (col in 0..7) {
                val sq = if (flippedForBlack) row * 8 + 7 - col else (7 - row) * 8 + col
                val background = when {
                    sq == checkedKingSquare -> Color(0xFFE53935)
                    sq == selectedSquare -> Color(0xFFF6F669)
                    sq == lastMove?.from || sq == lastMove?.to -> Color(0xFFBACA44)
                    (sq % 8 + sq / 8) % 2 == 1 -> Color(0xFFEEEED2)
                    else -> Color(0xFF769656)
                }
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(background)
                        .clickable(enabled = interactionEnabled) { onSquareClick(sq) }
                        .semantics { contentDescription = squareName(sq) },
                    contentAlignment = Alignment.Center,
                ) {
                    board[sq]?.let { PieceGlyph(it) }
                    if (sq in legalTargets) Box(Modifier.size(12.dp).clip(CircleShape).background(Color(0x99000000)))
                }
            }
        }
    }
}

/** Asks which piece a pawn becomes; each choice's content description is the piece's name (queen). */
@Composable
fun PromotionDialog(color: PieceColor, onChoose: (PieceType) -> Unit, onCancel: () -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.promotion_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT).forEach { type ->
                    Box(
                        Modifier.size(56.dp).background(Color(0xFF769656)).clickable { onChoose(type) }
                            .semantics { contentDescription = type.name.lowercase() },
                        contentAlignment = Alignment.Center,
                    ) { PieceGlyph(Piece(type, color), 36) }
                }
            }
            GlassOutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.cancel)) }
        }
    }
}

@Composable
fun CompactTimeControlPicker(selected: TimeControl, onSelected: (TimeControl) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TimeControl.entries.forEach { GlassChip(selected = it == selected, onClick = { onSelected(it) }, label = it.label) }
    }
}
