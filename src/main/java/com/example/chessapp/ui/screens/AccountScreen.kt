package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.rememberImagePicker
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

@Composable
private fun StatsCard() = GlassCard(Modifier.fillMaxWidth()) {
    Text(stringResource(R.string.friends_elo_value, Stats.elo()), color = Color.White)
    for ((label, network) in listOf(R.string.record_ai to false, R.string.record_network to true)) {
        val (won, lost, drawn) = Stats.record(network)
        Text(stringResource(label, won, lost, drawn), color = Color.White)
    }
    Text(stringResource(R.string.puzzles_solved, Stats.puzzlesSolved()), color = Color.White)
}

@Composable
fun AccountScreen(onBack: () -> Unit) {
    val saved = remember { ProfileStore.profile() }
    var name by remember { mutableStateOf(saved.name) }
    var avatar by remember { mutableStateOf(saved.avatarBase64) }
    var background by remember { mutableStateOf(saved.backgroundBase64) }
    val pickAvatar = rememberImagePicker { avatar = it }
    val pickBackground = rememberImagePicker { background = it }
    GlassScaffold(title = stringResource(R.string.menu_account), onBack = onBack) {
        background?.let(::decodeChatImage)?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(100.dp), contentScale = ContentScale.Crop)
        }
        AvatarCircle(avatar, 84.dp)
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.account_name)) }, colors = whiteOutlinedTextFieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassOutlinedButton(onClick = pickAvatar) { Text(stringResource(R.string.pick_avatar)) }
            GlassOutlinedButton(onClick = pickBackground) { Text(stringResource(R.string.pick_background)) }
        }
        GlassButton(onClick = { ProfileStore.save(name.trim(), avatar, background); onBack() }, Modifier.fillMaxWidth(), name.isNotBlank()) {
            Text(stringResource(R.string.save))
        }
        StatsCard()
    }
}

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Bumped on reset so the statistics card reads the cleared values.
    var resets by remember { mutableStateOf(0) }
    GlassScaffold(title = stringResource(R.string.menu_settings), onBack = onBack) {
        GlassButton(onClick = { Stats.reset(); resets++ }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.reset_stats))
        }
        if (resets > 0) Text(stringResource(R.string.stats_reset_done), color = Color.White)
        key(resets) { StatsCard() }
    }
}
