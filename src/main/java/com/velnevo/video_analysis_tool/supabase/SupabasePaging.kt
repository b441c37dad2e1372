/*
 * Keyset pagination helper: it asks the caller for the page after the last seen id until a short
 * page arrives, then returns all pages concatenated.
 */
package com.velnevo.video_analysis_tool.supabase

object SupabasePaging {
    const val DEFAULT_PAGE_SIZE = 1000

    suspend fun <T> fetchAll(
        pageSize: Int = DEFAULT_PAGE_SIZE,
        idOf: (T) -> Long,
        fetchPage: suspend (afterId: Long?, pageSize: Int) -> List<T>,
    ): List<T> {
        require(pageSize > 0) { "pageSize must be positive" }

        val items = mutableListOf<T>()
        var afterId: Long? = null
        while (true) {
            val page = fetchPage(afterId, pageSize)
            items.addAll(page)
            // A page exactly pageSize long triggers one more fetch, which may come back empty.
            if (page.size < pageSize) break
            afterId = idOf(page.last())
        }
        return items
    }
}
