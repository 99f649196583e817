/*
 * Parses each CSS source and walks every node once, setting flags for import and keyframes
 * statements and for transition declarations, and collecting the arguments of `url()` calls.
 * Stylesheet bodies and inline declarations are merged into one list of sources, so every result
 * covers both kinds.
 */
package app.explain

import java.util.Locale

/**
 * Imports, `url()` references, keyframes and transitions found in a
 * batch of CSS sources.
 */
class StyleRefs private constructor(
  val hasImport: Boolean,
  val urls: List<String>,
  val hasKeyframes: Boolean,
  val hasTransition: Boolean,
) {
  companion object {
    /**
     * Blank entries in either list are dropped, and the order of `urls` follows all bodies first,
     * then attribute values.
     */
    fun build(bodies: List<String>, attributeValues: List<String>): StyleRefs {
      var hasImport = false
      var hasKeyframes = false
      var hasTransition = false
      val urls = mutableListOf<String>()
      // Inline declarations are wrapped in a dummy rule so they parse
      // as a stylesheet.
      val sources =
        bodies.filter { it.isNotBlank() } +
          attributeValues.filter { it.isNotBlank() }.map { "x{$it}" }

      for (source in sources) {
        // Sources that fail to parse are skipped.
        val tree = runCatching { TreeParser.parse("css", source) }.getOrNull() ?: continue
        for (node in tree.root().descendants()) {
          when (node.type()) {
            "import_statement" ->
              hasImport = true
            "keyframes_statement" ->
              hasKeyframes = true
            "call_expression" -> {
              // The name is lowercased, so `URL(...)` matches too.
              val functionName =
                node.firstChildOfType("function_name")?.let(tree::text)?.lowercase(Locale.ROOT)
              if (functionName == "url") {
                // The arguments text keeps its parentheses. `( "a.png" )` becomes `a.png` after
                // trimming whitespace, the parentheses, then any leading or trailing quote
                // characters of either kind.
                node.firstChildOfType("arguments")?.let(tree::text)?.let { arguments ->
                  urls += arguments.trim().removeSurrounding("(", ")").trim().trim('"', '\'').trim()
                }
              }
            }

            "declaration" -> {
              val property = node.firstChildOfType("property_name")?.let(tree::text)
              // This prefix match counts `transition`, `transition-duration` and similar
              // properties, in any case.
              if (property?.lowercase(Locale.ROOT)?.startsWith("transition") == true) {
                hasTransition = true
              }
            }
          }
        }
      }

      return StyleRefs(hasImport, urls, hasKeyframes, hasTransition)
    }
  }
}
