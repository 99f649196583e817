/*
 * These tests feed the same inputs to the com.altatix.html readers (PageMarkup, PageScript,
 * PageStyle) and to the app.explain ones (ParsedPage, ScriptRefs, StyleRefs). Each pair must give
 * equal values, field by field, through one shared expected list, so the two sets stay in step.
 */
import app.explain.ParsedPage
import app.explain.ScriptRefs
import app.explain.StyleRefs
import com.altatix.html.HtmlCite
import com.altatix.html.PageElement
import com.altatix.html.PageMarkup
import com.altatix.html.PageScript
import com.altatix.html.PageStyle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReadersTest {

    @Test
    fun `markup lists elements, scripts, styles, words and offsets`() {
        val html = "<!doctype html>\n<HTML>é<Head><STYLE>p{}</STYLE></Head>\n" +
            "<body ID=a id=b Hidden><p>Two words 3</p><svg><text>not read</text></svg><script>go()</script></body></HTML>"
        // Tag and attribute names are lowercased, the first of the duplicate ids wins (a, not b),
        // and the bare Hidden attribute gets an empty value. The doctype is not an element, and
        // each element carries the line its tag starts on.
        val elements = listOf(
            PageElement("html", emptyMap(), 2), PageElement("head", emptyMap(), 2), PageElement("style", emptyMap(), 2),
            PageElement("body", mapOf("id" to "a", "hidden" to ""), 3), PageElement("p", emptyMap(), 3),
            PageElement("svg", emptyMap(), 3), PageElement("text", emptyMap(), 3), PageElement("script", emptyMap(), 3),
        )
        // Offsets are UTF-8 bytes: "é" before the head takes two.
        val doctype = "<!doctype html>".toByteArray().size
        // Each offset ends just after its tag: the doctype takes 15 bytes, 15 + 1 + 6 = 22 reaches
        // past <HTML>, and 22 + 2 + 6 = 30 reaches past <Head>.
        val root = "<!doctype html>\n<HTML>".toByteArray().size
        val head = "<!doctype html>\n<HTML>é<Head>".toByteArray().size
        // The fields are compared in this order: elements, scripts, styles, words, then the head,
        // root and doctype offsets.
        val expected = listOf(elements, listOf("go()"), listOf("p{}"), 3, head, root, doctype)

        val markup = PageMarkup.parse(html)
        assertEquals(expected, listOf(markup.elements, markup.scripts, markup.styles, markup.words, markup.afterHead, markup.afterRoot, markup.afterDoctype))
        val page = ParsedPage.parse(html)
        assertEquals(expected, listOf(page.elements, page.scripts, page.styles, page.wordCount, page.headOffset, page.htmlOffset, page.doctypeOffset))
    }

    /**
     * The readers take all the scripts together, the empty one included, and merge what they find
     * in the order of the list.
     */
    private val sources = listOf(
        "",
        """
            // fetch('/in/a/comment')
            const chart = new window.Chart(canvas);
            window.location.href = 'next.html';
            image.src = '\x61.png';
            button.addEventListener('click', () => go());
            import('./b.js').then(run);
            explain.cite('src/a.kt', /* the loop */ 3);
            explain.cite('src/a.kt', 1.5);
            explain.cite('src\/a.kt', 2);
        """.trimIndent(),
        "frame.src = 'data:,x';",
    )

    /**
     * The expected fields are, in order: calls, members, constructed names, assigned properties,
     * events, addresses, imports and cites. The fetch inside a comment is not a call. window.Chart
     * is a member path, but its constructed name is just Chart. window.location.href gives both
     * location.href and window.location. Only the cite with a plain path and a whole number is
     * kept, even with a comment inside its arguments. The cite with 1.5 and the one whose path has
     * an escape are dropped.
     */
    private val expectedScript = listOf(
        setOf("button.addEventListener", "go", "import", "then", "explain.cite"),
        setOf("window.Chart", "location.href", "window.location", "image.src", "button.addEventListener", "explain.cite", "frame.src"),
        setOf("Chart"),
        setOf("href", "src"),
        setOf("click"),
        listOf("next.html", "data:,x"),
        true,
        listOf(HtmlCite("src/a.kt", 3)),
    )

    @Test
    fun `script calls, members, writes, events, addresses, imports and cites`() {
        val script = PageScript.parse(sources)
        assertEquals(
            expectedScript,
            listOf(script.calls, script.members, script.constructed, script.assigned, script.events, script.addresses, script.imports, script.cites),
        )
        val refs = ScriptRefs.build(sources)
        assertEquals(
            expectedScript,
            listOf(refs.calledNames, refs.memberPaths, refs.constructedNames, refs.assignedProperties, refs.eventHandlers, refs.attributeValues, refs.hasImport, refs.cites),
        )
        // A static import statement sets imports just as the dynamic import() above does, while a
        // plain call does not.
        assertEquals(listOf(true, false), listOf(PageScript.parse(listOf("import a from './a.js'")).imports, PageScript.parse(listOf("go()")).imports))
        assertEquals(listOf(true, false), listOf(ScriptRefs.build(listOf("import a from './a.js'")).hasImport, ScriptRefs.build(listOf("go()")).hasImport))
    }

    @Test
    fun `style imports, urls, keyframes and transitions`() {
        val sheets = listOf("@import 'a.css'; p { background: url( \"b.png\" ) } @keyframes spin { to { rotate: 1turn } }")
        val style = PageStyle.parse(sheets, listOf("background: url(c.png)"))
        // url( "b.png" ) loses its spaces and quotes, and urls from inline styles follow those
        // from the sheets.
        assertEquals(listOf(true, listOf("b.png", "c.png"), true, false), listOf(style.imports, style.urls, style.keyframes, style.transitions))
        val refs = StyleRefs.build(sheets, listOf("background: url(c.png)"))
        assertEquals(listOf(true, listOf("b.png", "c.png"), true, false), listOf(refs.hasImport, refs.urls, refs.hasKeyframes, refs.hasTransition))

        // Property names match without regard to case, and transition-duration counts as a
        // transition.
        assertEquals(listOf(false, true), PageStyle.parse(emptyList(), listOf("Transition-Duration: 1s")).let { listOf(it.imports, it.transitions) })
        assertEquals(listOf(false, true), StyleRefs.build(emptyList(), listOf("Transition-Duration: 1s")).let { listOf(it.hasImport, it.hasTransition) })
    }
}
