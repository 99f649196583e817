/*
 * Each extension here forwards straight to one member of SyntaxTree or SyntaxNode, so code written
 * against these names parses through SyntaxParser.parse and reads nodes with nothing added in
 * between.
 */
package app.explain

import com.altatix.sourceparser.SyntaxParser

// The names ParsedPage, ScriptRefs and StyleRefs use for the syntax parser of com.altatix.sourceparser.

internal typealias TreeParser = SyntaxParser
internal typealias ParseTree = com.altatix.sourceparser.SyntaxTree
internal typealias SyntaxNode = com.altatix.sourceparser.SyntaxNode

internal fun ParseTree.root(): SyntaxNode = root
internal fun SyntaxNode.type(): String = kind
internal fun SyntaxNode.children(): List<SyntaxNode> = children
/**
 * This is the same list as children(), because SyntaxNode keeps only named children; childOfType
 * and firstChildOfType likewise both return the first named child of that kind.
 */
internal fun SyntaxNode.namedChildren(): List<SyntaxNode> = children
internal fun SyntaxNode.childOfType(type: String): SyntaxNode? = child(type)
internal fun SyntaxNode.firstChildOfType(type: String): SyntaxNode? = child(type)
internal fun SyntaxNode.childByFieldName(name: String): SyntaxNode? = field(name)
internal fun SyntaxNode.descendants(): List<SyntaxNode> = walk()
/**
 * These are UTF-8 byte offsets, as SyntaxTree.text slices them, while startLine is 1-based.
 */
internal fun SyntaxNode.startByte(): Int = startByte
internal fun SyntaxNode.endByte(): Int = endByte
internal fun SyntaxNode.startLine(): Int = startLine
internal fun SyntaxNode.isExtra(): Boolean = isComment
