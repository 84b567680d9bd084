/*
 * Shows the app's main navigation and, when a login or register step is requested, lays an auth
 * screen over it. One remembered AuthFullScreen state controls the overlay. The MutableState
 * object itself is passed into small callback holders used by MainNav, the top bar and the auth
 * screens, so they can switch it between None, Login and Register. Error and hint flows from the
 * auth view model are collected only while their screen is shown.
 */
package com.aldenor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.aldenor.app.ui.AppViewModel
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.auth.LoginScreen
import com.aldenor.app.ui.auth.RegisterScreen
import com.aldenor.app.ui.robot.MusicRobotViewModel
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

/** 主界面：MainNav 之上，登录 / 注册时叠加一层全屏遮罩 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreenContent(
    authViewModel: AuthViewModel,
    appViewModel: AppViewModel,
    favoriteIds: State<Set<Int>>,
) {
    // The MutableState object is shared, not its value. This lets each callback holder write the
    // screen choice and makes this composable recompose when it changes.
    val fullScreenState = remember { mutableStateOf(AuthFullScreen.None) }
    val fullScreen by fullScreenState
    // viewModel() with no key returns the instance scoped to the nearest ViewModelStoreOwner, so
    // recompositions reuse the same robot view model.
    val robotViewModel: MusicRobotViewModel = viewModel()
    // Reading .value here subscribes this composable to favorite changes, so MainNav receives a
    // plain set and is recomposed when it changes.
    val favIds = favoriteIds.value

    Box(modifier = Modifier.fillMaxSize()) {
        // Declared first, so the overlay Box below draws on top of it. It stays composed
        // underneath while the overlay is open.
        MainNav(
            authViewModel = authViewModel,
            appViewModel = appViewModel,
            favoriteIds = favIds,
            musicRobotViewModel = robotViewModel,
            onRequestLogin = SetAuthScreenLogin(fullScreenState),
            onRequestRegister = SetAuthScreenRegister(fullScreenState),
        )

        // For example, when onRequestLogin sets Login, this turns true and the overlay appears.
        // Setting None removes the overlay again.
        if (fullScreen != AuthFullScreen.None) {
            // 遮罩层：半透明玻璃背景，盖住底下的主界面
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(themedGlassSurfaceColor(0.38f)),
            ) {
                // A transparent container lets the glass background show through. innerPadding
                // keeps the auth content below the top bar.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = { TopBarContent(fullScreenState).Content() },
                    containerColor = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onBackground,
                ) { innerPadding ->
                    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        when (fullScreen) {
                            // collectAsState sits inside this branch, so loginError is collected
                            // only while the Login screen is shown.
                            AuthFullScreen.Login -> LoginScreen(
                                onBackClick = SetAuthScreenNoneFromCancel(fullScreenState),
                                onSwitchToRegister = SetAuthScreenRegisterFromLogin(fullScreenState),
                                onLogin = LoginAction(authViewModel),
                                loginError = authViewModel.loginError.collectAsState().value,
                                onClearError = ClearLoginError(authViewModel),
                            )
                            // RegisterAction gets the screen state as well as the view model, so
                            // it can change which screen is shown.
                            AuthFullScreen.Register -> RegisterScreen(
                                onBackClick = ClearRegisterFeedbackAndShowLogin(authViewModel, fullScreenState),
                                onSendCode = SendRegisterCode(authViewModel),
                                onRegister = RegisterAction(authViewModel, fullScreenState),
                                registerError = authViewModel.registerError.collectAsState().value,
                                registerHint = authViewModel.registerHint.collectAsState().value,
                                onClearError = ClearRegisterFeedback(authViewModel),
                            )
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}
