package com.calnerio.sokkuri.engine

/**
 * The read-only view a [SortedTableRetrieval] searches — the sorted keys plus the
 * values [SortedTableRetrieval.matchPrefix]/[SortedTableRetrieval.matchAppend]
 * return on a match.
 */
interface SortedKeyTable {
    val maxKeyLength: Int
    val entryCount: Int
    /**
     * Code points of the key in row index. A negative value marks the key's end, and the rows must
     * be sorted by code point.
     */
    fun keyFirstCodePointAt(index: Int): Int
    fun keyCodePointAt(index: Int, offset: Int): Int
    /**
     * Width used to step the offset passed to keyCodePointAt.
     */
    fun encodedWidth(codePoint: Int): Int
    fun defaultValueAt(index: Int): String

    /** Appends the value of entry [index] to [out]. */
    fun appendDefaultValueAt(index: Int, out: StringBuilder)
}
