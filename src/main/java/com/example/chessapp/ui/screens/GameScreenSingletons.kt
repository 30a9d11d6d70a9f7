/*
 * Game screen button labels are kept as composable lambdas in one object, so each is built once
 * and passed as the same instance on every recomposition. The RowScope receiver fits content slots
 * laid out as a row. Every label draws white text read from a string resource at composition time.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Hoisted singletons for GameScreen button labels.
 */
object GameScreenSingletons {
    /**
     * It uses the default text style, like the chat, accept and decline labels.
     */
    val resignLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resign), color = Color.White)
    }
    val backToMenuLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_to_menu), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
    val chatButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_button), color = Color.White)
    }
    val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.accept), color = Color.White)
    }
    val declineLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.decline), color = Color.White)
    }
    val playAgainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.play_again), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
    /**
     * It matches backToMenuLabel except for the string resource it reads.
     */
    val backToMenuShortLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}
