/*
 * Builds the fixed instruction text that tells a model how to write an explainer page: what the
 * app adds to the page's head, which kit calls the page may use, how to make it intuitive, and
 * what it must not reach. Only two values are spliced in: the design token names and the word cap
 * from the given limits. Everything else is constant. The text's account of the head matches what
 * HtmlPageBuilder.buildPage inserts there: a Content-Security-Policy meta, a style block and the
 * kit script.
 */
package app.explain

import com.altatix.html.HtmlLimits

/**
 * buildPrompt joins these names with single spaces, so the prompt reads "--bg --surface
 * --surface-2 …" in this order. A name added here appears in the prompt with no other change.
 */
object ExplainPrompt {

    /** CSS variable names of the app's design tokens, listed in the prompt. */
    private val tokenNames = listOf(
        "--bg", "--surface", "--surface-2", "--raised", "--line", "--line-2", "--line-3",
        "--text", "--text-2", "--muted", "--dim", "--accent", "--accent-soft",
        "--green", "--blue", "--red", "--orange", "--purple", "--yellow", "--pink",
        "--sans", "--mono", "--r", "--r-lg", "--dur", "--dur-slow", "--ease-out",
    )

    /**
     * The word cap comes from limits.words, which is read from a default HtmlLimits unless a
     * caller passes one. trimIndent drops the blank first and last lines of the raw string and the
     * indentation common to all its lines. Each sentence and numbered item therefore starts at the
     * left margin, while the kit items keep their extra two spaces.
     */
    fun buildPrompt(limits: HtmlLimits = HtmlLimits()): String = """
        An explainer page is an animated, interactive picture of one idea, shown inline in the chat (about 640px wide; its height grows to fit).
        Write the whole page as one HTML document (<!doctype html>, <head>, <body>), every style and script inline. The app shows it as you wrote it, adding at the top of its head only its policy and:
        - the app's design tokens as CSS variables, for the reader's light or dark scheme: ${tokenNames.joinToString(" ")}. Use them for every colour, font, radius and duration, never a colour of your own, so the page looks like the app in both schemes. Hues mean: yellow a highlight to look at, green done or found, red wrong or failed, blue information, purple a kind or type, muted what is not in play.
        - the explain kit:
          - explain.timeline({ steps: n, show(i) { … } }): a story in n steps; the card draws back, play and next, and calls show(i) for any i, in any order, so draw step i from i alone, never from the step before. Animate the change inside show (a CSS transition on what changes).
          - explain.cite(path, line), or data-cite="path:line" on an element: a click opens that line of the project in the editor. Only lines of this project, as the tools gave them; they are checked.
          - explain.ask(question): asks the chat that question for the reader, such as a button "Why does it halve?".
          - explain.reducedMotion: true when the reader asked for less motion: jump to the end of an animation instead of playing it.
        Make it intuitive:
        1. Concrete first: start from a small real example (the reader's own when they gave one), then the picture, then the code if any.
        2. Let them poke it: something to click, drag or change, and it responds at once.
        3. Predict, then reveal: before a move whose answer is not obvious, let them guess (buttons for the choices), then show it.
        4. One change at a time: only what changed moves; motion shows the cause; the rest stays still.
        5. Pain before the solution: for a pattern or a trick, show the problem first.
        It must move (transitions, @keyframes, requestAnimationFrame, element.animate or explain.timeline) and give the reader something to do.
        Words: labels and a line per step, ${limits.words} words at most; the picture and the motion explain. Draw with SVG or HTML and CSS.
        It cannot reach anything: no addresses (http, https, //), no fetch, imports, workers or libraries, no storage or cookies, no forms, no <link>, <base>, <iframe> or <meta http-equiv>. Put the data in the script.
    """.trimIndent()
}
