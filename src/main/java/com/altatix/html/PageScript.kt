package com.altatix.html

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * What the authored JavaScript touches, read from the syntax tree rather than
 * from the text, so a lookalike in a comment or inside a string does not count.
 * The answer is the union across every source given; the [cites] each pair a
 * file with a line.
 */
class PageScript private constructor(
    /** Every identifier the source spells, bound or read. */
    val names: Set<String>,

    /** Every member access as the object's last name and the property: `Chart.defaults`, from `window.Chart.defaults`. */
    val members: Set<String>,

    /** Every callee, as a plain name or as `object.property`: `fetch`, `Chart.register`, `import`. */
    val calls: Set<String>,

    /** The last name of each `new` constructor: `Chart`, from `new window.Chart(…)`. */
    val constructed: Set<String>,

    /** The property a write lands on: `href`, from `window.location.href = …`. */
    val assigned: Set<String>,

    /** The event names passed as a literal to `addEventListener`: `click`. */
    val events: Set<String>,

    /** The literal string assigned to a [LOADING] property: `'x'`, from `image.src = 'x'`. */
    val addresses: List<String>,

    /** True when the source has an `import` statement or a dynamic `import(…)` call. */
    val imports: Boolean,

    /** Every `explain.cite(file, line)` written with a literal file and line, in reading order. */
    val cites: List<HtmlCite>,
) {
    companion object {
        /** Properties whose value names a URL. */
        val LOADING: Set<String> = setOf("src", "href", "action", "formaction", "poster", "srcset", "data")

        fun parse(sources: List<String>): PageScript {
            val names = LinkedHashSet<String>()
            val members = LinkedHashSet<String>()
            val calls = LinkedHashSet<String>()
            val constructed = LinkedHashSet<String>()
            val assigned = LinkedHashSet<String>()
            val events = LinkedHashSet<String>()
            val addresses = ArrayList<String>()
            val cites = ArrayList<HtmlCite>()
            var imports = false

            for (source in sources) {
                // Blank sources are skipped before reaching the parser.
                if (source.isBlank()) continue
                // A source that fails to parse is skipped; the others still count toward the
                // union.
                val script = runCatching { SyntaxParser.parse("javascript", source) }.getOrNull() ?: continue
                for (node in script.root.walk()) {
                    when (node.kind) {
                        in NAMES -> names += script.text(node)

                        "import_statement" -> imports = true

                        "member_expression" -> member(script, node)?.let { members += it }

                        "new_expression" -> node.field("constructor")?.let { last(script, it) }?.let { constructed += it }

                        "assignment_expression" -> {
                            // Only member writes count, so `x = 'y'` records nothing; the
                            // `continue` moves on to the next node, not the next source.
                            val left = node.field("left")?.takeIf { it.kind == "member_expression" }
                            val property = left?.field("property")?.let { script.text(it) } ?: continue
                            assigned += property
                            if (property in LOADING) {
                                // Only a plain literal on the right is kept; the list keeps
                                // duplicates and reading order.
                                node.field("right")?.let { string(script, it) }?.let { addresses += it }
                            }
                        }

                        "call_expression" -> {
                            // A call with no callee field is skipped entirely, including its
                            // arguments.
                            val function = node.field("function") ?: continue
                            // Comments can sit among the arguments; they are not arguments.
                            val arguments = node.field("arguments")?.children.orEmpty().filterNot { it.isComment }

                            // A dynamic `import(…)` is a call with an `import` callee.
                            val called = when (function.kind) {
                                "identifier" -> script.text(function)

                                "import" -> { imports = true; "import" }

                                "member_expression" -> member(script, function) ?: function.field("property")?.let { script.text(it) }

                                else -> null
                            } ?: continue
                            calls += called
                            // Matching only the tail catches both a bare `addEventListener(…)` and
                            // `el.addEventListener(…)`.
                            if (called.substringAfterLast('.') == "addEventListener") {
                                arguments.firstOrNull()?.let { string(script, it) }?.let { events += it }
                            }

                            // Only a literal file and a literal line count.
                            if (called == "explain.cite" && arguments.size == 2) {
                                val file = string(script, arguments[0])
                                // Kotlin's `toIntOrNull` rejects `1.5`, hex literals and values
                                // past Int range, so those cites are dropped.
                                val line = arguments[1].takeIf { it.kind == "number" }?.let { script.text(it).toIntOrNull() }
                                if (file != null && line != null) cites += HtmlCite(file.trim(), line)
                            }
                        }
                    }
                }
            }
            // The sets keep first-seen order across all sources.
            return PageScript(names, members, calls, constructed, assigned, events, addresses, imports, cites)
        }

        /** `a.b.c` as `b.c`: the last name of the subject and the property. */
        private fun member(script: SyntaxTree, node: SyntaxNode): String? {
            // Computed `a[b]` and private `#x` properties are not `property_identifier`, so they
            // yield null.
            val property = node.field("property")?.takeIf { it.kind == "property_identifier" }?.let { script.text(it) } ?: return null
            val subject = node.field("object") ?: return null
            // A subject that is neither a name nor a member, as in `f().then`, gives null; the
            // call case then falls back to the bare property, `then`.
            return last(script, subject)?.let { "$it.$property" }
        }

        /** The last name of an identifier or member expression, or null for anything else. */
        private fun last(script: SyntaxTree, node: SyntaxNode): String? =
            when (node.kind) {
                "identifier" -> script.text(node)
                "member_expression" -> node.field("property")?.let { script.text(it) }
                else -> null
            }

        /** The value of a string made only of plain fragments: escapes or interpolation make it null. */
        private fun string(script: SyntaxTree, node: SyntaxNode): String? =
            when {
                node.kind != "string" && node.kind != "template_string" -> null
                // Any escape or `${…}` child disqualifies the whole string.
                node.children.any { it.kind != "string_fragment" } -> null
                else -> node.children.joinToString("") { script.text(it) }
            }

        /**
         * Property names count too, so `a.b` adds both `a` and `b` to [names].
         */
        private val NAMES = setOf("identifier", "property_identifier", "shorthand_property_identifier")
    }
}
