package com.altatix.html

/**
 * What the page did when looked at.
 */
data class PageSeen(
    /** Errors thrown. */
    val errors: List<String> = emptyList(),
    /** Layout problems. */
    val layout: List<String> = emptyList(),
    /** Steps in the timeline; 0 on a page with no timeline. */
    val steps: Int = 0,
    /** Height of the page in pixels. */
    val height: Int = 0,
) {
    /**
     * Height and steps play no part here; only errors and layout problems count.
     */
    val clean: Boolean get() = errors.isEmpty() && layout.isEmpty()

    /**
     * Describes what was seen as text, with one line per error and per
     * layout problem.
     */
    fun describe(): String = buildString {
        append("Looked at it in a browser at the card's width: ")
        append("${height}px tall")
        append(if (steps > 0) ", a timeline of $steps steps, each played." else ", no timeline.")
        // The success sentence appears only when no error or layout lines follow.
        if (clean) append(" It works: nothing thrown, nothing laid out wrong.")
        errors.forEach { append("\n- Error: $it") }
        layout.forEach { append("\n- Layout: $it") }
    }
}
