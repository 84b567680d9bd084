/*
 * Names which bound, start or end, a date pick applies to.
 */
package com.aldenor.app.ui.profile

internal enum class DatePickTarget {
    START,
    END,
}
