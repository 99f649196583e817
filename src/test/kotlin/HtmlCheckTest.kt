/*
 * These tests run HtmlCheck.checkPage on small pages and compare the whole HtmlResult. An accepted
 * page yields a trimmed HtmlPage with its cites, and a refused page yields an ordered list of
 * problem sentences. Every check shares one lines lookup, in which only src/a.kt exists, with 3
 * lines. The problems helper starts from a page that already moves and has a button, so each added
 * fragment must produce exactly its own problem and no others.
 */
import com.altatix.html.HtmlCheck
import com.altatix.html.HtmlCite
import com.altatix.html.HtmlLimits
import com.altatix.html.HtmlPage
import com.altatix.html.HtmlResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * A refusal is read as its full problem list, so a change to the wording or order of the messages
 * breaks these tests.
 */
class HtmlCheckTest {

    /** Only src/a.kt is a file of the project, and it has 3 lines. */
    private val check = HtmlCheck(lines = { if (it == "src/a.kt") 3 else null })

    /**
     * The summary is padded with spaces so the trimming shows in the accepted HtmlPage, where it
     * becomes "About it.".
     */
    private fun result(source: String, check: HtmlCheck = this.check, title: String = "T") =
        runBlocking { check.checkPage(title, source, " About it. ") }

    /** The problems of a page that moves and has a button, with [extra] added. */
    private fun problems(extra: String, check: HtmlCheck = this.check) =
        (result("<button style='transition: color 1s'>Go</button>$extra", check) as HtmlResult.Refused).problems

    @Test
    fun `accepts a page that moves, has a button and cites real lines`() {
        val source = """
            <!doctype html><html><head><style>.b { transition: opacity 1s }</style></head>
            <body><button class="b" data-cite="src/a.kt:2">Next</button>
            <script>explain.cite('src/a.kt', 3); explain.timeline({ steps: 2, show(i) {} });</script></body></html>
        """.trimIndent()
        val expected = HtmlPage("Steps", source, "About it.", listOf(HtmlCite("src/a.kt", 2), HtmlCite("src/a.kt", 3)), true)
        assertEquals(HtmlResult.Accepted(expected), result(source, title = " Steps "))
    }

    @Test
    fun `refuses a blank title and source, and too many bytes`() {
        // A blank title and a whitespace-only source give two problems, with the title's problem
        // first.
        assertEquals(
            HtmlResult.Refused(listOf("Give the page a title.", "Write the page: one HTML document, its <style> and <script> inline.")),
            result(" ", title = ""),
        )
        // "é" is two bytes, so this page is 9 bytes for 8 characters.
        val small = HtmlCheck(HtmlLimits(bytes = 8))
        // Only the size problem is listed, although this page neither moves nor has a button, so
        // an oversized page gets no other problems.
        assertEquals(
            HtmlResult.Refused(listOf("It is 9 bytes, more than 8: draw less, or draw it with code.")),
            result("<p>é</p>", small),
        )
    }

    @Test
    fun `refuses what loads other documents`() {
        assertEquals(listOf("No <link>: nothing is loaded from elsewhere; styles go in <style>."), problems("<link rel=stylesheet href=a.css>"))
        assertEquals(listOf("No <form>: nothing is submitted; read inputs in the script."), problems("<form></form>"))
        // The <meta charset> next to <meta http-equiv> adds no second problem.
        assertEquals(
            listOf("No <meta http-equiv>: the app sets the page's policy; <meta charset> and <meta name> are fine."),
            problems("<meta http-equiv=refresh content=1><meta charset=utf-8>"),
        )
        assertEquals(listOf("Scripts are inline: no <script src>. Write the code in the page."), problems("<script src=a.js></script>"))
    }

    @Test
    fun `refuses the network, workers, navigation and storage`() {
        val network = "Nothing comes from the network: no http, https or // addresses and no @import. " +
            "Inline everything; pictures as data: URLs or SVG."
        // The leading space in the img address, the protocol-relative url(//…) and an @import each
        // give the same single network problem. The third argument names the fragment that failed.
        for (extra in listOf("<img src=' http://x/a.png'>", "<p style='background: url(//x/a.png)'>", "<style>@import 'a.css';</style>")) {
            assertEquals(listOf(network), problems(extra), extra)
        }
        val fetched = "Nothing is fetched or imported: the page cannot reach the network. Put the data in the script."
        // Code in an inline handler attribute is checked too, since the XMLHttpRequest in onclick
        // is refused like window.fetch in a script.
        for (extra in listOf("<script>window.fetch('/a')</script>", "<p onclick='new XMLHttpRequest()'>")) {
            assertEquals(listOf(fetched), problems(extra), extra)
        }
        assertEquals(listOf("No workers: the page runs in one script."), problems("<script>new Worker('w.js')</script>"))
        assertEquals(
            listOf("The page stays where it is: no opening or changing locations."),
            problems("<script>location.href = 'x'</script>"),
        )
        // Writing document.cookie counts as storage.
        assertEquals(listOf("Keep state in variables: the page has no storage."), problems("<script>document.cookie = 'a=1'</script>"))
    }

    @Test
    fun `refuses a still page, one with nothing to do, and too many words`() {
        // A button alone, with no motion, is refused only for being still.
        assertEquals(
            listOf(
                "Animate it: show the idea moving (a CSS transition or @keyframes, " +
                    "requestAnimationFrame, element.animate, or explain.timeline for steps).",
            ),
            (result("<button>Go</button>") as HtmlResult.Refused).problems,
        )
        // Motion alone, with nothing to click or drag, is refused only for having nothing to do.
        assertEquals(
            listOf(
                "Give the reader something to do: a button, a slider, an input, " +
                    "something to click or drag, or explain.timeline so the card can step it.",
            ),
            (result("<p style='transition: color 1s'>Hi</p>") as HtmlResult.Refused).problems,
        )
        // A pointer event counts as something to do, and numbers are not words.
        val few = HtmlCheck(HtmlLimits(words = 4))
        // With a limit of 4 the page says 3 words, which is under the limit, yet it is still
        // accepted with a caution. The onpointerdown handler is what counts as the thing to do.
        assertEquals(
            listOf("It says 3 words: fewer would let the picture carry it."),
            (result("<p onpointerdown='go()' style='transition: color 1s'>One two 3 three</p>", few) as HtmlResult.Accepted).warnings,
        )
        // The 5 words are One, two, three and four plus the button's Go, and the text inside the
        // svg is not counted, so 5 is over the limit of 4.
        assertEquals(
            listOf("It says 5 words, more than 4: let the picture and the motion explain; keep the words to labels and a line per step."),
            problems("<p>One two three four</p><svg><text>not counted</text></svg>", few),
        )
    }

    @Test
    fun `refuses a cite into an unknown file or past its last line`() {
        assertEquals(
            listOf(
                "It cites src/b.kt:1, which is not a file of this project: cite paths as the tools gave them.",
                "It cites src/a.kt:4, but the file has lines 1–3.",
            ),
            problems("<p data-cite='src/b.kt:1'></p><script>explain.cite('src/a.kt', 4)</script>"),
        )
    }
}
