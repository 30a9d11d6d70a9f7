/*
 * Shared Compose building blocks for the screens: a themed scaffold, buttons, card and chips, the
 * board and promotion picker, the time-control picker, chat with image sending, and a permission
 * flow that explains before it asks. Images travel as Base64 JPEG text, which encodeImage produces
 * and decodeChatImage reads back. The board takes all its highlight state from the caller and
 * reports taps as engine square indices.
 */
package com.example.chessapp.ui.components

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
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
import com.example.chessapp.ui.screens.ConnectionScreenSingletons
import com.example.chessapp.ui.theme.backgroundColor
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import com.example.chessapp.viewmodel.ChatMessage
import java.io.ByteArrayOutputStream

@Composable
fun GlassScaffold(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The whole column sits in one vertical scroll, so the header scrolls away together with the
    // content.
    Column(
        Modifier.fillMaxSize().background(backgroundColor).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                // The arrow glyph says nothing to screen readers, so the button carries the
                // localised back label as its description; the button appears only when onBack is
                // given.
                val backLabel = stringResource(R.string.back)
                TextButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = backLabel }) {
                    Text("←", color = Color.White, style = MaterialTheme.typography.titleLarge)
                }
            }
            Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
        content()
    }
}

/**
 * Button's arguments are positional here, and the four colours fill container, content, disabled
 * container and disabled content, in that order.
 */
@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Button(
        onClick, modifier, enabled, RoundedCornerShape(uiCornerRadius),
        ButtonDefaults.buttonColors(chessGreen, Color.White, Color(0xFF3A4A40), Color.White.copy(alpha = 0.5f)),
        content = content,
    )

/**
 * Uses the same shape as GlassButton, outlined with the panel border instead of filled.
 */
@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    OutlinedButton(
        onClick, modifier, enabled, RoundedCornerShape(uiCornerRadius),
        ButtonDefaults.outlinedButtonColors(contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.5f)),
        border = BorderStroke(1.dp, panelBorder),
        content = content,
    )

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // The border takes the same shape as the glass background, so their corners line up.
    Column(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(12.dp), Arrangement.spacedBy(10.dp), content = content)
}

@Composable
fun GlassChip(selected: Boolean, onClick: () -> Unit, label: String) = FilterChip(
    selected, onClick, { Text(label) },
    colors = FilterChipDefaults.filterChipColors(
        labelColor = Color.White, selectedContainerColor = chessGreen, selectedLabelColor = Color.White,
    ),
)

/**
 * The glyph string is indexed by ordinal, so its order must follow PieceType's declaration from
 * pawn to king. One glyph set serves both sides, tinted white or black with a shadow of the other
 * colour so it stays visible on either square.
 */
@Composable
private fun PieceGlyph(piece: Piece, size: Int = 30) = Text(
    "♟♞♝♜♛♚"[piece.type.ordinal].toString(),
    style = TextStyle(
        color = if (piece.color == PieceColor.WHITE) Color.White else Color.Black, fontSize = size.sp,
        shadow = Shadow(if (piece.color == PieceColor.WHITE) Color.Black else Color.White, blurRadius = 3f),
    ),
)

/**
 * Draws rows from top to bottom and maps each cell to an engine square, so taps report square
 * indices; every highlight comes from the caller.
 */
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
                // Unflipped, the top-left cell is (7 - 0) * 8 + 0 = 56 (a8). Flipped for Black it
                // is 0 * 8 + 7 - 0 = 7 (h1), so the files also run reversed.
                val sq = if (flippedForBlack) row * 8 + 7 - col else (7 - row) * 8 + col
                // Earlier branches win, so a checked king keeps its check colour even when
                // selected. The last branches use (file + rank) % 2, which puts a1 (0) and h1 (7)
                // on opposite colours.
                val background = when {
                    sq == checkedKingSquare -> Color(0xFFE53935)
                    sq == selectedSquare -> Color(0xFFF6F669)
                    sq == lastMove?.from || sq == lastMove?.to -> Color(0xFFBACA44)
                    (sq % 8 + sq / 8) % 2 == 1 -> Color(0xFFEEEED2)
                    else -> Color(0xFF769656)
                }
                // Each square is named for accessibility, as in e4, and clicks are turned off
                // entirely while interactionEnabled is false.
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(background)
                        .clickable(enabled = interactionEnabled) { onSquareClick(sq) }
                        .semantics { contentDescription = squareName(sq) },
                    contentAlignment = Alignment.Center,
                ) {
                    board[sq]?.let { PieceGlyph(it) }
                    // The target dot is drawn after the piece, so it sits on top of an occupied
                    // target.
                    if (sq in legalTargets) Box(Modifier.size(12.dp).clip(CircleShape).background(Color(0x99000000)))
                }
            }
        }
    }
}

/** Each choice's content description is the piece's name (queen). */
@Composable
fun PromotionDialog(color: PieceColor, onChoose: (PieceType) -> Unit, onCancel: () -> Unit) {
    // Dismissing the dialog counts as cancelling. Choices are listed queen, rook, bishop, knight,
    // each drawn in the promoting side's colour.
    Dialog(onDismissRequest = onCancel) {
        GlassCard {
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
        // Chips follow the enum's order and show each control's label; the selection is held by
        // the caller.
        TimeControl.entries.forEach { GlassChip(selected = it == selected, onClick = { onSelected(it) }, label = it.label) }
    }
}

/**
 * Returns null when the text is not valid Base64, and also when the bytes are not an image, since
 * decodeByteArray then yields null.
 */
fun decodeChatImage(base64: String): Bitmap? = runCatching {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

/**
 * Returns null when the URI cannot be opened or decoded; otherwise the image is scaled so its
 * longer side is at most 512 px, and it is never enlarged.
 */
fun encodeImage(context: Context, uri: Uri): String? {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    // A 2048 x 1024 photo gets scale 0.25 and becomes 512 x 256, while a 600 x 300 one keeps scale
    // 1.
    val scale = minOf(1f, 512f / maxOf(bitmap.width, bitmap.height))
    val out = ByteArrayOutputStream()
    // coerceAtLeast(1) keeps a very thin image valid: at 4000 x 3 the scale is 0.128, the height
    // truncates to 0, and it is raised to 1.
    Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        .compress(Bitmap.CompressFormat.JPEG, 80, out)
    // NO_WRAP keeps the Base64 text on a single line with no line breaks.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/**
 * Returns an action that opens the system picker for images. A cancelled pick gives a null URI and
 * never calls onImage, and neither does an image that fails to encode.
 */
@Composable
fun rememberImagePicker(onImage: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { encodeImage(context, it) }?.let(onImage)
    }
    return { launcher.launch("image/*") }
}

@Composable
fun ChatDialog(messages: List<ChatMessage>, onSend: (String) -> Unit, onSendImage: (String) -> Unit, onDismiss: () -> Unit) {
    // remember keeps the draft across recompositions; sending clears it, and the send button stays
    // disabled while the draft is blank.
    var text by remember { mutableStateOf("") }
    val pickImage = rememberImagePicker(onSendImage)
    Dialog(onDismissRequest = onDismiss) {
        GlassCard {
            Text(stringResource(R.string.chat_button), color = Color.White, style = MaterialTheme.typography.titleLarge)
            // The player's own messages align to the end and the peer's to the start. A message
            // may carry text, an image or both, and an image that fails to decode is simply not
            // shown.
            messages.forEach { m ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start) {
                    m.text?.let { Text(it, color = Color.White) }
                    m.imageBase64?.let(::decodeChatImage)?.let {
                        // Images are capped at 120 dp tall, so each shows as a small preview.
                        Image(it.asImageBitmap(), null, Modifier.heightIn(max = 120.dp))
                    }
                }
            }
            OutlinedTextField(
                text, { text = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.chat_hint)) }, colors = whiteOutlinedTextFieldColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassButton(onClick = { onSend(text); text = "" }, enabled = text.isNotBlank()) { Text(stringResource(R.string.send)) }
                GlassOutlinedButton(onClick = pickImage) { Text(stringResource(R.string.send_image)) }
            }
        }
    }
}

/**
 * Returns the action that asks for [permissions]: it reports true at once when all are held, else
 * explains with [title] and [text] and then asks the system.
 */
@Composable
fun rememberPermissionRequester(permissions: Array<String>, title: String, text: String, onResult: (Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    // True while the explanation dialog is showing; every way out of the dialog clears it before
    // reporting or asking.
    var explaining by remember { mutableStateOf(false) }
    // Reports true only when every requested permission was granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        onResult(result.values.all { it })
    }
    if (explaining) {
        // Dismissing the dialog by tapping outside or going back reports false, just as Cancel
        // does.
        AlertDialog(
            onDismissRequest = { explaining = false; onResult(false) },
            confirmButton = {
                GlassButton(onClick = { explaining = false; launcher.launch(permissions) }, content = ConnectionScreenSingletons.grantAccessLabel)
            },
            dismissButton = {
                GlassOutlinedButton(onClick = { explaining = false; onResult(false) }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(title) },
            text = { Text(text) },
        )
    }
    return {
        // An empty permissions array, which AppPermissions.bluetooth gives before Android 12,
        // passes at once and reports true with no dialog.
        if (permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) onResult(true) else explaining = true
    }
}
