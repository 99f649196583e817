package app.explain

internal object HtmlPageBuilder {

    val kit: String by lazy(::loadKit)

    /**
     * Adds our policy, [css] and the kit into the page's `head`, right after its open tag, or opens
     * one where there is none: after the `<html>` open tag, else after the doctype, else at the
     * very start, taking the first of these that no tag or text of the page's comes ahead of.
     * Everything else is left byte for byte.
     */
    fun buildPage(html: String, css: String): String {
        // This goes ahead of all the page's own content, so the policy also covers every script
        // and style the page brings.
        val addition = "<meta http-equiv=\"Content-Security-Policy\" " +
            "content=\"default-src 'none'; script-src 'unsafe-inline'; " +
            "style-src 'unsafe-inline'; img-src data: blob:; " +
            "font-src data:; media-src data: blob:\">" +
            "<style>$css</style><script>$kit</script>"

        val page = ParsedPage.parse(html)
        // The fallback order follows the doc above: an existing head, then html, then the doctype,
        // then byte 0; each is passed over when the page's content starts ahead of it.
        val content = page.contentOffset ?: Int.MAX_VALUE
        val (offset, inserted) = when {
            page.headOffset != null && page.headOffset <= content -> page.headOffset to addition
            page.htmlOffset != null && page.htmlOffset <= content -> page.htmlOffset to "<head>$addition</head>"
            page.doctypeOffset != null && page.doctypeOffset <= content -> page.doctypeOffset to "<head>$addition</head>"
            else -> 0 to "<head>$addition</head>"
        }

        // ParsedPage offsets are UTF-8 byte counts, so the split works on bytes, not chars: in
        // "é<head>" the head tag ends at byte 8 but at char 7.
        val bytes = html.toByteArray()
        val head = String(bytes, 0, offset)
        val tail = String(bytes, offset, bytes.size - offset)
        return head + inserted + tail
    }

    /**
     * The kit at `/html/kit.js`, packed onto one line: the leading `//` lines are dropped, the
     * other lines trimmed and joined with spaces, blank ones left out.
     */
    private fun loadKit(): String =
        HtmlPageBuilder::class.java.getResource("/html/kit.js")
            ?.readText()
            ?.lines()
            ?.dropWhile { it.startsWith("//") }
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.joinToString(" ")
            ?: error("html/kit.js is missing.")
}
