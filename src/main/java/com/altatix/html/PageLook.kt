package com.altatix.html

/**
 * Looks at a page's HTML and reports what it saw.
 */
interface PageLook {

    /** Null when nothing was seen. */
    suspend fun look(html: String): PageSeen?

    companion object {

        /** Sees nothing: always answers null. */
        val NONE: PageLook = object : PageLook {
            // The html is never read, so any input, even empty, gives null.
            override suspend fun look(html: String): PageSeen? = null
        }
    }
}
