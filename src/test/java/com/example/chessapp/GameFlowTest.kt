/*
 * Drives whole games through the main activity's Compose UI under Robolectric. Menu entries are
 * clicked by label, and moves are made by clicking squares whose content descriptions are their
 * names. The waits keep pumping the main looper, and assertions read the activity's GameViewModel
 * state directly. The network tests pair the on-screen host with a second GameViewModel over LAN
 * loopback, or with a simulated Bluetooth peer that speaks a line-based protocol.
 */
package com.example.chessapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.engine.squareOf
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.StreamTransport
import com.example.chessapp.stats.Stats
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The view model is fetched again on every read, so each check sees its latest state.
     */
    private val state get() = ViewModelProvider(rule.activity)[GameViewModel::class.java].uiState.value

    private fun click(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).performClick() }
    /**
     * Waiting for the node first keeps the assertion from running before a coroutine or timer has
     * produced the text.
     */
    private fun shown(text: String) {
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).assertIsDisplayed()
    }
    /**
     * Each move is clicked as from-square, then to-square. Any promotion letter after the fourth
     * character is ignored, so the promotion piece is picked in the dialog.
     */
    private fun play(moves: String) = moves.split(' ').forEach {
        rule.onNodeWithContentDescription(it.take(2)).performClick()
        rule.onNodeWithContentDescription(it.substring(2, 4)).performClick()
    }
    /**
     * Each poll idles the main looper before it checks, within a five-second limit.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); check() }
    /**
     * Called when the AI is due to move. It waits until no search is running and a last move
     * exists.
     */
    private fun waitForAi() = until { !state.aiThinking && state.lastMove != null }

    @Test
    fun localGameRefusesIllegalMovesAddsTheIncrementAndEndsInMate() {
        click("Local vs Player", "Local Play", "3+2", "Start")
        // e2e5 is illegal, so the pawn must stay on e2.
        play("e2e5")
        assertEquals(Piece(PieceType.PAWN, PieceColor.WHITE), state.board[squareOf("e2")!!])
        play("f2f3")
        // After White's legal move, the 2-second increment raises 3:00 to 3:02.
        shown("White: 3:02")
        play("e7e5 g2g4 d8h4")
        shown("Checkmate. Black wins.")
        click("Back to menu")
        shown("Online vs AI")
    }

    @Test
    fun promotionCanBeCancelledOrChosen() {
        click("Local vs Player", "Local Play", "Start")
        // The h-pawn captures its way to g7 and then takes the rook on h8, which opens the
        // promotion dialog.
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
        // The user plays Black, so the AI moves first as White and it is Black's turn once it
        // finishes. An untimed clock shows the infinity sign.
        click("Configure vs AI", "Black", "∞", "Start")
        waitForAi()
        assertEquals(PieceColor.BLACK, state.board.sideToMove)
        shown("Black: ∞")
    }

    @Test
    fun timeoutEndsTheGameAndRematchStartsANewOne() {
        click("Configure vs AI", "Black", "1+0", "Start")
        waitForAi()
        // Advances the looper 61 seconds, past Black's one-minute budget, which has no increment.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        shown("Time is up. White wins.")
        // The rematch keeps Black for the user, so the AI has to move first again.
        click("Rematch")
        waitForAi()
        assertEquals(GameStatus.ONGOING, state.status)
        assertEquals(PieceColor.BLACK, state.myColor)
    }

    @Test
    fun puzzlesRefuseWrongMovesPlayRepliesAndResume() {
        click("Custom puzzle")
        // a1a7 is refused, and a1a8 then solves the first puzzle.
        play("a1a7")
        shown("Wrong move, try again.")
        play("a1a8")
        shown("Solved!")
        click("Next puzzle")
        play("f3f7")
        click("Next puzzle")
        shown("Puzzle 3")
        // After e2e8, the puzzle plays its scripted reply d8e8 before the user's finishing move.
        play("e2e8")
        assertEquals("d8e8", state.lastMove?.uci())
        play("e1e8")
        shown("Solved!")
        // Reopening the puzzles resumes at puzzle 3, so progress survives leaving the screen.
        click("Menu", "Custom puzzle")
        shown("Puzzle 3")
    }

    @Test
    fun lanGameCarriesProfileClockMovesDrawOffersAndChat() {
        click("Account")
        rule.onNode(hasSetTextAction()).performTextReplacement("Alice")
        click("Save", "Local vs Player", "Network Play", "LAN")
        // Join stays disabled until an address has been entered.
        rule.onNodeWithText("Join").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Join").assertIsEnabled()
        click("3+2", "Host game")
        rule.onNodeWithText("Join at", substring = true).assertIsDisplayed()
        // A second transport and view model in the same process join the hosted game over loopback
        // as Black.
        val link = LanTransport(rule.activity, CoroutineScope(SupervisorJob()))
        val joiner = GameViewModel()
        // The joiner asks for BLITZ_5_0, but the wait below expects a 180000 ms black clock and
        // the host's profile name. The host's 3+2 setting therefore has to win.
        joiner.startVsPlayerNetwork(link, PieceColor.BLACK, TimeControl.BLITZ_5_0, isHost = false, connectAddress = "127.0.0.1")
        fun joined() = joiner.uiState.value
        until { joined().clockState?.blackMillis == 180_000L && joined().opponentProfile != null }
        assertEquals("Alice", joined().opponentProfile?.name)
        play("e2e4")
        until { joined().lastMove?.uci() == "e2e4" }
        // Square 52 is e7 and square 36 is e5, so the joiner answers e7e5.
        joiner.onSquareClick(52)
        joiner.onSquareClick(36)
        until { state.lastMove?.uci() == "e7e5" }
        joiner.sendChatMessage("hi")
        joiner.sendChatImage("iVBORw0KGgo=")
        // One text message and one image both count as unread on the host and show up as a badge.
        until { state.unreadChatCount == 2 }
        shown("2")
        click("Offer draw")
        until { joined().drawOfferFromOpponent }
        // A declined offer clears the host's pending-offer flag, so a second offer can be made.
        joiner.respondToDrawOffer(false)
        until { !state.drawOfferSentByMe }
        click("Offer draw")
        until { joined().drawOfferFromOpponent }
        joiner.respondToDrawOffer(true)
        shown("Draw by agreement.")
        // Closing the joiner's link must show a lost connection on the host.
        link.close()
        shown("Connection lost")
    }

    @Test
    fun bluetoothAsksPermissionListsBondedDevicesHostsAndJoins() {
        @Suppress("DEPRECATION") val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val board = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Board") }
        adapter.setBondedDevices(setOf(board))
        click("Friends")
        shown("No friends yet")
        rule.onNodeWithContentDescription("Back").performClick()
        // Cancelling the permission prompt leaves hosting disabled until BLUETOOTH_CONNECT is
        // granted and the user asks again.
        click("Local vs Player", "Network Play", "Cancel")
        rule.onNodeWithText("Host game").assertIsNotEnabled()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        click("Grant permission")
        shown("Board")
        adapter.setBondedDevices(setOf(board, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66").also { shadowOf(it).setName("Clock") }))
        click("Refresh")
        shown("Clock")
        click("Host game")
        // Both fields are private, so reflection reads the view model's transport and waits until
        // its listener holds the server socket.
        val transport = GameViewModel::class.java.getDeclaredField("transport").apply { isAccessible = true }
            .get(ViewModelProvider(rule.activity)[GameViewModel::class.java])
        val server = StreamTransport::class.java.getDeclaredField("listener").apply { isAccessible = true }
        until { server.get(transport) != null }
        // Simulates the bonded Board device connecting. Its shadow gives the test streams to write
        // to the app and read from it.
        val peer = shadowOf(shadowOf(server.get(transport) as BluetoothServerSocket).deviceConnected(board))
        val toApp = peer.inputStreamFeeder.bufferedWriter()
        val fromApp = peer.outputStreamSink.bufferedReader()
        // Polls until the reader is ready, then reads one protocol line.
        fun next(): String = fromApp.run { until { ready() }; readLine() }
        // The host first sends its profile, with tab-separated Elo 1200 and the default name, and
        // then its time control. Anything after a double tab is not compared.
        assertEquals("profile 1200\tPlayer", next().substringBeforeLast("\t\t"))
        assertEquals("tc BLITZ_5_0", next())
        toApp.apply { write("profile 1300\tBob\t\t\n"); flush() }
        play("e2e4")
        assertEquals("move e2e4", next())
        // The peer, whose profile names Bob at Elo 1300, answers e7e5 and then resigns, giving
        // White the win.
        toApp.apply { write("move e7e5\nresign\n"); flush() }
        shown("Resignation. White wins.")
        // The win raises the stored Elo from 1200 to 1220, and Bob is kept as a friend with his
        // own Elo.
        assertEquals(1220, Stats.elo())
        click("Back to menu", "Friends", "Bob")
        shown("Elo 1300")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("Settings")
        shown("Network: 1 won, 0 lost, 0 drawn")
        // Resetting statistics and puzzles returns the Elo to 1200.
        click("Reset statistics and puzzles")
        shown("Elo 1200")
        rule.onNodeWithContentDescription("Back").performClick()
        // Joining picks the bonded Board device, and the game must both connect and start.
        click("Local vs Player", "Network Play", "Board")
        rule.onNodeWithText("Join").performClick()
        until { state.connectionState == ConnectionState.CONNECTED && state.status == GameStatus.ONGOING }
    }
}
