package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterCss
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJavascript

/** Parses a source into a tree-sitter syntax tree: "html", "javascript" or "css". */
object SyntaxParser {

    private val languages: Map<String, Lazy<TSLanguage>> = mapOf(
        "html" to lazy { TreeSitterHtml() },
        "javascript" to lazy { TreeSitterJavascript() },
        "css" to lazy { TreeSitterCss() },
    )

    fun parse(language: String, source: String): SyntaxTree {
        val grammar = languages[language]?.value ?: throw IllegalArgumentException("No grammar for $language.")
        // A parser holds state while it works, so each parse has its own.
        val parser = TSParser()
        parser.setLanguage(grammar)
        val tree = parser.parseString(null, source)
        return SyntaxTree(tree, source.toByteArray(Charsets.UTF_8))
    }
}

/** A parsed source; node offsets are UTF-8 byte offsets into it. */
class SyntaxTree internal constructor(tree: TSTree, private val bytes: ByteArray) {

    val root: SyntaxNode = SyntaxNode(tree.rootNode)

    /** The node's source text. */
    fun text(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}

/** One node of a [SyntaxTree]. */
class SyntaxNode internal constructor(private val node: TSNode) {

    /** Tree-sitter's node type, such as `start_tag` or `call_expression`. */
    val kind: String get() = node.type

    /** The named children only: punctuation and quote tokens are left out. */
    val children: List<SyntaxNode> by lazy {
        (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }
    }

    val startByte: Int get() = node.startByte

    val endByte: Int get() = node.endByte

    /** The 1-based line the node starts on. */
    val startLine: Int get() = node.startPoint.row + 1

    /** Tree-sitter's extra nodes: the comments. */
    val isComment: Boolean get() = node.isExtra

    /** The first named child of that kind. */
    fun child(kind: String): SyntaxNode? = children.firstOrNull { it.kind == kind }

    /** The child under that field name. */
    fun field(name: String): SyntaxNode? =
        node.getChildByFieldName(name).takeUnless { it.isNull }?.let(::SyntaxNode)

    /** This node and all its named descendants, in document order. */
    fun walk(): List<SyntaxNode> {
        val nodes = ArrayList<SyntaxNode>()
        val pending = ArrayDeque(listOf(this))
        while (pending.isNotEmpty()) {
            val node = pending.removeLast()
            nodes += node
            node.children.asReversed().forEach(pending::addLast)
        }
        return nodes
    }
}
