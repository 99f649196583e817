// The README's example: checks an explainer page and, when it is accepted, writes the document a
// browser shows beside it. From the project folder: mvn -q test-compile exec:java -Dexec.args=page.html

import com.altatix.html.HtmlCheck
import com.altatix.html.HtmlKit
import com.altatix.html.HtmlResult
import java.io.File
import kotlinx.coroutines.runBlocking

/** A few design tokens, a light scheme: the app hands in its own. */
private const val TOKENS =
    ":root { --bg: #fff; --surface: #f4f4f2; --line: #d4d4cf; --text: #1f1f1d; --sans: system-ui, sans-serif; --r: 6px; }"

fun main(args: Array<String>) {
    val input = File(args.singleOrNull() ?: error("Give one HTML file: -Dexec.args=page.html"))
    // Cites are resolved against the files under the current folder.
    val here = File("").canonicalFile
    val check = HtmlCheck(lines = { path ->
        File(path).canonicalFile.takeIf { it.isFile && it.startsWith(here) }?.readLines()?.size
    })
    when (val result = runBlocking { check.checkPage(input.nameWithoutExtension, input.readText(), "") }) {
        is HtmlResult.Refused -> {
            println("Refused:")
            result.problems.forEach { println("- $it") }
        }
        is HtmlResult.Accepted -> {
            println("Accepted.")
            result.warnings.forEach { println("- Caution: $it") }
            result.page.cites.forEach { println("- Cites ${it.file}:${it.line}") }
            val shown = File(input.absoluteFile.parentFile, "${input.nameWithoutExtension}.shown.html")
            shown.writeText(HtmlKit.document(result.page.html, TOKENS))
            println("Wrote $shown")
        }
    }
}
