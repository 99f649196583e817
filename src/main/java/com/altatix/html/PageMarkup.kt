package com.altatix.html

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * The structure of a page: every element, in document order, with its
 * attributes and line, the raw text of its scripts and styles, a count of
 * readable words, the byte offsets just past the first head start tag,
 * the first html start tag and the doctype, and the byte offset where the
 * first tag or text other than html and head starts.
 */
class PageMarkup private constructor(
    val elements: List<PageElement>,
    val scripts: List<String>,
    val styles: List<String>,
    val words: Int,
    val afterHead: Int?,
    val afterRoot: Int?,
    val afterDoctype: Int?,
    val beforeContent: Int?
) {

    companion object {

        /** Elements whose text, at any depth, is not counted as words. */
        private val UNREAD = setOf("head", "svg")

        private val TAGS = setOf("start_tag", "self_closing_tag")

        private val CONTAINERS = setOf("element", "script_element", "style_element")

        fun parse(html: String): PageMarkup {
            val tree = SyntaxParser.parse("html", html)
            val elements = mutableListOf<PageElement>()
            val scripts = mutableListOf<String>()
            val styles = mutableListOf<String>()
            var words = 0
            var afterHead: Int? = null
            var afterRoot: Int? = null
            var beforeContent: Int? = null
            val pending = ArrayDeque<Pair<SyntaxNode, Boolean>>()
            pending.addLast(tree.root to false)
            while (pending.isNotEmpty()) {
                // Taking from the end gives a depth-first walk on an explicit stack, so deep
                // nesting never grows the call stack.
                val (node, unread) = pending.removeLast()
                var inside = unread
                when {
                    node.kind in TAGS -> {
                        val element = element(tree, node)
                        elements += element
                        // Only the first head start tag sets the offset; later ones are still
                        // listed as elements.
                        if (element.tag == "head" && afterHead == null) afterHead = node.endByte
                        if (element.tag == "html" && afterRoot == null) afterRoot = node.endByte
                        if (element.tag != "html" && element.tag != "head" && beforeContent == null) beforeContent = node.startByte
                    }
                    node.kind in CONTAINERS -> {
                        val tag = node.children.firstOrNull { it.kind in TAGS }
                            ?.child("tag_name")?.let(tree::text)?.lowercase()
                        // The flag passes to every descendant, so nothing below a head or svg is
                        // counted, however deep.
                        inside = unread || tag in UNREAD
                        val raw = node.child("raw_text")?.let(tree::text) ?: ""
                        // A script with no raw text still adds an empty string, keeping one entry
                        // per script element.
                        if (node.kind == "script_element") scripts += raw
                        if (node.kind == "style_element") styles += raw
                    }
                    node.kind == "text" && !unread -> {
                        words += words(tree.text(node))
                        if (beforeContent == null) beforeContent = node.startByte
                    }
                }
                // Pushed in reverse so children come off the stack in document order.
                node.children.asReversed().forEach { pending.addLast(it to inside) }
            }
            // Only a doctype directly under the root is seen.
            val afterDoctype = tree.root.children.firstOrNull { it.kind == "doctype" }?.endByte
            return PageMarkup(elements, scripts, styles, words, afterHead, afterRoot, afterDoctype, beforeContent)
        }

        private fun element(tree: SyntaxTree, tag: SyntaxNode): PageElement {
            val attributes = linkedMapOf<String, String>()
            tag.children.filter { it.kind == "attribute" }.forEach { attribute ->
                val name = attribute.child("attribute_name")?.let(tree::text)?.lowercase()
                    ?: return@forEach
                val value = attribute.child("attribute_value")
                    ?: attribute.child("quoted_attribute_value")?.child("attribute_value")
                // Names are lowercased, so the first of any case variants wins; an attribute
                // without a value maps to an empty string.
                attributes.putIfAbsent(name, value?.let(tree::text) ?: "")
            }
            return PageElement(
                tag = tag.child("tag_name")?.let(tree::text)?.lowercase() ?: "",
                attributes = attributes,
                line = tag.startLine
            )
        }

        private fun words(text: String): Int =
            text.split(' ', '\n', '\t', '\r', '\u000C', '\u00A0').count { token -> token.any { it.isLetter() } }
    }
}
