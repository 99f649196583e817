package com.altatix.html

import app.explain.ParsedPage
import app.explain.ScriptRefs
import app.explain.StyleRefs

/**
 * Checks a page written as one self-contained HTML document: it must not
 * reach the network, load other documents, navigate or store anything; it
 * must move and give the reader something to do; and its cites must point
 * at real lines of the project.
 */
class HtmlCheck(
    private val limits: HtmlLimits = HtmlLimits(),
    private val lines: suspend (path: String) -> Int? = { null },
) {
    /**
     * Accepts the page, or refuses it with what to fix. Each cited file is
     * looked up through [lines]: an unknown file or a line past its end is
     * refused.
     */
    suspend fun checkPage(title: String, source: String, description: String): HtmlResult {
        val problems = mutableListOf<String>()
        val cautions = mutableListOf<String>()
        if (title.isBlank()) problems += "Give the page a title."
        if (source.isBlank()) {
            // The title problem, if any, is carried into this early refusal.
            return HtmlResult.Refused(
                problems + "Write the page: one HTML document, its <style> and <script> inline.",
            )
        }
        // Kotlin's toByteArray encodes UTF-8, so a non-ASCII letter such as "é" counts as 2 bytes.
        val bytes = source.toByteArray().size
        if (bytes > limits.bytes) {
            return HtmlResult.Refused(
                problems +
                    "It is $bytes bytes, more than ${limits.bytes}: draw less, or draw it with code.",
            )
        }
        val page = Page.parse(source)
        val (markup, script, style) = page

        // Nothing reaches out: no network, no other documents, no
        // navigation, no storage.
        for ((tag, why) in elementNotes) {
            if (tag in markup.elements.map { it.tag }.toSet()) problems += "No <$tag>: $why"
        }
        if (markup.elements.any { it.tag == "meta" && it.attributes.containsKey("http-equiv") }) {
            problems += "No <meta http-equiv>: the app sets the page's policy; <meta charset> and <meta name> are fine."
        }
        if (markup.elements.any { it.tag == "script" && it.attributes.containsKey("src") }) {
            problems += "Scripts are inline: no <script src>. Write the code in the page."
        }
        if (style.hasImport || page.addresses().any { isNetworkAddress(it) }) {
            problems +=
                "Nothing comes from the network: no http, https or // addresses " +
                "and no @import. Inline everything; pictures as data: URLs or SVG."
        }
        // Any script import refuses the page outright. Otherwise, a call whose last segment is
        // fetch ("fetch" or "window.fetch") or any listed network API adds the same message, and
        // the when adds it only once.
        if (!script.hasImport) {
            when {
                script.calledNames.any { it.substringAfterLast('.') == "fetch" } ->
                    problems += "Nothing is fetched or imported: the page cannot reach " +
                        "the network. Put the data in the script."
                script.identifiers.any { it in networkApis } ->
                    problems += "Nothing is fetched or imported: the page cannot reach " +
                        "the network. Put the data in the script."
            }
        } else {
            problems += "Nothing is fetched or imported: the page cannot reach " +
                "the network. Put the data in the script."
        }
        if (script.constructedNames.any { it in workerTypes } ||
            script.identifiers.contains("serviceWorker")
        ) {
            problems += "No workers: the page runs in one script."
        }
        if (script.calledNames.contains("window.open") ||
            script.memberPaths.any { it in locationApis }
        ) {
            problems += "The page stays where it is: no opening or changing locations."
        }
        if (script.identifiers.any { it in storageApis } ||
            script.memberPaths.contains("document.cookie")
        ) {
            problems += "Keep state in variables: the page has no storage."
        }

        // The page must move.
        val stepped = script.calledNames.contains("explain.timeline")
        val moves = style.hasKeyframes || style.hasTransition ||
            markup.elements.any { it.tag in animationTags } ||
            script.identifiers.contains("requestAnimationFrame") ||
            script.calledNames.any { it.contains('.') && it.substringAfterLast('.') == "animate" } ||
            stepped
        if (!moves) {
            problems += "Animate it: show the idea moving (a CSS transition or @keyframes, " +
                "requestAnimationFrame, element.animate, or explain.timeline for steps)."
        }

        // The page must give the reader something to do.
        val events = script.eventHandlers +
            (markup.elements.flatMap { it.attributes.keys } + script.assignedProperties)
                .filter { it.startsWith("on") }
                .map { it.removePrefix("on") }
        val touched = markup.elements.any { it.tag in controlTags } ||
            events.any { isInteractiveEvent(it) } ||
            markup.elements.flatMap { it.attributes.keys }.contains("draggable") ||
            script.assignedProperties.contains("draggable") ||
            script.identifiers.contains("draggable") ||
            stepped
        if (!touched) {
            problems += "Give the reader something to do: a button, a slider, an input, " +
                "something to click or drag, or explain.timeline so the card can step it."
        }

        // Words are capped; more than half the cap is only a caution.
        val wordCount = markup.wordCount
        when {
            wordCount > limits.words ->
                problems += "It says $wordCount words, more than ${limits.words}: let the " +
                    "picture and the motion explain; keep the words to labels and a line per step."
            wordCount > limits.words / 2 ->
                cautions += "It says $wordCount words: fewer would let the picture carry it."
        }

        // Every cite must name a file of the project and a line inside it.
        val cites = (markup.elements.mapNotNull { it.attributes["data-cite"] }
            .mapNotNull { parseCite(it) } + script.cites).distinct()
        for (cite in cites) {
            val count = lines(cite.file)
            when {
                count == null ->
                    problems +=
                        "It cites ${cite.file}:${cite.line}, which is not a file of this " +
                        "project: cite paths as the tools gave them."
                // A file with 0 lines refuses every cite into it.
                cite.line !in 1..count ->
                    problems +=
                        "It cites ${cite.file}:${cite.line}, but the file has " +
                        "lines 1–$count."
            }
        }
        // Cautions are dropped when the page is refused.
        if (problems.isNotEmpty()) return HtmlResult.Refused(problems)
        return HtmlResult.Accepted(
            HtmlPage(
                title = title.trim(),
                html = source,
                summary = description.trim(),
                cites = cites,
                timeline = stepped,
            ),
            cautions,
        )
    }

    private fun parseCite(text: String): HtmlCite? {
        val line = text.substringAfterLast(':', "").trim().toIntOrNull() ?: return null
        val file = text.substringBeforeLast(':').trim()
        return if (file.isNotEmpty()) HtmlCite(file, line) else null
    }

    private fun isNetworkAddress(text: String): Boolean {
        val value = text.trimStart().lowercase()
        return networkPrefixes.any(value::startsWith)
    }

    private fun isInteractiveEvent(text: String): Boolean {
        val value = text.lowercase()
        // Matching by prefix means pointerdown, mousemove, keydown, touchstart and dragend all
        // count as interaction.
        return value in interactionEvents || interactionEventPrefixes.any(value::startsWith)
    }

    /** The parsed markup of a page with its script and style references. */
    private data class Page(val markup: ParsedPage, val script: ScriptRefs, val style: StyleRefs) {
        /** Every address the page names in attributes, styles and scripts. */
        fun addresses(): List<String> =
            markup.elements.flatMap { element ->
                element.attributes
                    .filterKeys { it in addressAttributes }
                    .flatMap { (name, value) ->
                        if (name == "srcset") value.split(',') else listOf(value)
                    }
            } + style.urls + script.attributeValues

        companion object {
            fun parse(source: String): Page {
                val markup = ParsedPage.parse(source)
                // Inline on* attribute code is analysed together with the script bodies, so a
                // fetch or storage use inside onclick is caught like one in a <script>.
                val script = ScriptRefs.build(
                    markup.scripts +
                        markup.elements.flatMap { it.attributes.entries }
                            .filter { it.key.startsWith("on") }
                            .map { it.value },
                )
                // Style attributes are read with the <style> blocks, so a url() or @import inside
                // style="" counts too.
                val style = StyleRefs.build(
                    markup.styles,
                    markup.elements.flatMap { it.attributes.entries }
                        .filter { it.key == "style" }
                        .map { it.value },
                )
                return Page(markup, script, style)
            }
        }
    }

    private companion object {
        /**
         * A linked map keeps this order, so the problems are listed in the order shown.
         */
        val elementNotes = linkedMapOf(
            "base" to "addresses are not rewritten.",
            "link" to "nothing is loaded from elsewhere; styles go in <style>.",
            "iframe" to "the page is one document.",
            "frame" to "the page is one document.",
            "frameset" to "the page is one document.",
            "object" to "nothing is embedded from elsewhere.",
            "embed" to "nothing is embedded from elsewhere.",
            "portal" to "the page is one document.",
            "form" to "nothing is submitted; read inputs in the script.",
        )
        val addressAttributes =
            ScriptRefs.urlAttributeNames + "xlink:href"
        val networkPrefixes = listOf("http:", "https:", "ftp:", "//")
        val networkApis = setOf(
            "XMLHttpRequest",
            "WebSocket",
            "EventSource",
            "sendBeacon",
        )
        val workerTypes = setOf("Worker", "SharedWorker")
        val locationApis =
            setOf("top.location", "parent.location", "location.href", "location.assign", "location.replace")
        val storageApis = setOf("localStorage", "sessionStorage", "indexedDB")
        val animationTags = setOf("animate", "animatetransform", "animatemotion")
        val controlTags = setOf("button", "input", "select", "textarea")
        val interactionEvents = setOf(
            "click",
            "dblclick",
            "input",
            "change",
            "wheel",
        )
        val interactionEventPrefixes = listOf("pointer", "mouse", "key", "touch", "drag")
    }
}
