/*
 * Caches up to 32 recent search results as arrays of component hashes, keyed by normalized query.
 * Each stored value also records its own query. The map is access-ordered, so a get also refreshes
 * an entry, and putting a 33rd key evicts the least recently used one. Every method locks on the
 * object.
 */
package com.welrovan.smart.android.search.normalizer

object SearchResultCache {

    private const val MAX_ENTRIES = 32

    private data class Entry(
        val query: String,
        val componentHashes: IntArray
    ) {
        /**
         * Compares the array by content, because the data-class default compares IntArray fields
         * by reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Entry

            if (query != other.query) return false
            if (!componentHashes.contentEquals(other.componentHashes)) return false

            return true
        }

        override fun hashCode(): Int {
            return query.hashCode() * 31 + componentHashes.contentHashCode()
        }
    }

    // LRU MAP (thread safe via synchronized)
    private val map = object : LinkedHashMap<String, Entry>(MAX_ENTRIES, 0.75f, true) {
        // Called after each insertion; returning true removes the eldest entry, which in access
        // order is the least recently read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean {
            return size > MAX_ENTRIES
        }
    }

    @Synchronized
    fun get(normalizedQuery: String): IntArray? {
        val entry = map[normalizedQuery]
        // Hands back the stored array itself, so changing it changes the cached result.
        return entry?.componentHashes
    }

    @Synchronized
    fun put(normalizedQuery: String, hashes: IntArray) {
        map[normalizedQuery] = Entry(normalizedQuery, hashes)
    }

    @Synchronized
    fun clear() {
        map.clear()
    }
}
