/*
 * Renders a registration form of six text fields held in local state. The send-code button hands
 * the current email to onSendCode. The register button hands all six raw values to onRegister, so
 * any check, such as matching passwords, is up to the caller. The caller also supplies a hint and
 * an error to show, and most edits call onClearError.
 */
package com.aldenor.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics

/** 注册页：用户名、昵称、邮箱、邮箱验证码（发验证码）、密码、确认密码，以及注册按钮。 */
@Composable
fun RegisterScreen(
    onBackClick: () -> Unit,
    onSendCode: (String) -> Unit,
    onRegister: (username: String, nickname: String, email: String, code: String, password: String, confirmPassword: String) -> Unit,
    registerError: String?,
    registerHint: String?,
    onClearError: () -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    var username by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // All six values survive recomposition only; nothing here trims, validates or compares them.
    var confirmPassword by remember { mutableStateOf("") }
    BackHandler(onBack = onBackClick)

    // spacedBy(8.dp) puts 8 dp between every pair of children, including the Row, the optional
    // texts and the spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = username,
            onValueChange = { onClearError(); username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("用户名") },
            singleLine = true,
        )
        OutlinedTextField(
            value = nickname,
            onValueChange = { onClearError(); nickname = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("昵称") },
            singleLine = true,
        )
        // Keeps the email field and its button on one line, centred vertically.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field whatever width the button leaves, so the button keeps its
            // natural size.
            OutlinedTextField(
                value = email,
                onValueChange = { onClearError(); email = it },
                modifier = Modifier.weight(1f),
                label = { Text("邮箱") },
                singleLine = true,
            )
            // Sends the email as currently typed, even when empty; maxLines = 1 stops the label
            // wrapping in a narrow row.
            Button(onClick = { onSendCode(email) }) { Text("发验证码", maxLines = 1) }
        }
        // Editing the code does not call onClearError, so a shown error stays while the code is
        // typed.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("邮箱验证码") },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { onClearError(); password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = { onClearError(); confirmPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("确认密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // Hint and error are independent: when both are non-null, both show, hint first.
        registerHint?.let { Text(text = it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
        registerError?.let { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // With the column spacing on both sides, this spacer leaves 8 + 8 + 8 = 24 dp above the
        // register button.
        Spacer(Modifier.height(8.dp))
        // The button has no enabled flag. Values go out in the order username, nickname, email,
        // code, password, confirmPassword.
        Button(
            onClick = { onRegister(username, nickname, email, code, password, confirmPassword) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("注册") }
    }
}
