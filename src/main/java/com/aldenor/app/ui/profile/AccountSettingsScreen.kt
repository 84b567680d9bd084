/*
 * Renders an account-and-security screen for the signed-in user, who can edit their nickname, move
 * their account to a new email using a code sent to that address, and change their password. The
 * user and two feedback values (a message and an error) are collected from AuthViewModel flows,
 * while the typed drafts live in remembered local state. Each button passes the current drafts to
 * a view-model method. Results come back through the flows: a message is shown once as a Toast and
 * then cleared, and an error is shown inline at the bottom. Sending the email code is the one call
 * that reports back through a callback, and it toggles a local loading flag. With no user, only a
 * sign-in prompt is drawn.
 */
package com.aldenor.app.ui.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import com.aldenor.app.ui.theme.themedGlassOutlineColor

/** 账户设置页：修改昵称、换绑邮箱与修改密码。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSettingsScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
) {
    // The context is captured during composition so that both the message effect and the send-code
    // callback can show Toasts.
    val context = LocalContext.current
    val metrics = LocalAppLayoutMetrics.current
    val user by authViewModel.user.collectAsState()
    val profileSaveMessage by authViewModel.profileSaveMessage.collectAsState()
    val profileSaveError by authViewModel.profileSaveError.collectAsState()
    // The draft starts empty and is filled by the effect keyed on user id and nickname. The
    // remembered drafts survive recomposition but are lost when the screen leaves composition.
    var nicknameDraft by remember { mutableStateOf("") }
    // 邮箱
    var newEmailDraft by remember { mutableStateOf("") }
    var emailCodeDraft by remember { mutableStateOf("") }
    // 密码
    var newPasswordDraft by remember { mutableStateOf("") }
    var confirmPasswordDraft by remember { mutableStateOf("") }
    // 发送验证码中的 loading 状态
    var sendingEmailCode by remember { mutableStateOf(false) }

    // The effect re-runs whenever the user changes or a new nickname arrives, and it overwrites
    // whatever is being typed. For example, a nickname of "  Tom " becomes the draft "Tom", and a
    // null user gives "".
    LaunchedEffect(user?.id, user?.nickname) {
        nicknameDraft = user?.nickname?.trim().orEmpty()
    }

    // The effect is keyed on the message value, so it runs only when that value changes. Clearing
    // right after the Toast lets a later result with the same text change the key again.
    LaunchedEffect(profileSaveMessage) {
        // A null message returns early, so the initial and cleared states show no Toast.
        val msg = profileSaveMessage ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        authViewModel.clearProfileSaveMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("账户与安全") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = profileGlassTopBarColors(),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        val currentUser = user
        // Copying the delegated state into currentUser allows a smart cast here. The early return
        // means the form below is never built with a null user.
        if (currentUser == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "请先登录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            return@Scaffold
        }

        // The Scaffold padding is applied first. When formMaxWidth is null, no width cap is added;
        // otherwise the column is limited to that width before fillMaxSize and scrolling take
        // effect.
        Column(
            modifier = Modifier
                .padding(padding)
                .then(
                    metrics.formMaxWidth?.let { w ->
                        Modifier.widthIn(max = w)
                    } ?: Modifier,
                )
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
        ) {
            // ── 用户名（不可改） ──
            OutlinedTextField(
                value = currentUser.username.orEmpty(),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text("用户名（不可修改）") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // Every edit clears profile feedback so that an old error doesn't stay under a changed
            // draft. Input longer than 8 UTF-16 chars is rejected as a whole rather than
            // truncated, so pasting 10 characters leaves the draft unchanged.
            OutlinedTextField(
                value = nicknameDraft,
                onValueChange = {
                    authViewModel.clearProfileFeedback()
                    if (it.length <= 8) {
                        nicknameDraft = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称") },
                supportingText = { Text("最多 8 字，支持中英文与数字") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The draft is passed as it is, and the outcome appears only through the message and
            // error flows.
            Button(
                onClick = { authViewModel.saveNickname(nicknameDraft) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("保存昵称") }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = themedGlassOutlineColor(0.18f))
            Spacer(Modifier.height(16.dp))

            // ── 当前邮箱 ──
            OutlinedTextField(
                value = currentUser.email.orEmpty(),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text("当前邮箱") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))

            // 修改邮箱
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The text is stored exactly as typed; trimming happens only in the send-code
                // handler.
                OutlinedTextField(
                    value = newEmailDraft,
                    onValueChange = { newEmailDraft = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("新邮箱") },
                    singleLine = true,
                )
                // The handler trims the draft and sends nothing if the result is blank. Setting
                // sendingEmailCode disables the button and swaps in a spinner until the callback
                // runs. The Toast shows ok if it is non-null, otherwise msg, otherwise "完成"; for
                // example, ok = null and msg = "busy" shows "busy".
                Button(
                    onClick = {
                        val nextEmail = newEmailDraft.trim()
                        if (nextEmail.isBlank()) return@Button
                        sendingEmailCode = true
                        authViewModel.sendChangeEmailCode(nextEmail) { ok, msg ->
                            sendingEmailCode = false
                            Toast.makeText(context, ok ?: msg ?: "完成", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = !sendingEmailCode && newEmailDraft.isNotBlank(),
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    // The spinner replaces the label instead of sitting beside it, so the button
                    // keeps a compact width inside the row.
                    if (sendingEmailCode) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("发验证码", maxLines = 1, overflow = TextOverflow.Clip)
                    }
                }
            }
            Text(
                text = "验证码发到新邮箱，填写后点「确认换绑邮箱」",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.height(8.dp))
            // As with the nickname, input longer than 12 chars is ignored as a whole.
            OutlinedTextField(
                value = emailCodeDraft,
                onValueChange = { if (it.length <= 12) emailCodeDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱验证码") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The button stays disabled until both the new email and the code are non-blank. It
            // passes the raw newEmailDraft, not the trimmed value that the send-code button uses,
            // and it does not clear either draft afterwards.
            OutlinedButton(
                onClick = { authViewModel.changeEmail(newEmailDraft, emailCodeDraft) },
                modifier = Modifier.fillMaxWidth(),
                enabled = newEmailDraft.isNotBlank() && emailCodeDraft.isNotBlank(),
            ) { Text("确认换绑邮箱") }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = themedGlassOutlineColor(0.18f))
            Spacer(Modifier.height(16.dp))

            // ── 修改密码 ──
            OutlinedTextField(
                value = newPasswordDraft,
                onValueChange = { newPasswordDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = confirmPasswordDraft,
                onValueChange = { confirmPasswordDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("确认密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Only the new password has to be non-blank to enable this button. A blank
            // confirmation is still sent, and comparing the two values is left to changePassword.
            Button(
                onClick = { authViewModel.changePassword(newPasswordDraft, confirmPasswordDraft) },
                modifier = Modifier.fillMaxWidth(),
                enabled = newPasswordDraft.isNotBlank(),
            ) { Text("修改密码") }

            // A single error slot is drawn below the password section, whichever action produced
            // the error. On this screen, only nickname edits call clearProfileFeedback.
            profileSaveError?.let { err ->
                Spacer(Modifier.height(10.dp))
                Text(
                    text = err,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The trailing space keeps the last control or error clear of the bottom edge when the
            // page is scrolled to its end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
