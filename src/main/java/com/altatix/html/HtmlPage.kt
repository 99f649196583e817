package com.altatix.html

/**
 * Only title and html are required; other fields default to empty.
 */
data class HtmlPage(
    val title: String,
    val html: String,
    val summary: String = "",
    val cites: List<HtmlCite> = emptyList(),
    /** Whether the page has a timeline. */
    val timeline: Boolean = false,
)
