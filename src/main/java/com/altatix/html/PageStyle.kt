/*
 * Runs each non-blank stylesheet and inline declaration block through a CSS syntax parser, then
 * walks every node to set three flags and collect each url(...) argument. The results are packed
 * into an immutable PageStyle. Any source that fails to parse is skipped without error.
 */
package com.altatix.html

import com.altatix.sourceparser.SyntaxParser

// Presentational signals across a page's stylesheets: `@import`s, `url(...)`
// references, `@keyframes` and transitions.
class PageStyle private constructor(
  val imports: Boolean,
  val urls: List<String>,
  val keyframes: Boolean,
  val transitions: Boolean,
) {
  companion object {
    fun parse(sheets: List<String>, inline: List<String>): PageStyle {
      var imports = false
      var keyframes = false
      var transitions = false
      val urls = mutableListOf<String>()
      // Inline declarations are wrapped in a placeholder rule so they parse as a stylesheet.
      for (sheet in sheets.filter { it.isNotBlank() } + inline.filter { it.isNotBlank() }.map { "x{$it}" }) {
        // A parse failure skips only this sheet, and flags set by earlier sheets stay set.
        val tree = runCatching { SyntaxParser.parse("css", sheet) }.getOrNull() ?: continue
        for (node in tree.root.walk()) when (node.kind) {
          "import_statement" -> imports = true
          "keyframes_statement" -> keyframes = true
          "declaration" -> {
            val name = node.child("property_name")?.let { tree.text(it) }?.lowercase()
            // A prefix match, so transition-duration and transition-delay also count.
            if (name?.startsWith("transition") == true) transitions = true
          }
          "call_expression" -> {
            val fn = node.child("function_name")?.let { tree.text(it) }?.lowercase()
            if (fn == "url") {
              node.child("arguments")?.let { tree.text(it) }?.let { args ->
                val inside = args.trim().removeSurrounding("(", ")").trim()
                // Surrounding quotes are stripped, so url( "a.png" ) yields a.png, while url()
                // adds an empty string.
                urls += inside.trim('"', '\'').trim()
              }
            }
          }
        }
      }
      // urls keeps duplicates in source order, with stylesheets before inline blocks.
      return PageStyle(imports, urls, keyframes, transitions)
    }
  }
}
