/*
 * Models a page check's outcome: accepted with the page and any warnings, or refused with its
 * problems.
 */
package com.altatix.html

sealed interface HtmlResult {

    /**
     * The page was accepted, possibly with warnings.
     */
    data class Accepted(
        val page: HtmlPage,
        val warnings: List<String> = emptyList(),
    ) : HtmlResult

    data class Refused(val problems: List<String>) : HtmlResult {
        /**
         * An empty problems list throws IllegalArgumentException.
         */
        init {
            require(problems.isNotEmpty()) { "A refusal names at least one problem." }
        }
    }
}
