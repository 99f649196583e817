package com.altatix.html

/**
 * A source the page cites: a file and a line in it.
 */
data class HtmlCite(val file: String, val line: Int)
