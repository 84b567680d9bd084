/*
 * Renders a login form that keeps its text in local state. Each button press hands that text, with
 * a completion callback, to onLogin. Any edit calls onClearError first, and the caller supplies
 * the error to show.
 */
package com.aldenor.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics

/** 登录页：用户名、密码、登录按钮，错误信息，以及去注册的入口。登录成功后经 onBackClick 关闭。 */
@Composable
fun LoginScreen(
    onBackClick: () -> Unit,
    onSwitchToRegister: () -> Unit,
    onLogin: (String, String, () -> Unit) -> Unit,
    loginError: String?,
    onClearError: () -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    // Kept by remember across recompositions only, so the typed text is lost if the screen leaves
    // the composition.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // System back runs the same onBackClick that the login completion lambda calls.
    BackHandler(onBack = onBackClick)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
    ) {
        // Clearing before storing the new text makes a stale login error vanish on the first
        // keystroke.
        OutlinedTextField(
            value = username,
            onValueChange = {
                onClearError()
                username = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("用户名") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // The transformation only masks what is drawn; the password state and the value passed to
        // onLogin stay plain text.
        OutlinedTextField(
            value = password,
            onValueChange = {
                onClearError()
                password = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // The spacer sits inside let, so no gap is left when there is no error.
        loginError?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(text = err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))
        // Fields go out as typed, even when empty; the trailing lambda runs onBackClick only when
        // onLogin calls it.
        Button(
            onClick = { onLogin(username, password) { onBackClick() } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("登录") }
        TextButton(onClick = onSwitchToRegister, modifier = Modifier.fillMaxWidth()) { Text("注册") }
    }
}
