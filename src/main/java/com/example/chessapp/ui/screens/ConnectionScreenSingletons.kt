/*
 * Connection screen labels are kept as composable lambdas in one object, so each is built once and
 * every caller passes the same instance into a content slot. Each label reads its string resource
 * when it runs, so the text follows the current locale.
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
 * Hoisted singletons for ConnectionScreen labels.
 */
object ConnectionScreenSingletons {
    val grantAccessLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grant_access), color = Color.White)
    }
    val refreshDevicesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh_devices), color = Color.White)
    }
    /**
     * It has no RowScope receiver and no fixed color, so the text takes the content color of
     * whatever slot hosts it.
     */
    val lanManualLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.lan_manual_label))
    }
    val createGameWaitLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_game_wait), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
    val joinGameLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.join_game), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}
