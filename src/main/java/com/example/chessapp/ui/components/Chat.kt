package com.example.chessapp.ui.components

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.ui.screens.ConnectionScreenSingletons
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import com.example.chessapp.viewmodel.ChatMessage
import java.io.ByteArrayOutputStream

fun decodeChatImage(base64: String): Bitmap? = runCatching {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

/** A picked image, scaled to at most 512 px, as one line of base64 JPEG. */
fun encodeImage(context: Context, uri: Uri): String? {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val scale = minOf(1f, 512f / maxOf(bitmap.width, bitmap.height))
    val out = ByteArrayOutputStream()
    Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        .compress(Bitmap.CompressFormat.JPEG, 80, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** Opens the system's image picker and hands the picked image on as base64. */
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
    var text by remember { mutableStateOf("") }
    val pickImage = rememberImagePicker(onSendImage)
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.chat_button), color = Color.White, style = MaterialTheme.typography.titleLarge)
            messages.forEach { m ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start) {
                    m.text?.let { Text(it, color = Color.White) }
                    m.imageBase64?.let(::decodeChatImage)?.let {
                        Image(it.asImageBitmap(), stringResource(R.string.chat_image), Modifier.heightIn(max = 120.dp))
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
    var explaining by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        onResult(result.values.all { it })
    }
    if (explaining) {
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
        if (permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) onResult(true) else explaining = true
    }
}
