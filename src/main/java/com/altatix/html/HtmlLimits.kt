package com.altatix.html

/**
 * Limits on a page: [bytes] and [words].
 */
data class HtmlLimits(
    val bytes: Int = 200_000,
    val words: Int = 300,
)
