package com.example.chessapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.engine.squareOf
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val state get() = ViewModelProvider(rule.activity)[GameViewModel::class.java].uiState.value

    private fun click(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).performClick() }
    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    private fun play(moves: String) = moves.split(' ').forEach {
        rule.onNodeWithContentDescription(it.take(2)).performClick()
        rule.onNodeWithContentDescription(it.substring(2, 4)).performClick()
    }
    private fun waitForAi() = rule.waitUntil(5_000) { !state.aiThinking && state.lastMove != null }

    @Test
    fun localGameRefusesIllegalMovesAddsTheIncrementAndEndsInMate() {
        click("Local vs Player", "Local Play", "3+2", "Start")
        play("e2e5")
        assertEquals(Piece(PieceType.PAWN, PieceColor.WHITE), state.board[squareOf("e2")!!])
        play("f2f3")
        shown("White: 3:02")
        play("e7e5 g2g4 d8h4")
        shown("Checkmate. Black wins.")
        click("Back to menu")
        shown("Online vs AI")
    }

    @Test
    fun promotionCanBeCancelledOrChosen() {
        click("Local vs Player", "Local Play", "Start")
        play("h2h4 g7g5 h4g5 h7h6 g5h6 f8g7 h6g7 g8f6 g7h8")
        click("Cancel")
        assertEquals(PieceType.PAWN, state.board[squareOf("g7")!!]?.type)
        play("g7h8")
        rule.onNodeWithContentDescription("queen").performClick()
        assertEquals(Piece(PieceType.QUEEN, PieceColor.WHITE), state.board[squareOf("h8")!!])
    }

    @Test
    fun quickGameAiAnswersAndOnlineEntryOpensTheAiGame() {
        click("Online vs AI")
        shown("Your move")
        assertEquals(GameMode.VS_AI, state.mode)
        click("Exit", "Offline vs AI")
        shown("White: 10:00")
        play("e2e4")
        waitForAi()
        assertEquals(PieceColor.WHITE, state.board.sideToMove)
    }

    @Test
    fun configuredGameAsBlackStartsWithTheAiAndUntimedShowsInfinity() {
        click("Configure vs AI", "Black", "∞", "Start")
        waitForAi()
        assertEquals(PieceColor.BLACK, state.board.sideToMove)
        shown("Black: ∞")
    }

    @Test
    fun timeoutEndsTheGameAndRematchStartsANewOne() {
        click("Configure vs AI", "Black", "1+0", "Start")
        waitForAi()
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        shown("Time is up. White wins.")
        click("Rematch")
        waitForAi()
        assertEquals(GameStatus.ONGOING, state.status)
        assertEquals(PieceColor.BLACK, state.myColor)
    }

    @Test
    fun puzzlesRefuseWrongMovesPlayRepliesAndResume() {
        click("Custom puzzle")
        play("a1a7")
        shown("Wrong move, try again.")
        play("a1a8")
        shown("Solved!")
        click("Next puzzle")
        play("f3f7")
        click("Next puzzle")
        shown("Puzzle 3")
        play("e2e8")
        assertEquals("d8e8", state.lastMove?.uci())
        play("e1e8")
        shown("Solved!")
        click("Menu", "Custom puzzle")
        shown("Puzzle 3")
    }
}
