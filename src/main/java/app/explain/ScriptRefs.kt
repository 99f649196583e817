package app.explain

import com.altatix.html.HtmlCite

/**
 * Identifiers, member paths, call targets, imports and string-literal
 * attribute values collected from a batch of JavaScript sources.
 */
class ScriptRefs private constructor(
  val identifiers: Set<String>,
  val memberPaths: Set<String>,
  val calledNames: Set<String>,
  val constructedNames: Set<String>,
  val assignedProperties: Set<String>,
  val eventHandlers: Set<String>,
  /**
   * Plain string values assigned to URL-valued attribute properties
   * (`el.src = './logo.svg'`): values only, no protocol validation.
   */
  val attributeValues: List<String>,
  /** Whether any source has an import statement or a dynamic `import()` call. */
  val hasImport: Boolean,
  /** `explain.cite(file, line)` calls captured from script bodies. */
  val cites: List<HtmlCite>,
) {
  companion object {
    /**
     * The URL-valued DOM attribute properties whose string assignments
     * are recorded in [attributeValues].
     */
    val urlAttributeNames: Set<String> =
      setOf("src", "href", "action", "formaction", "poster", "srcset", "data")
    private val identifierKinds =
      setOf("identifier", "property_identifier", "shorthand_property_identifier")

    /**
     * Blank sources are dropped. The sets keep first-seen order without duplicates, while
     * attribute values and cites keep every occurrence in order.
     */
    fun build(sources: List<String>): ScriptRefs {
      val identifiers = LinkedHashSet<String>()
      val memberPaths = LinkedHashSet<String>()
      val calledNames = LinkedHashSet<String>()
      val constructedNames = LinkedHashSet<String>()
      val assignedProperties = LinkedHashSet<String>()
      val eventHandlers = LinkedHashSet<String>()
      val attributeValues = mutableListOf<String>()
      val cites = mutableListOf<HtmlCite>()
      var hasImport = false

      for (source in sources.filter { it.isNotBlank() }) {
        // Sources that fail to parse are skipped.
        val tree = runCatching { TreeParser.parse("javascript", source) }.getOrNull() ?: continue
        for (node in tree.root().descendants()) {
          when {
            node.type() in identifierKinds ->
              identifiers += tree.text(node)
            node.type() == "import_statement" ->
              hasImport = true
            node.type() == "member_expression" ->
              dottedName(tree, node)?.let(memberPaths::add)
            node.type() == "new_expression" ->
              node.childByFieldName("constructor")?.let { calleeName(tree, it) }?.let(constructedNames::add)
            node.type() == "assignment_expression" -> {
              val left = node.childByFieldName("left")
              // Assignment to a member property, e.g. `el.src = 'x'`
              if (left?.type() == "member_expression") {
                val property = left.childByFieldName("property")?.let(tree::text)
                if (property != null) {
                  assignedProperties += property
                  // Plain string values written into URL-valued properties are recorded.
                  if (property in urlAttributeNames) {
                    node.childByFieldName("right")
                      ?.let { stringLiteralValue(tree, it) }
                      ?.let(attributeValues::add)
                  }
                }
              }
            }

            node.type() == "call_expression" -> {
              // This continue moves on to the next node, so a call without a function field is
              // skipped.
              val callee = node.childByFieldName("function") ?: continue
              // Comments between arguments are extra nodes, so filtering them keeps argument
              // positions and the count of two exact.
              val arguments = node.childByFieldName("arguments")?.namedChildren().orEmpty().filter { !it.isExtra() }
              val calleeName =
                when (callee.type()) {
                  "identifier" -> tree.text(callee)
                  "member_expression" -> dottedName(tree, callee) ?: callee.childByFieldName("property")?.let(tree::text)
                  // `import('./scripts/chart.js')` loads a script by path.
                  "import" -> {
                    hasImport = true
                    "import"
                  }
                  else -> null
                }
              if (calleeName != null) {
                calledNames += calleeName
                // `b.addEventListener('click', handler)`: records the event type
                if (calleeName.substringAfterLast('.') == "addEventListener") {
                  arguments
                    .firstOrNull()
                    ?.let { stringLiteralValue(tree, it) }
                    ?.let(eventHandlers::add)
                }
                // `explain.cite(file, line)`: the kit's call that cites a line of the project
                if (calleeName == "explain.cite" && arguments.size == 2) {
                  val file = stringLiteralValue(tree, arguments[0])
                  // Only a plain integer literal counts. `2` gives line 2, while `1.5`, `-2` (a
                  // unary expression) or a string drops the cite.
                  val line = arguments[1].takeIf { it.type() == "number" }?.let(tree::text)?.toIntOrNull()
                  if (file != null && line != null) {
                    cites += HtmlCite(file.trim(), line)
                  }
                }
              }
            }
          }
        }
      }

      return ScriptRefs(
        identifiers,
        memberPaths,
        calledNames,
        constructedNames,
        assignedProperties,
        eventHandlers,
        attributeValues,
        hasImport,
        cites,
      )
    }

    private fun dottedName(tree: ParseTree, node: SyntaxNode): String? {
      val propertyNode = node.childByFieldName("property") ?: return null
      if (propertyNode.type() != "property_identifier") {
        return null
      }
      val property = tree.text(propertyNode)
      val objectNode = node.childByFieldName("object") ?: return null
      val objectText = calleeName(tree, objectNode) ?: return null
      return "$objectText.$property"
    }

    private fun calleeName(tree: ParseTree, node: SyntaxNode): String? =
      when {
        node.type() == "identifier" ->
          tree.text(node)
        node.type() == "member_expression" ->
          node.childByFieldName("property")?.let(tree::text)
        else -> null
      }

    /**
     * The value of a plain `'...'`/`"..."` string literal; null when the
     * literal holds anything other than string fragments (escapes,
     * interpolations), whose value this pass does not rebuild.
     */
    private fun stringLiteralValue(tree: ParseTree, node: SyntaxNode): String? {
      // A template literal without interpolation is treated as a plain string.
      if (node.type() != "string" && node.type() != "template_string") {
        return null
      }
      val children = node.namedChildren()
      // Interpolations (`${...}`) make the value runtime data.
      if (children.any { it.type() != "string_fragment" }) {
        return null
      }
      return children.joinToString("") { tree.text(it) }
    }
  }
}
