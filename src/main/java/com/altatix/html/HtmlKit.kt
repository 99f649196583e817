package com.altatix.html

/**
 * The policy and the kit script (read from `/html/kit.js`) that every page is given before it runs.
 */
object HtmlKit {

    /**
     * What the page may load, and nothing more: inline script and style, and data: or blob: images,
     * fonts and media.
     */
    const val POLICY: String =
        "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: blob:; " +
            "font-src data:; media-src data: blob:"

    /** The kit script inlined into the head, its leading comment lines dropped and its lines joined. */
    val KIT: String by lazy {
        // A missing resource throws only on the first read of KIT.
        val resource = HtmlKit::class.java.getResource("/html/kit.js")
            ?: error("html/kit.js is missing.")
        resource.readBytes().toString(Charsets.UTF_8)
            .lines()
            .dropWhile { it.startsWith("//") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /**
     * The page the browser shows, built from the one written: the policy, the tokens and the kit go
     * at the top of its head, or in a new head when it has none or has content ahead of it.
     */
    fun document(html: String, tokens: String = ""): String {
        val added = """<meta http-equiv="Content-Security-Policy" content="$POLICY"><style>$tokens</style><script>$KIT</script>"""
        val markup = PageMarkup.parse(html)
        // Prefer the existing head; otherwise a new head goes after the root tag, after the
        // doctype, or at offset zero, ahead of the page's content: a place with content ahead of
        // it is passed over.
        val content = markup.beforeContent ?: Int.MAX_VALUE
        val (at, text) = when {
            markup.afterHead != null && markup.afterHead <= content -> markup.afterHead to added
            markup.afterRoot != null && markup.afterRoot <= content -> markup.afterRoot to "<head>$added</head>"
            markup.afterDoctype != null && markup.afterDoctype <= content -> markup.afterDoctype to "<head>$added</head>"
            else -> 0 to "<head>$added</head>"
        }
        // The insertion point is a byte offset into the UTF-8 encoding.
        val bytes = html.toByteArray(Charsets.UTF_8)
        // The offset must sit on a UTF-8 character boundary, or both halves decode with
        // replacement characters at the split.
        return String(bytes, 0, at, Charsets.UTF_8) +
            text +
            String(bytes, at, bytes.size - at, Charsets.UTF_8)
    }
}
