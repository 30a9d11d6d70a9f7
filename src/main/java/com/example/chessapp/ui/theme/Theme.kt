/*
 * Shared colors, corner radius and helpers for the app's translucent glass panels, plus
 * ChessAppTheme, which wraps content in a dark Material 3 color scheme with chessGreen as primary.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF2E7D32)
val backgroundColor = Color(0xFF14241B)
val panelFill = Color(0xE0263A2E)
val panelBorder = Color(0x66FFFFFF)
val uiCornerRadius = 16.dp

/**
 * Clips before painting, so the fill stays inside the shape's outline; painting first would fill
 * the full rectangle.
 */
fun Modifier.glass(shape: Shape) = clip(shape).background(panelFill)

/**
 * Outlined text field colors for the glass panels: white text, cursor and focused border and
 * label, panelBorder when unfocused, and the unfocused label at 70% opacity.
 */
@Composable
fun whiteOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = panelBorder,
    focusedLabelColor = Color.White,
    unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
    cursorColor = Color.White,
)

@Composable
fun ChessAppTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = darkColorScheme(primary = chessGreen, background = backgroundColor), content = content)
