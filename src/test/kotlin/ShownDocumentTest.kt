/*
 * These tests check that HtmlKit.document and HtmlPageBuilder.buildPage insert one block at the
 * start of the head: a Content-Security-Policy meta with HtmlKit.POLICY, the tokens in a style
 * element and HtmlKit.KIT in a script. When the page has no usable head, the block comes wrapped
 * in a new head placed before the first content. A last test loads such a document in headless
 * Chromium to run the kit's timeline and cite click.
 */
import app.explain.HtmlPageBuilder
import com.altatix.html.HtmlKit
import java.lang.ProcessBuilder.Redirect
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShownDocumentTest {

    private val tokens = ":root { --surface: #fff; }"
    /**
     * This is the exact text both builders must insert, attributes and element order included.
     */
    private val added =
        """<meta http-equiv="Content-Security-Policy" content="${HtmlKit.POLICY}"><style>$tokens</style><script>${HtmlKit.KIT}</script>"""

    /** A page split where the addition goes, and whether it comes in a new head. */
    private val cases = listOf(
        Triple("<!doctype html><html><!-- é --><HEAD lang=en>", "<title>é</title></head><body></body></html>", false),
        // Text or a tag ahead of the head or root tag is content: the new head goes before it.
        Triple("<!doctype html><!-- é --><html>", "é<head></head></html>", true),
        Triple("<!doctype html>", "<script>x()</script><html><head></head></html>", true),
        Triple("<!doctype html><html lang=en>", "<body>é</body></html>", true),
        Triple("<!doctype html>", "<p>é</p>", true),
        Triple("", "<p>é</p>", true),
    )

    /**
     * Each case splits the page where the block must land. An uppercase HEAD after a comment is
     * used as it stands. Text, a script, a body or a paragraph ahead of any head gets a new head
     * right after the root tag or the doctype, or at the very start when there is neither.
     */
    private fun expected(before: String, after: String, newHead: Boolean) =
        before + (if (newHead) "<head>$added</head>" else added) + after

    @Test
    fun `the document adds the policy, tokens and kit at the top of the head`() {
        // The kit must be one line and must define window.explain.
        assertTrue(HtmlKit.KIT.startsWith("window.explain = {") && '\n' !in HtmlKit.KIT, HtmlKit.KIT)
        for ((before, after, newHead) in cases) {
            assertEquals(expected(before, after, newHead), HtmlKit.document(before + after, tokens))
        }
    }

    @Test
    fun `the page builder adds the same`() {
        for ((before, after, newHead) in cases) {
            assertEquals(expected(before, after, newHead), HtmlPageBuilder.buildPage(before + after, tokens))
        }
    }

    @Test
    fun `the kit steps the timeline and posts a cite in Chromium`() {
        // The page logs each step its three-step timeline shows, the three button labels the kit
        // adds, and every message posted to the window.
        val page = """
            <!doctype html><html><body><p id="cited" data-cite="src/a:b.kt:2">cited</p><pre id="log"></pre>
            <script>
              const log = (line) => { document.getElementById('log').textContent += line + '\n'; };
              addEventListener('message', (event) => log(JSON.stringify(event.data)));
              explain.timeline({ steps: 3, show(i) { log('show ' + i); } });
              addEventListener('load', () => {
                const [back, play, next] = document.querySelectorAll('button');
                log(back.textContent + ' ' + play.textContent + ' ' + next.textContent);
                play.click();
                setTimeout(() => {
                  back.click();
                  next.click();
                  next.click();
                  document.getElementById('cited').click();
                }, 4000);
              });
            </script></body></html>
        """.trimIndent()
        val folder = Files.createTempDirectory("kit")
        val file = Files.writeString(folder.resolve("page.html"), HtmlKit.document(page, tokens))
        // This needs a chromium binary on the PATH. --virtual-time-budget=8000 lets the 4000 ms
        // timeout fire without real waiting, and --dump-dom prints the DOM afterwards. The profile
        // stays inside the temporary folder.
        val chromium = ProcessBuilder(
            "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--no-first-run", "--user-data-dir=${folder.resolve("profile")}",
            "--virtual-time-budget=8000", "--dump-dom", file.toUri().toString(),
        ).redirectError(Redirect.DISCARD).start()
        // The output is read before waitFor so that a full pipe cannot stall the browser.
        val dom = chromium.inputStream.bufferedReader().readText()
        // The cite path src/a:b.kt keeps its own colon, so the line number is split off at the
        // last colon only.
        chromium.waitFor()
        // Play goes to the last step; back and next then stop at the end.
        assertEquals(
            "show 0\nBack Play Next\nshow 1\nshow 2\nshow 1\nshow 2\n" +
                """{"explain":"cite","path":"src/a:b.kt","line":2}""" + "\n",
            dom.substringAfter("<pre id=\"log\">").substringBefore("</pre>"),
        )
    }
}
