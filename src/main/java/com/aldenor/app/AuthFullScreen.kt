/*
 * Selects which full-screen auth page is shown; None means neither.
 */
package com.aldenor.app

/** 登录/注册全屏页 */
internal enum class AuthFullScreen {
    None, Login, Register,
}
