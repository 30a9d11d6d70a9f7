package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen

/** The image in a circle, or a plain filled circle when there is none. */
@Composable
fun AvatarCircle(base64: String?, sizeDp: Dp, modifier: Modifier = Modifier) {
    val image = remember(base64) { base64?.let(::decodeChatImage) }
    val circle = modifier.size(sizeDp).clip(CircleShape)
    if (image != null) Image(image.asImageBitmap(), null, circle, contentScale = ContentScale.Crop)
    else Box(circle.background(chessGreen))
}
