/*
 * Shows the stored friends as a list and opens a detail dialog for whichever friend is tapped.
 * FriendsScreen reads the entries once, draws one FriendRow per entry (or an empty-state message),
 * and keeps the tapped entry in state. A non-null selection shows FriendDetailDialog, and
 * dismissing it clears the selection. Rows and the dialog both draw avatars with AvatarCircle and
 * dates with formatDate.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date

@Composable
fun FriendsScreen(onBack: () -> Unit) {
    // remember has no keys, so FriendsStore is read only when the screen first enters composition.
    // Entries added or removed while it stays on screen do not show until it is left and reopened.
    val friends = remember { FriendsStore.list() }
    // Holds the friend whose dialog is open; null means no dialog is shown.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    GlassScaffold(title = stringResource(R.string.friends_title), onBack = onBack) {
        if (friends.isEmpty()) {
            Text(
                stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Every entry is composed at once rather than lazily, and each row's click stores its
            // own entry as the selection.
            friends.forEach { f ->
                FriendRow(entry = f, onClick = { selected = f })
            }
        }
    }

    // Sits outside the scaffold content so the dialog overlays the whole screen. onDismiss resets
    // the selection to null, which removes the dialog on the next recomposition.
    selected?.let { f ->
        FriendDetailDialog(entry = f, onDismiss = { selected = null })
    }
}

@Composable
private fun FriendRow(entry: FriendEntry, onClick: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row uses a 44 dp avatar; the dialog header reuses AvatarCircle at 84 dp.
        AvatarCircle(entry.avatarBase64, 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the avatar and the 12 dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(
                entry.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            // The rating and the output of formatDate fill the placeholders of one string
            // resource, so an unplayed friend shows a dash in the date slot.
            Text(
                stringResource(R.string.friends_elo_and_date, entry.elo, formatDate(entry.lastPlayedMs)),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun FriendDetailDialog(entry: FriendEntry, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        // Clipping to the shape keeps the cropped header image inside the rounded corners.
        Column(
            Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape)
        ) {
            // Header (background image under avatar)
            Box(Modifier.fillMaxWidth().height(120.dp)) {
                // Keyed on the Base64 string, so decoding runs again only when that string
                // changes, not on every recomposition. A null string, or a null result from
                // decodeChatImage, leads to the plain fill below.
                val img = remember(entry.backgroundBase64) {
                    entry.backgroundBase64?.let { decodeChatImage(it) }
                }
                if (img != null) {
                    Image(
                        bitmap = img.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The fallback keeps the header at its full 120 dp height when there is no
                    // image.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(panelFill)
                    )
                }
                // Box stacks its children in order, so this 35% black layer sits above the image
                // or fill and below the avatar.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f))
                )
                AvatarCircle(entry.avatarBase64, 84.dp, Modifier.align(Alignment.Center))
            }

            // Body
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(entry.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.friends_elo_value, entry.elo), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge)
                Text(stringResource(R.string.friends_last_played, formatDate(entry.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

private fun formatDate(millis: Long): String {
    // Zero or negative timestamps count as never played: 0 returns "—" instead of a date near the
    // epoch.
    if (millis <= 0L) return "—"
    // A new short-style date formatter is created on each call, using the default locale.
    val formatter = DateFormat.getDateInstance(DateFormat.SHORT)
    return formatter.format(Date(millis))
}
