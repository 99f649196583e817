package app.explain

import com.altatix.html.PageSeen

/** Looks up what is known about a page by its key; [NONE] never finds anything. */
internal interface PageSeenLookup {
    suspend fun findSeen(pageKey: String): PageSeen?

    companion object {
        // Every key gives null, the same answer as for a page never seen.
        val NONE: PageSeenLookup = NullLookup

        private object NullLookup : PageSeenLookup {
            override suspend fun findSeen(pageKey: String): PageSeen? = null
        }
    }
}
