/*
 * Sets up the app and its screen navigation. When the activity is created, three stores are
 * initialised with it, and then a Compose navigation graph is shown that starts at the menu. Every
 * destination shares one GameViewModel. Menu and setup screens call one of the view model's start
 * methods first and only then move to the game or puzzle route, so those screens open on the new
 * session. The network route builds a Bluetooth and a LAN transport on a shared coroutine scope
 * and passes one of them to the view model.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.BluetoothTransport
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportType
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.ui.theme.ChessAppTheme
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These init calls run before setContent, so all three have been made before any screen is
        // composed.
        Stats.init(this)
        FriendsStore.init(this)
        ProfileStore.init(this)
        setContent { ChessAppTheme { AppNavHost() } }
    }
}

/**
 * Navigation host for the app's screens. The GameViewModel is obtained outside
 * the NavHost so that all destinations share one instance.
 */
@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    // Called outside NavHost, viewModel() takes its owner from the activity rather than a back
    // stack entry, which is what lets every route see the same instance.
    val vm: GameViewModel = viewModel()
    val context = LocalContext.current

    // Long-lived coroutine scope for network/BT transports (lives for the activity's composition).
    val networkScope = remember { CoroutineScope(SupervisorJob()) }

    // Because "menu" is the root, the game and puzzle exits can pop back to it no matter how many
    // setup screens were pushed in between.
    NavHost(navController = navController, startDestination = "menu") {
        composable("menu") {
            // onOnlineVsAi goes to "game" without calling a start method, so the game screen shows
            // whatever session the view model already holds. The offline shortcut instead starts a
            // fixed game: medium AI, player as white, RAPID_10_0.
            MainMenuScreen(
                viewModel = vm,
                onOnlineVsAi = { navController.navigate("game") },
                onOfflineVsAi = {
                    vm.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0)
                    navController.navigate("game")
                },
                onConfigureVsAi = { navController.navigate("vsAiSetup") },
                onCustomPuzzle = {
                    // Resume the last puzzle, falling back to the first one.
                    val lastId = Stats.lastPuzzleId()
                    val puzzle = PuzzleRepository.byId(context, lastId)
                        ?: PuzzleRepository.byId(context, 1)
                    if (puzzle != null) {
                        // The puzzle is started before navigating so the solve screen opens on it.
                        // If neither the last id nor id 1 is found, nothing starts and the menu
                        // stays.
                        vm.startPuzzle(puzzle)
                        navController.navigate("puzzleSolve")
                    }
                },
                onLocalVsPlayer = { navController.navigate("vsPlayerChoice") },
                onSettings = { navController.navigate("settings") },
                onAccount = { navController.navigate("account") },
                onFriends = { navController.navigate("friends") }
            )
        }

        // The settings, account and friends screens take no view model and just pop themselves off
        // to return.
        composable("settings") {
            SettingsScreen(onBack = { navController.popBackStack() })
        }

        composable("account") {
            AccountScreen(onBack = { navController.popBackStack() })
        }

        composable("friends") {
            FriendsScreen(onBack = { navController.popBackStack() })
        }

        // After onStart the back stack is menu, vsAiSetup, game. Leaving the game pops to menu and
        // skips the setup screen.
        composable("vsAiSetup") {
            VsAiSetupScreen(
                onBack = { navController.popBackStack() },
                onStart = { difficulty, playerColor, timeControl ->
                    vm.startVsAi(difficulty, playerColor, timeControl)
                    navController.navigate("game")
                }
            )
        }

        composable("game") {
            // popBackStack to "menu" with inclusive = false removes the game and every screen
            // above the menu, but keeps the menu itself.
            GameScreen(
                viewModel = vm,
                onExit = {
                    navController.popBackStack(route = "menu", inclusive = false)
                }
            )
        }

        composable("puzzleSolve") {
            // onNextPuzzle only restarts the view model on the next puzzle and does not navigate,
            // so the same solve screen shows the new one.
            PuzzleSolveScreen(
                viewModel = vm,
                onMainMenu = {
                    navController.popBackStack(route = "menu", inclusive = false)
                },
                onNextPuzzle = { next -> vm.startPuzzle(next) }
            )
        }

        // Local vs Player sub-menu: Network vs Local Play.
        composable("vsPlayerChoice") {
            // This screen only routes: network play goes to the Bluetooth/LAN connection screen,
            // local play to the pass-and-play setup.
            VsPlayerChoiceScreen(
                onNetworkPlay = { navController.navigate("connectionNearby") },
                onLocalPlay = { navController.navigate("localPlaySetup") },
                onBack = { navController.popBackStack() }
            )
        }

        // Local Play setup: choose a time control, then start a pass-and-play game.
        composable("localPlaySetup") {
            // As with the AI setup, the local game is started before navigating, so "game" opens
            // on it.
            LocalPlaySetupScreen(
                onBack = { navController.popBackStack() },
                onStart = { timeControl, boardColor ->
                    vm.startVsPlayerLocal(timeControl, boardColor)
                    navController.navigate("game")
                }
            )
        }

        // Network connection screen for Bluetooth/LAN multiplayer.
        composable("connectionNearby") {
            // remember keeps these two objects across recompositions of this route, so the
            // instance given to the view model is the same one the screen used. Both are built on
            // networkScope, whose SupervisorJob keeps one failing child coroutine from cancelling
            // the others.
            val bluetooth = remember { BluetoothTransport(networkScope) }
            val lan = remember { LanTransport(context, networkScope) }
            ConnectionScreen(
                bondedBluetoothDevices = { bluetooth.bondedDevices() },
                lanTransport = lan,
                onStartHost = { transport: TransportType, tc: TimeControl ->
                    val transportObj: ConnectionTransport = when (transport) {
                        // BLUETOOTH picks the Bluetooth transport and any other TransportType
                        // falls back to LAN. The host always plays white.
                        TransportType.BLUETOOTH -> bluetooth
                        else -> lan
                    }
                    vm.startVsPlayerNetwork(transportObj, PieceColor.WHITE, tc, isHost = true)
                    navController.navigate("game")
                },
                onJoin = { transport: TransportType, timeControl: TimeControl, addressOrDevice: String? ->
                    val transportObj: ConnectionTransport = when (transport) {
                        // The joiner always plays black and passes the chosen address or device as
                        // connectAddress, which may be null.
                        TransportType.BLUETOOTH -> bluetooth
                        else -> lan
                    }
                    vm.startVsPlayerNetwork(
                        transportObj,
                        PieceColor.BLACK,
                        timeControl,
                        isHost = false,
                        connectAddress = addressOrDevice
                    )
                    navController.navigate("game")
                },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
