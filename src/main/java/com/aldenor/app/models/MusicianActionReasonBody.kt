/*
 * Request body carrying a reason text, which is empty unless the caller supplies one.
 */
package com.aldenor.app.models

data class MusicianActionReasonBody(val reason: String = "")
