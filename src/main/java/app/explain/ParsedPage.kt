/*
 * Parses an HTML page into what the explain code checks and edits: start-tag elements with their
 * attributes, the raw text of each script and style, a count of visible words, and byte offsets
 * for placing a head. parse walks the syntax tree depth first in document order, so each offset
 * records its earliest match. It also carries down a flag that marks nodes under head or svg.
 * HtmlPageBuilder.buildPage weighs the head, html and doctype offsets against contentOffset.
 */
package app.explain

import com.altatix.html.PageElement

/**
 * Only parse builds instances, so every field comes from one walk of one tree.
 */
internal class ParsedPage private constructor(
    val elements: List<PageElement>,
    val scripts: List<String>,
    val styles: List<String>,
    /** Words with a letter in them, outside `head` and `svg`. */
    val wordCount: Int,
    /** Byte offset just past the first `<head>` open tag. */
    val headOffset: Int?,
    /** Byte offset just past the first `<html>` open tag. */
    val htmlOffset: Int?,
    /** Byte offset just past the doctype. */
    val doctypeOffset: Int?,
    /** Byte offset where the first tag or text other than `html` and `head` starts. */
    val contentOffset: Int?,
) {

    companion object {

        private val containerTags = setOf("head", "svg")
        private val startTags = setOf("start_tag", "self_closing_tag")
        private val elementTags = setOf("element", "script_element", "style_element")

        fun parse(html: String): ParsedPage {
            val tree = TreeParser.parse("html", html)

            val elements = mutableListOf<PageElement>()
            val scripts = mutableListOf<String>()
            val styles = mutableListOf<String>()
            var wordCount = 0
            var headOffset: Int? = null
            var htmlOffset: Int? = null
            var contentOffset: Int? = null

            // Pairs each node with whether it sits under head or svg. Popping from the end while
            // children are pushed in reverse yields document order without recursion.
            val stack = ArrayDeque<Pair<SyntaxNode, Boolean>>()
            stack.addLast(tree.root() to false)

            while (stack.isNotEmpty()) {
                val (node, isContainer) = stack.removeLast()
                val type = node.type()

                var container = isContainer
                if (type in startTags) {
                    val element = element(tree, node)
                    elements.add(element)
                    if (element.tag == "head" && headOffset == null) headOffset = node.endByte()
                    if (element.tag == "html" && htmlOffset == null) htmlOffset = node.endByte()
                    // Any other start tag, such as body or div, marks where content begins. For
                    // "<!doctype html><html><body>", headOffset stays null and contentOffset
                    // equals htmlOffset, so buildPage opens a head right after <html>.
                    if (element.tag != "html" && element.tag != "head" && contentOffset == null) contentOffset = node.startByte()
                } else if (type in elementTags) {
                    val tag = node.children().firstOrNull { it.type() in startTags }
                        ?.childOfType("tag_name")
                        ?.let { tree.text(it) }?.lowercase()
                    // The flag passes to every descendant, so text anywhere under head or svg is
                    // left out of wordCount.
                    container = isContainer || tag in containerTags
                    // A script or style with no raw_text child still adds an empty string.
                    val text = node.childOfType("raw_text")?.let { tree.text(it) } ?: ""
                    if (node.type() == "script_element") scripts.add(text)
                    if (node.type() == "style_element") styles.add(text)
                } else if (type == "text" && !isContainer) {
                    wordCount += countWords(tree.text(node))
                    // Text also counts as content. For "hi<html>", contentOffset is 0, so
                    // buildPage passes over html and inserts at byte 0.
                    if (contentOffset == null) contentOffset = node.startByte()
                }

                for (i in node.children().indices.reversed()) {
                    stack.addLast(node.children()[i] to container)
                }
            }

            val doctypeOffset = tree.root().children().firstOrNull { it.type() == "doctype" }?.endByte()
            return ParsedPage(elements, scripts, styles, wordCount, headOffset, htmlOffset, doctypeOffset, contentOffset)
        }

        /** First occurrence of an attribute wins. */
        private fun element(tree: ParseTree, node: SyntaxNode): PageElement {
            val attributes = linkedMapOf<String, String>()
            node.children()
                .filter { it.type() == "attribute" }
                .forEach { attribute ->
                    val name = attribute.childOfType("attribute_name")
                        ?.let { tree.text(it) }?.lowercase()
                        ?: return@forEach
                    val value = (attribute.childOfType("attribute_value")
                        ?: attribute.childOfType("quoted_attribute_value")
                            ?.childOfType("attribute_value"))
                        ?.let { tree.text(it) }
                        ?: ""
                    // Keeps the first of duplicate names, so <a x=1 x=2> yields x=1. An attribute
                    // with no value, such as hidden, maps to an empty string.
                    attributes.putIfAbsent(name, value)
                }

            val tag = node.childOfType("tag_name")?.let { tree.text(it) }?.lowercase() ?: ""
            return PageElement(tag, attributes, node.startLine())
        }

        /**
         * A piece counts only if it holds a letter. "x = 42 items" splits into x, =, 42 and items,
         * which counts 2. Empty pieces from repeated separators count nothing.
         */
        private fun countWords(text: String): Int =
            text.split(' ', '\n', '\t', '\r', '\u000C', '\u00A0').count { word -> word.any { it.isLetter() } }
    }
}
