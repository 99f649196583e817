/*
 * These tests check that both prompt builders write the word limit into the same sentence, and
 * that PageSeen.describe turns what a browser saw into one text.
 */
import app.explain.ExplainPrompt
import com.altatix.html.HtmlLimits
import com.altatix.html.HtmlShape
import com.altatix.html.PageSeen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PromptAndSeenTest {

    @Test
    fun `the prompt caps the words at the limit`() {
        for (prompt in listOf(HtmlShape.prompt(HtmlLimits(words = 123)), ExplainPrompt.buildPrompt(HtmlLimits(words = 123)))) {
            assertTrue(prompt.startsWith("An explainer page is"), prompt)
            assertTrue("Words: labels and a line per step, 123 words at most;" in prompt, prompt)
        }
    }

    @Test
    fun `describes a clean look and one with errors and layout lines`() {
        assertEquals(
            "Looked at it in a browser at the card's width: 300px tall, a timeline of 4 steps, each played. " +
                "It works: nothing thrown, nothing laid out wrong.",
            PageSeen(steps = 4, height = 300).describe(),
        )
        // The positional arguments are the errors, then the layout lines, then the height. With no
        // steps the text says "no timeline", and each error and layout line follows on its own "-
        // " line.
        assertEquals(
            "Looked at it in a browser at the card's width: 90px tall, no timeline.\n- Error: x is not defined\n- Layout: the svg overflows",
            PageSeen(listOf("x is not defined"), listOf("the svg overflows"), height = 90).describe(),
        )
    }
}
