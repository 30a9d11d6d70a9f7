/*
 * Holds one chess game at a time in a single GameUiState flow and drives it in four modes: against
 * the AI, two players on one device, two players over a ConnectionTransport, and scripted puzzles.
 * Every start goes through newGame, which cancels the previous game's coroutines, closes any
 * transport, resets the position history and may start a clock ticker. A tap goes through
 * onSquareClick, tryMove and play, and play asks ChessEngine for the new status and then either
 * ends the game or lets the AI reply. Network peers exchange one-line text commands handled in
 * onLine, and finish records AI and network results in Stats.
 */
package com.example.chessapp.viewmodel

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ClockState
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.stats.Stats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mode decides whether the AI replies, whether moves are sent to a peer and whether the result
 * goes into Stats.
 */
enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK, PUZZLE }

/**
 * A chat entry carries text or a Base64 image; fromMe separates sent messages from received ones.
 */
data class ChatMessage(val fromMe: Boolean, val text: String? = null, val imageBase64: String? = null)

/**
 * Immutable snapshot of everything the game screens draw; each change replaces it through copy, so
 * collectors never see a half-updated state.
 */
data class GameUiState(
    val mode: GameMode = GameMode.VS_AI,
    val board: Board = ChessEngine.startBoard(),
    val myColor: PieceColor = PieceColor.WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    val status: GameStatus = GameStatus.ONGOING,
    val pendingPromotion: Move? = null,
    val aiThinking: Boolean = false,
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val lanHostAddress: String? = null,
    val gameStarted: Boolean = false,
    val opponentProfile: FriendEntry? = null,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val unreadChatCount: Int = 0,
    val puzzle: Puzzle? = null,
    val puzzleWrongMove: Boolean = false,
    val puzzleSolved: Boolean = false,
)

/**
 * Owns the game across configuration changes; every coroutine it launches goes into jobs so that
 * the next game can cancel it.
 */
class GameViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * Every board reached in the current game, starting position included, passed whole to
     * ChessEngine.status after each move.
     */
    private val history = mutableListOf<Board>()
    /**
     * Coroutines of the current game (clock ticker, AI search, transport collectors); newGame
     * cancels and clears them all.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Last time control given; rematchVsAi reuses it and play reads its increment.
     */
    private var timeControl = TimeControl.RAPID_10_0
    private var difficulty = AiDifficulty.MEDIUM
    private var transport: ConnectionTransport? = null
    private var isHost = false
    /**
     * Index in the current puzzle's solution of the next expected move; both the player's move and
     * the scripted reply advance it.
     */
    private var puzzleStep = 0

    /**
     * The view model always holds a game: AI at medium difficulty, player as White, 10+0.
     */
    init {
        startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0)
    }

    /**
     * With tc null there is no clock, and the previous timeControl is kept for the increment play
     * reads.
     */
    private fun newGame(state: GameUiState, tc: TimeControl?) {
        jobs.forEach { it.cancel() }
        jobs.clear()
        transport?.close()
        transport = null
        history.clear()
        history += state.board
        if (tc != null) timeControl = tc
        _uiState.value = state.copy(clockState = tc?.let { ClockState(it) })
        // The ticker wakes about every 100 ms but charges the real time elapsed since the last
        // tick, so a tick that wakes after 130 ms takes 130 ms off the running clock.
        if (tc != null) jobs += viewModelScope.launch {
            var last = SystemClock.elapsedRealtime()
            while (_uiState.value.status == GameStatus.ONGOING) {
                delay(100)
                val now = SystemClock.elapsedRealtime()
                val s = _uiState.value
                // The loop ends as soon as the game has no clock.
                val clock = s.clockState?.elapse(now - last) ?: break
                last = now
                _uiState.value = s.copy(clockState = clock)
                // A flagged side ends the game as TIMEOUT with that side recorded; the new status
                // also ends the loop.
                clock.flagged()?.let { side -> finish(GameStatus.TIMEOUT) { copy(timedOutSide = side) } }
            }
        }
    }

    /**
     * Stores the difficulty for rematches, then lets the AI move at once if the player chose
     * Black.
     */
    fun startVsAi(difficulty: AiDifficulty, playerColor: PieceColor, timeControl: TimeControl) {
        this.difficulty = difficulty
        newGame(GameUiState(mode = GameMode.VS_AI, myColor = playerColor), timeControl)
        maybeAiMove()
    }

    /**
     * Rematch keeps the last difficulty, color and time control.
     */
    fun rematchVsAi() = startVsAi(difficulty, _uiState.value.myColor, timeControl)

    fun startVsPlayerLocal(timeControl: TimeControl, boardColor: PieceColor) =
        newGame(GameUiState(mode = GameMode.VS_PLAYER_LOCAL, myColor = boardColor), timeControl)

    /**
     * Counts the puzzle as opened, resets the solution index and loads the FEN; the player takes
     * the side to move, and no clock runs.
     */
    fun startPuzzle(puzzle: Puzzle) {
        Stats.puzzleOpened(puzzle.id)
        puzzleStep = 0
        val board = Board.fromFen(puzzle.fen)
        newGame(GameUiState(mode = GameMode.PUZZLE, board = board, myColor = board.sideToMove, puzzle = puzzle), null)
    }

    /** The host plays White and sends its time control, which the joiner then plays with. */
    fun startVsPlayerNetwork(
        transport: ConnectionTransport,
        myColor: PieceColor,
        timeControl: TimeControl,
        isHost: Boolean,
        connectAddress: String? = null,
    ) {
        // newGame runs first, so it closes the old transport before the new one is stored.
        newGame(GameUiState(mode = GameMode.VS_PLAYER_NETWORK, myColor = myColor), timeControl)
        this.transport = transport
        this.isHost = isHost
        // These collectors go into jobs, so a later newGame cancels them.
        jobs += viewModelScope.launch { transport.state.collect(::onConnectionState) }
        jobs += viewModelScope.launch { transport.hostAddress.collect { a -> _uiState.update { it.copy(lanHostAddress = a) } } }
        jobs += viewModelScope.launch { transport.incoming.collect(::onLine) }
        if (isHost) transport.host() else transport.join(connectAddress ?: "")
    }

    /**
     * gameStarted latches true on the first CONNECTED and stays true after a disconnect; each
     * connect sends this side's profile, and the host also sends its time control.
     */
    private fun onConnectionState(state: ConnectionState) {
        _uiState.update { it.copy(connectionState = state, gameStarted = it.gameStarted || state == ConnectionState.CONNECTED) }
        if (state != ConnectionState.CONNECTED) return
        val me = ProfileStore.profile()
        // Fields are separated by tabs: elo, name, avatar, background; tabs in the name become
        // spaces so the receiver's split yields four fields, and a missing image is sent as an
        // empty field.
        send("profile ${me.elo}\t${me.name.replace('\t', ' ')}\t${me.avatarBase64 ?: ""}\t${me.backgroundBase64 ?: ""}")
        if (isHost) send("tc ${timeControl.name}")
    }

    private fun send(line: String) {
        transport?.send(line)
    }

    /**
     * The first word selects the command and the text after the first space is its argument; a
     * line with no space gets an empty argument, and unknown commands do nothing.
     */
    private fun onLine(line: String) {
        val s = _uiState.value
        val arg = line.substringAfter(' ', "")
        // A peer move is played only while the game is ongoing, on the opponent's turn and if it
        // is legal now, with fromPeer set so it is not sent back; a peer resignation makes the
        // opponent the resigned side.
        when (line.substringBefore(' ')) {
            "move" -> Move.parse(arg)?.let { m ->
                if (s.status == GameStatus.ONGOING && s.board.sideToMove != s.myColor && m in ChessEngine.legalMoves(s.board)) play(m, fromPeer = true)
            }
            "draw" -> when (arg) {
                "offer" -> _uiState.update { it.copy(drawOfferFromOpponent = true) }
                "accept" -> finish(GameStatus.DRAW_AGREEMENT)
                "decline" -> _uiState.update { it.copy(drawOfferSentByMe = false) }
            }
            "resign" -> finish(GameStatus.RESIGNATION) { copy(resignedSide = myColor.opposite) }
            "chat" -> receiveChat(ChatMessage(false, text = arg))
            "image" -> receiveChat(ChatMessage(false, imageBase64 = arg))
            "profile" -> {
                val p = arg.split('\t')
                // p[1] is the name and p[0] the elo, following the sender's format; empty image
                // fields become null, and the current time is stored with the entry.
                val friend = FriendEntry(p[1], p[0].toInt(), p[2].ifEmpty { null }, p[3].ifEmpty { null }, System.currentTimeMillis())
                FriendsStore.upsert(friend)
                _uiState.update { it.copy(opponentProfile = friend) }
            }
            "tc" -> if (!isHost) {
                // Only the joiner adopts the host's time control and gets a fresh clock for it;
                // the host ignores this line.
                timeControl = TimeControl.valueOf(arg)
                _uiState.update { it.copy(clockState = ClockState(timeControl)) }
            }
        }
    }

    /**
     * Only received messages raise the unread count; markChatRead sets it back to zero.
     */
    private fun receiveChat(message: ChatMessage) =
        _uiState.update { it.copy(chatMessages = it.chatMessages + message, unreadChatCount = it.unreadChatCount + 1) }

    /**
     * The first tap selects a piece of the side to move and a second tap on a legal target plays
     * it; taps are ignored after the game ends, while the AI thinks, during a promotion choice,
     * after a puzzle is solved, and outside local play on the opponent's turn.
     */
    fun onSquareClick(square: Int) {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING || s.aiThinking || s.pendingPromotion != null || s.puzzleSolved) return
        if (s.mode != GameMode.VS_PLAYER_LOCAL && s.board.sideToMove != s.myColor) return
        val moves = ChessEngine.legalMoves(s.board)
        // With nothing selected, selectedSquare is null and no move matches.
        val move = moves.firstOrNull { it.from == s.selectedSquare && it.to == square }
        when {
            // The move is held with its piece cleared until choosePromotion supplies one.
            move?.promotion != null -> _uiState.value = s.copy(pendingPromotion = move.copy(promotion = null))
            move != null -> tryMove(move)
            // Tapping another piece of the side to move reselects it, with targets taken from the
            // same move list; any other tap clears the selection.
            s.board[square]?.color == s.board.sideToMove -> _uiState.value =
                s.copy(selectedSquare = square, legalTargetsFromSelected = moves.filter { it.from == square }.map { it.to }.toSet())
            else -> _uiState.value = s.copy(selectedSquare = null, legalTargetsFromSelected = emptySet())
        }
    }

    fun choosePromotion(type: PieceType) {
        _uiState.value.pendingPromotion?.let { tryMove(it.copy(promotion = type)) }
    }

    fun cancelPromotion() =
        _uiState.update { it.copy(pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptySet()) }

    /**
     * Outside puzzles the move is simply played; in a puzzle its UCI text must equal
     * solution[puzzleStep], or the move is rejected and flagged wrong.
     */
    private fun tryMove(move: Move) {
        val puzzle = _uiState.value.puzzle ?: return play(move)
        if (move.uci() != puzzle.solution[puzzleStep]) {
            _uiState.update { it.copy(puzzleWrongMove = true, pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptySet()) }
            return
        }
        play(move)
        // For a three-move solution: a correct move at step 0 moves it to 1, the reply is played
        // and it moves to 2, then a correct move at 2 makes it 3, equal to the size, so the puzzle
        // is solved.
        if (++puzzleStep < puzzle.solution.size) Move.parse(puzzle.solution[puzzleStep++])?.let { play(it) }
        if (puzzleStep >= puzzle.solution.size) {
            Stats.puzzleSolved(puzzle.id)
            _uiState.update { it.copy(puzzleSolved = true) }
        }
    }

    /**
     * The increment is credited to s.board.sideToMove, the side that just moved, since s still
     * holds the board from before the move.
     */
    private fun play(move: Move, fromPeer: Boolean = false) {
        val s = _uiState.value
        val board = ChessEngine.apply(s.board, move)
        history += board
        _uiState.value = s.copy(
            board = board, lastMove = move, selectedSquare = null, legalTargetsFromSelected = emptySet(),
            pendingPromotion = null, puzzleWrongMove = false,
            clockState = s.clockState?.afterMove(s.board.sideToMove, timeControl.incrementMillis),
        )
        // Only this side's own network moves are sent, so peer moves are not echoed.
        if (s.mode == GameMode.VS_PLAYER_NETWORK && !fromPeer) send("move ${move.uci()}")
        // Any status other than ONGOING ends the game; otherwise the AI may reply.
        val status = ChessEngine.status(board, history)
        if (status != GameStatus.ONGOING) finish(status) else maybeAiMove()
    }

    /**
     * Runs only in AI games while ongoing and on the AI's turn; the search runs on
     * Dispatchers.Default, and aiThinking blocks taps until it returns.
     */
    private fun maybeAiMove() {
        val s = _uiState.value
        if (s.mode != GameMode.VS_AI || s.status != GameStatus.ONGOING || s.board.sideToMove == s.myColor) return
        _uiState.value = s.copy(aiThinking = true)
        jobs += viewModelScope.launch {
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(s.board, difficulty) }
            _uiState.update { it.copy(aiThinking = false) }
            // A move found after the game ended, for example by timeout or resignation, is
            // dropped, as is a null move.
            if (move != null && _uiState.value.status == GameStatus.ONGOING) play(move)
        }
    }

    /**
     * The optional change runs first, then the clock is stopped by clearing running, and the AI,
     * draw-offer and promotion flags are reset; only AI and network games are recorded.
     */
    private fun finish(status: GameStatus, change: GameUiState.() -> GameUiState = { this }) {
        _uiState.update {
            it.change().copy(
                status = status, clockState = it.clockState?.copy(running = null), aiThinking = false,
                drawOfferSentByMe = false, drawOfferFromOpponent = false, pendingPromotion = null,
            )
        }
        val s = _uiState.value
        if (s.mode != GameMode.VS_AI && s.mode != GameMode.VS_PLAYER_NETWORK) return
        // A checkmated side is the one to move; timeout and resignation name their side; every
        // other status counts as a draw.
        val loser = when (status) {
            GameStatus.CHECKMATE -> s.board.sideToMove
            GameStatus.TIMEOUT -> s.timedOutSide
            GameStatus.RESIGNATION -> s.resignedSide
            else -> null
        }
        // The score is from this player's view, e.g. playing White while Black is checkmated gives
        // 1.0; AI games never set an opponent profile, so START_ELO is used.
        val score = when (loser) { null -> 0.5; s.myColor -> 0.0; else -> 1.0 }
        Stats.recordGame(s.mode == GameMode.VS_PLAYER_NETWORK, score, s.opponentProfile?.elo ?: Stats.START_ELO)
    }

    /**
     * The offer stays flagged until the opponent declines or the game ends.
     */
    fun offerDraw() {
        send("draw offer")
        _uiState.update { it.copy(drawOfferSentByMe = true) }
    }

    fun respondToDrawOffer(accept: Boolean) {
        send(if (accept) "draw accept" else "draw decline")
        // Declining clears only the incoming offer; accepting ends the game as a draw on both
        // sides.
        if (accept) finish(GameStatus.DRAW_AGREEMENT) else _uiState.update { it.copy(drawOfferFromOpponent = false) }
    }

    /**
     * Ends the game with this player as the resigned side, which scores 0.0 in AI and network
     * games.
     */
    fun resign() {
        send("resign")
        finish(GameStatus.RESIGNATION) { copy(resignedSide = myColor) }
    }

    fun sendChatMessage(text: String) {
        if (text.isBlank()) return
        // Newlines become spaces because each command must fit on one line; the local copy keeps
        // the original text.
        send("chat " + text.replace('\n', ' '))
        _uiState.update { it.copy(chatMessages = it.chatMessages + ChatMessage(true, text = text)) }
    }

    fun sendChatImage(base64: String) {
        send("image $base64")
        _uiState.update { it.copy(chatMessages = it.chatMessages + ChatMessage(true, imageBase64 = base64)) }
    }

    fun markChatRead() = _uiState.update { it.copy(unreadChatCount = 0) }

    /**
     * Closes the transport when the view model is destroyed; viewModelScope cancels the launched
     * jobs.
     */
    override fun onCleared() {
        transport?.close()
    }
}
