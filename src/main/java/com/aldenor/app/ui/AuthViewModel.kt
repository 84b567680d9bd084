/*
 * Keeps the signed-in user, coin logs and the feedback texts for the login, registration and
 * profile screens as read-only StateFlows, each backed by a MutableStateFlow that is private or
 * module-internal. Each network action launches a coroutine in viewModelScope, clears its own
 * feedback flows, calls ApiClient, and on failure writes the body's error, then
 * backendErrorMessage(), then a fixed fallback. Login and registration store the token, seed the
 * user, try me(), then start refreshCoinLogs. Logout and a successful password change clear the
 * token, user and coin logs. authCheckSeq is bumped on each of these, so checkAuth runs started
 * earlier carry an older number.
 */
package com.aldenor.app.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.AuthTokenStore
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.CoinLogItem
import com.aldenor.app.models.LoginRequest
import com.aldenor.app.models.MeUser
import com.aldenor.app.models.PatchNicknameRequest
import com.aldenor.app.models.RegisterRequest
import com.aldenor.app.models.SendCodeRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class AuthViewModel : ViewModel() {
    /**
     * Internal rather than private, so other code in the module can write the current user
     * directly; null means no session is known.
     */
    internal val _user = MutableStateFlow<MeUser?>(null)
    val user: StateFlow<MeUser?> = _user.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    private val _registerError = MutableStateFlow<String?>(null)
    val registerError: StateFlow<String?> = _registerError.asStateFlow()

    private val _registerHint = MutableStateFlow<String?>(null)
    val registerHint: StateFlow<String?> = _registerHint.asStateFlow()

    private val _profileSaveMessage = MutableStateFlow<String?>(null)
    val profileSaveMessage: StateFlow<String?> = _profileSaveMessage.asStateFlow()

    private val _profileSaveError = MutableStateFlow<String?>(null)
    val profileSaveError: StateFlow<String?> = _profileSaveError.asStateFlow()

    /**
     * Always replaced as a whole list, never appended to.
     */
    internal val _coinLogs = MutableStateFlow<List<CoinLogItem>>(emptyList())
    val coinLogs: StateFlow<List<CoinLogItem>> = _coinLogs.asStateFlow()

    /**
     * This default stays until a refresh returns a non-blank coinName, and logout does not reset
     * it.
     */
    private val _coinLogsCoinName = MutableStateFlow("乐币")
    val coinLogsCoinName: StateFlow<String> = _coinLogsCoinName.asStateFlow()

    internal val _coinLogsError = MutableStateFlow<String?>(null)
    val coinLogsError: StateFlow<String?> = _coinLogsError.asStateFlow()

    /** 每次发起 [checkAuth] 递增；登录、注册、改密成功及登出时也递增，使进行中的旧 [checkAuth] 协程不写回 [user] */
    internal val authCheckSeq = AtomicInteger(0)

    /**
     * Session restore starts once per instance, and the first run gets sequence number 1.
     */
    init {
        checkAuth()
    }

    fun checkAuth() {
        // The number is taken on the caller's thread before launching, and incrementAndGet gives
        // every call a distinct value even if the coroutines start in another order.
        val seq = authCheckSeq.incrementAndGet()
        viewModelScope.launch { checkAuth(seq) }
    }

    fun login(username: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // Cleared first, so an error from an earlier attempt does not stay on screen during
            // the new request.
            _loginError.value = null
            try {
                val response = ApiClient.api.login(LoginRequest(username, password))
                val body = response.body()
                // Both an HTTP 2xx and success == true are needed; a 200 whose body says success
                // false goes to the error branch.
                if (response.isSuccessful && body?.success == true) {
                    // Bumped before the token and user are written, so a checkAuth run started
                    // earlier carries an older number than this login.
                    authCheckSeq.incrementAndGet()
                    body.accessToken?.let { AuthTokenStore.setToken(it) }
                    // Seeds the user from id, username and nickname, with null, 0.0 and false in
                    // the other constructor slots. A body with no user, or a user without id,
                    // leaves _user as it was.
                    body.user?.let { u ->
                        u.id?.let { uid ->
                            _user.value = MeUser(
                                uid,
                                u.username,
                                u.nickname,
                                null,
                                null,
                                0.0,
                                null,
                                false,
                            )
                        }
                    }
                    // A full profile from me() replaces the seed. A failed or empty me() response,
                    // or a thrown exception, keeps the seeded user.
                    try {
                        val meRes = ApiClient.api.me()
                        if (meRes.isSuccessful) {
                            meRes.body()?.user?.let { _user.value = it }
                        }
                    } catch (_: Exception) {
                        // 保留登录接口返回的 user
                    }
                    // Still null only when neither the login body nor me() produced a user.
                    if (_user.value == null) {
                        _loginError.value = "登录成功但未能拉取用户信息，请检查接口地址或网络后重试"
                    } else {
                        // refreshCoinLogs launches its own coroutine and is not awaited, so
                        // onSuccess runs before the logs arrive.
                        refreshCoinLogs()
                        onSuccess()
                    }
                } else {
                    // Falls back in order: the body's error text, then backendErrorMessage(), then
                    // the fixed text.
                    _loginError.value = response.body()?.error ?: response.backendErrorMessage() ?: "登录失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _loginError.value = "网络错误: ${e.message}"
            }
        }
    }

    fun sendRegisterCode(email: String) {
        viewModelScope.launch {
            _registerError.value = null
            _registerHint.value = null
            try {
                // The email is trimmed before sending; the other register-code fields are not
                // involved.
                val response = ApiClient.api.sendRegisterCode(SendCodeRequest(email.trim()))
                if (response.isSuccessful && response.body()?.success == true) {
                    // May set the hint to null when the server sends no message, so success can
                    // show nothing.
                    _registerHint.value = response.body()?.message
                } else {
                    _registerError.value = response.body()?.error ?: response.backendErrorMessage() ?: "发送失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _registerError.value = "网络错误: ${e.message}"
            }
        }
    }

    fun register(
        username: String,
        nickname: String,
        email: String,
        code: String,
        password: String,
        confirmPassword: String,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            _registerError.value = null
            try {
                val response = ApiClient.api.register(
                    RegisterRequest(
                        username = username.trim(),
                        nickname = nickname.trim().takeIf { it.isNotBlank() },
                        email = email.trim(),
                        verificationCode = code.trim(),
                        password = password,
                        confirmPassword = confirmPassword,
                    ),
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // Same ordering as in login: the sequence is bumped before the token and
                    // seeded user are written.
                    authCheckSeq.incrementAndGet()
                    body.accessToken?.let { AuthTokenStore.setToken(it) }
                    body.user?.let { u ->
                        u.id?.let { uid ->
                            _user.value = MeUser(
                                uid,
                                u.username,
                                u.nickname,
                                null,
                                null,
                                0.0,
                                null,
                                false,
                            )
                        }
                    }
                    try {
                        val meRes = ApiClient.api.me()
                        if (meRes.isSuccessful) {
                            meRes.body()?.user?.let { _user.value = it }
                        }
                    } catch (_: Exception) {
                        // 保留注册接口返回的 user
                    }
                    if (_user.value == null) {
                        _registerError.value = "注册成功但未能拉取用户信息，请检查接口地址或网络后重试"
                    } else {
                        refreshCoinLogs()
                        onSuccess()
                    }
                } else {
                    // Uses the body read above; a non-2xx response usually has no parsed body, so
                    // backendErrorMessage() supplies the text.
                    _registerError.value = body?.error ?: response.backendErrorMessage() ?: "注册失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _registerError.value = "网络错误: ${e.message}"
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                // Any failure or exception from the server logout is ignored; local state below is
                // cleared either way.
                ApiClient.api.logout()
            } catch (_: Exception) {}
            // Bumped like login, so a checkAuth still awaiting its profile does not bring the user back.
            authCheckSeq.incrementAndGet()
            ApiClient.clearAuthToken()
            _user.value = null
            // Logs and their error are emptied, but the coin name is kept.
            _coinLogs.value = emptyList()
            _coinLogsError.value = null
            // Called only after every flow above is cleared, so the caller sees a signed-out
            // state.
            onDone()
        }
    }

    fun clearLoginError() {
        _loginError.value = null
    }

    fun clearRegisterFeedback() {
        _registerError.value = null
        _registerHint.value = null
    }

    fun clearProfileFeedback() {
        _profileSaveMessage.value = null
        _profileSaveError.value = null
    }

    /**
     * Unlike clearProfileFeedback, this leaves any profile error in place.
     */
    fun clearProfileSaveMessage() {
        _profileSaveMessage.value = null
    }

    fun saveNickname(nickname: String) {
        viewModelScope.launch {
            _profileSaveMessage.value = null
            _profileSaveError.value = null
            val n = nickname.trim()
            // Length counts UTF-16 units after trimming: "  小明  " becomes 2 and passes, an emoji
            // counts 2, and an empty name passes and is sent as "".
            if (n.length > 8) {
                _profileSaveError.value = "中文昵称最多8个字"
                return@launch
            }
            try {
                val response = ApiClient.api.patchMe(PatchNicknameRequest(n))
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // A success without a user in the body keeps the old user but still reports
                    // success.
                    body.user?.let { _user.value = it }
                    _profileSaveMessage.value = "保存成功"
                } else {
                    _profileSaveError.value = body?.error ?: response.backendErrorMessage() ?: "保存失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _profileSaveError.value = "网络错误: ${e.message}"
            }
        }
    }

    fun refreshCoinLogs() {
        viewModelScope.launch {
            _coinLogsError.value = null
            try {
                // The call runs on the IO dispatcher, and results are written back after returning
                // to the scope's dispatcher.
                val res = withContext(Dispatchers.IO) { refreshCoinLogsCall() }
                if (res.isSuccessful) {
                    val body = res.body()
                    // A success with a null body empties the list.
                    _coinLogs.value = body?.logs ?: emptyList()
                    body?.coinName?.takeIf { it.isNotBlank() }?.let { _coinLogsCoinName.value = it }
                } else {
                    // The previous list stays on screen; only the error is set.
                    _coinLogsError.value = "加载明细失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _coinLogsError.value = "加载明细失败"
            }
        }
    }

    fun sendChangeEmailCode(newEmail: String, onResult: (message: String?, error: String?) -> Unit) {
        // Results go only to the callback, not to any of the flows here.
        viewModelScope.launch { sendChangeEmailCodeCall(newEmail, onResult) }
    }

    fun changeEmail(newEmail: String, code: String) {
        viewModelScope.launch {
            _profileSaveMessage.value = null
            _profileSaveError.value = null
            try {
                // newEmail and code are passed as given, with no trimming.
                val res = withContext(Dispatchers.IO) { changeEmailCall(newEmail, code) }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    body.user?.let { _user.value = it }
                    _profileSaveMessage.value = "换绑成功"
                } else {
                    _profileSaveError.value = body?.error ?: res.backendErrorMessage() ?: "换绑失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _profileSaveError.value = "网络错误: ${e.message}"
            }
        }
    }

    fun changePassword(newPassword: String, confirmPassword: String) {
        viewModelScope.launch {
            _profileSaveMessage.value = null
            _profileSaveError.value = null
            // Length is checked before matching, so "abc12" is rejected for length even when both
            // fields agree.
            if (newPassword.length < 6) {
                _profileSaveError.value = "新密码至少6个字符"
                return@launch
            }
            if (newPassword != confirmPassword) {
                _profileSaveError.value = "两次输入的密码不一致"
                return@launch
            }
            try {
                val res = withContext(Dispatchers.IO) { changePasswordCall(newPassword, confirmPassword) }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    // The server's message is used when non-blank, otherwise the default text.
                    val msg = body.message?.takeIf { it.isNotBlank() } ?: "密码已修改，请重新登录"
                    _profileSaveMessage.value = msg
                    // The message shows for 600 ms before the session is dropped. If the scope is
                    // cancelled during the delay, the token and user stay as they were.
                    delay(600)
                    authCheckSeq.incrementAndGet()
                    // Clears the token through AuthTokenStore directly; no server logout call is
                    // made.
                    AuthTokenStore.clear()
                    _user.value = null
                    _coinLogs.value = emptyList()
                    _coinLogsError.value = null
                } else {
                    _profileSaveError.value = body?.error ?: res.backendErrorMessage() ?: "修改失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _profileSaveError.value = "网络错误: ${e.message}"
            }
        }
    }

    fun uploadAvatar(context: Context, uri: Uri) {
        viewModelScope.launch {
            _profileSaveMessage.value = null
            _profileSaveError.value = null
            try {
                val resolver = context.contentResolver
                // The size is -1 when no descriptor opens, which passes the limit below. An empty
                // read is caught after readAvatarBytes.
                val size = withContext(Dispatchers.IO) { uploadAvatarSize(resolver, uri) }
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a 5,242,881-byte file is
                // rejected before any bytes are read.
                if (size > 5 * 1024 * 1024) {
                    _profileSaveError.value = "图片大小不能超过 5MB"
                    return@launch
                }
                // A null type becomes image/jpeg, which maps to the jpg extension below.
                val mime = resolver.getType(uri) ?: "image/jpeg"
                // The first match wins. "image/svg+xml" gives svg, while an unmatched type such as
                // "image/heic" gives jpg although the part still carries the heic type.
                val ext = when {
                    mime.contains("png", ignoreCase = true) -> "png"
                    mime.contains("webp", ignoreCase = true) -> "webp"
                    mime.contains("gif", ignoreCase = true) -> "gif"
                    mime.contains("svg", ignoreCase = true) -> "svg"
                    else -> "jpg"
                }
                val bytes = withContext(Dispatchers.IO) { readAvatarBytes(resolver, uri) }
                if (bytes == null || bytes.isEmpty()) {
                    _profileSaveError.value = "无法读取图片"
                    return@launch
                }
                // toMediaTypeOrNull returns null for an unparsable type, and the body is then sent
                // without a content type.
                val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
                // Sent as form field "avatar" with file name "avatar." plus the chosen extension,
                // for example "avatar.png".
                val part = MultipartBody.Part.createFormData(
                    "avatar",
                    "avatar.$ext",
                    body,
                )
                val res = withContext(Dispatchers.IO) { uploadAvatarCall(part) }
                val resBody = res.body()
                if (res.isSuccessful && resBody?.success == true) {
                    // The user is reloaded through a new checkAuth with a fresh sequence number
                    // rather than taken from this response. The message is set before that reload
                    // finishes.
                    checkAuth()
                    _profileSaveMessage.value = "保存成功"
                } else {
                    _profileSaveError.value = resBody?.error ?: res.backendErrorMessage() ?: "上传失败"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Uses an upload prefix instead of the network-error prefix, so read failures and
                // request failures both show it.
                _profileSaveError.value = "上传失败: ${e.message}"
            }
        }
    }
}
