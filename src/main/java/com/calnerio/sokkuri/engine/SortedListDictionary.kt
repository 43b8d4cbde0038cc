/*
 * Builds sorted UTF-8 rows of key and first candidate once and hands them to SortedTableRetrieval,
 * which answers every lookup. The nested Table exposes the rows by index and reads key code points
 * at byte offsets.
 */
package com.calnerio.sokkuri.engine

/**
 * A [Dictionary] over a list of entries, each a key and its candidates; a match gives the
 * first candidate. Keys and values are kept as UTF-8 rows sorted by key, so rows run in
 * code point order. A key given twice fails.
 */
class SortedListDictionary(entries: List<Pair<String, List<String>>>) : Dictionary {
    private val retrieval: SortedTableRetrieval

    init {
        // Unsigned byte order on UTF-8 is code point order: U+FF01 (EF BC 81) sorts before U+20000
        // (F0 A0 80 80), whereas UTF-16 String comparison would put the surrogate D840 first. An
        // entry with an empty candidate list fails at first().
        val rows = entries.map { (key, candidates) -> key.encodeToByteArray() to candidates.first().encodeToByteArray() }
            .sortedWith { a, b -> java.util.Arrays.compareUnsigned(a.first, b.first) }
        // Sorting makes equal keys neighbours, so one pass over adjacent rows finds any repeat.
        for (i in 1 until rows.size) {
            require(!rows[i].first.contentEquals(rows[i - 1].first)) {
                "duplicated dictionary key: ${rows[i].first.decodeToString()}"
            }
        }
        // maxKeyLength counts the UTF-16 chars of the key strings, not bytes: a surrogate pair
        // followed by 头 gives 3, and no entries give 0.
        retrieval = SortedTableRetrieval.over(Table(
            rows.map { it.first },
            rows.map { it.second },
            entries.maxOfOrNull { it.first.length } ?: 0,
        ))
    }

    private class Table(
        private val keys: List<ByteArray>,
        private val values: List<ByteArray>,
        override val maxKeyLength: Int,
    ) : SortedKeyTable {
        override val entryCount: Int get() = keys.size

        override fun keyFirstCodePointAt(index: Int): Int = keyCodePointAt(index, 0)

        override fun keyCodePointAt(index: Int, offset: Int): Int {
            val key = keys[index]
            // offset is a byte index into the key, and -1 marks reading past its end.
            return if (offset < key.size) Utf8.wellFormedCodePointAt(key, offset) else -1
        }

        /**
         * This is the UTF-8 byte width, in step with the key offsets: 头 (U+5934) takes 3 bytes and
         * U+20000 takes 4.
         */
        override fun encodedWidth(codePoint: Int): Int = when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }

        override fun defaultValueAt(index: Int): String = StringBuilder().also { appendDefaultValueAt(index, it) }.toString()

        override fun appendDefaultValueAt(index: Int, out: StringBuilder) =
            Utf8.decodeAppend(values[index], 0, values[index].size, out)
    }

    override fun matchPrefix(text: CharArray, start: Int, end: Int): PrefixMatch? = retrieval.matchPrefix(text, start, end)

    override fun matchLength(text: CharArray, start: Int, end: Int): Int = retrieval.matchLength(text, start, end)

    override fun matchAppend(text: CharArray, start: Int, end: Int, out: StringBuilder): Int =
        retrieval.matchAppend(text, start, end, out)

    override fun mayStartKey(codePoint: Int): Boolean = retrieval.mayStartKey(codePoint)

    override fun keyStarts(): CodePointSet = retrieval.keyStarts()

    override val maxKeyLength: Int get() = retrieval.maxKeyLength
}
