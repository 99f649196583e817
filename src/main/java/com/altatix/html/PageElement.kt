package com.altatix.html

/** One element of a page: its tag, its attributes and its line. */
data class PageElement(
    val tag: String,
    val attributes: Map<String, String>,
    val line: Int,
)
