package com.calnerio.sokkuri.engine

/**
 * SortedTableRetrieval — longest-prefix retrieval over any sorted [SortedKeyTable].
 * Search logic only, no storage.
 *
 * Keys are grouped by their first code point; a search picks the group of the input's
 * first code point and then narrows the row range one code point at a time by binary
 * search, remembering the longest key that ends along the way.
 */
class SortedTableRetrieval private constructor(private val table: SortedKeyTable) {

    private val firstCodePointIndex: FirstCodePointIndex = indexFirstCodePoints(table)

    val maxKeyLength: Int
        get() = table.maxKeyLength

    /** The sorted, duplicate-free first code points of all keys. */
    fun keyStarts(): CodePointSet = firstCodePointIndex.codePoints

    /** Whether an input code point can start any dictionary key. */
    fun mayStartKey(codePoint: Int): Boolean = firstCodePointIndex.codePoints.contains(codePoint)

    /**
     * The distinct first code points of all keys and, index-parallel, the row where each
     * group starts; `groupStarts` has one extra trailing entry holding `entryCount`.
     */
    private class FirstCodePointIndex(val codePoints: CodePointSet, val groupStarts: IntArray)

    /** Single scan over the table's rows, grouping consecutive rows by first code point. O(N). */
    private fun indexFirstCodePoints(table: SortedKeyTable): FirstCodePointIndex {
        val entryCount = table.entryCount
        val codePointBuf = IntArray(entryCount)
        val groupStartBuf = IntArray(entryCount + 1)
        var groupCount = 0
        for (currentEntry in 0 until entryCount) {
            val firstCodePoint = table.keyFirstCodePointAt(currentEntry)
            // Rows are sorted, so equal first code points are contiguous. Comparing with the last
            // recorded group is enough.
            if (groupCount == 0 || codePointBuf[groupCount - 1] != firstCodePoint) {
                codePointBuf[groupCount] = firstCodePoint
                groupStartBuf[groupCount] = currentEntry
                ++groupCount
            }
        }
        // The trailing entry lets groupStarts[group + 1] bound the last group without a special
        // case. An empty table yields only this sentinel.
        groupStartBuf[groupCount] = entryCount // terminal sentinel: the last group's end
        val codePointArray = codePointBuf.copyOf(groupCount)
        val codePoints = CodePointSet.of(*codePointArray)
        val groupStarts = groupStartBuf.copyOf(groupCount + 1)
        return FirstCodePointIndex(codePoints, groupStarts)
    }

    /**
     * Longest prefix of the input `[start, end)`. Null when none.
     */
    fun matchPrefix(text: CharArray, start: Int, end: Int): PrefixMatch? {
        val found = findLongestPrefixIndex(text, start, end)
        if (found < 0L) return null
        // The low 32 bits of found hold the length, so toInt() keeps exactly that half.
        val length = found.toInt()
        val entry = (found ushr 32).toInt()
        return PrefixMatch(length, table.defaultValueAt(entry))
    }

    /**
     * Returns the number of chars in the longest matched prefix, or -1 on miss.
     */
    fun matchLength(text: CharArray, start: Int, end: Int): Int {
        val found = findLongestPrefixIndex(text, start, end)
        if (found < 0L) return -1
        return found.toInt()
    }

    /**
     * Appends the value of the longest matched prefix to [out] — the same value
     * [matchPrefix] returns — and returns the matched length, or -1 on miss.
     */
    fun matchAppend(text: CharArray, start: Int, end: Int, out: StringBuilder): Int {
        val found = findLongestPrefixIndex(text, start, end)
        if (found < 0L) return -1
        val length = found.toInt()
        val entry = (found ushr 32).toInt()
        table.appendDefaultValueAt(entry, out)
        return length
    }

    /**
     * Returns the row of the longest matching key in the high 32 bits and the matched
     * length in chars in the low 32 bits, or -1 when no key matches.
     */
    private fun findLongestPrefixIndex(text: CharArray, start: Int, end: Int): Long {
        // An empty or inverted input window can match nothing.
        if (start >= end) return -1L

        val index = firstCodePointIndex
        val firstCodePoint = Utf.codePointAt(text, start, end)
        val group = index.codePoints.indexOf(firstCodePoint)
        // If the first code point starts no key, there is no match at all, so the scan stops here.
        if (group < 0) return -1L

        var rangeLo = index.groupStarts[group]
        var rangeHi = index.groupStarts[group + 1]
        var width = table.encodedWidth(firstCodePoint)
        // ptr indexes chars, so a supplementary first code point advances it by two while width
        // grows by its encoded width.
        var ptr = start + Utf.charCount(firstCodePoint)

        var lastValidRangeLo = -1
        var lastValidLength = -1

        // A key consisting of the first code point alone sorts first in its group.
        if (table.keyCodePointAt(rangeLo, width) < 0) {
            lastValidRangeLo = rangeLo
            lastValidLength = ptr - start
        }

        // No key is longer than maxKeyLength chars, so matching stops there. For example, with
        // maxKeyLength 4, start 10 and end 100, ptr never reaches 14.
        val window = Math.min(end, start + maxKeyLength)

        // Deterministic narrowing to range
        while (ptr < window) {
            val codePoint = Utf.codePointAt(text, ptr, end)

            // A code point below every key's in range returns rangeHi, which means no key
            // continues with this input.
            rangeLo = lowerBound(rangeLo, rangeHi, width, codePoint)
            if (rangeLo == rangeHi) break

            // lowerBound finds the first row at or above codePoint. The loop stops unless that row
            // holds exactly codePoint.
            if (table.keyCodePointAt(rangeLo, width) != codePoint) break

            // Rows in [rangeLo, rangeHi) now share the whole prefix read so far. Any longer match
            // must lie inside that range.
            rangeHi = upperBound(rangeLo, rangeHi, width, codePoint)
            width += table.encodedWidth(codePoint)
            ptr += Utf.charCount(codePoint)

            // The first row of the narrowed range ends here if its key is exhausted.
            if (table.keyCodePointAt(rangeLo, width) < 0) {
                lastValidRangeLo = rangeLo
                lastValidLength = ptr - start
            }
        }

        // Row and length fit in one Long, so no object is allocated per lookup. Row 3 with length
        // 5 packs as 3 shl 32 or 5, and a hit is never negative.
        if (lastValidRangeLo < 0) return -1L
        return (lastValidRangeLo.toLong() shl 32) or lastValidLength.toLong()
    }

    /**
     * First index in [lo, hi) whose key code point at `offset` is >= [target].
     */
    private fun lowerBound(lo: Int, hi: Int, offset: Int, target: Int): Int {
        var low = lo
        var high = hi
        while (low < high) {
            // ushr keeps the midpoint correct even if low + high overflows Int.
            val mid = (low + high) ushr 1
            if (table.keyCodePointAt(mid, offset) < target) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        return low
    }

    /** First index in [lo, hi) whose key code point at `offset` is > [target]. */
    private fun upperBound(lo: Int, hi: Int, offset: Int, target: Int): Int {
        var low = lo
        var high = hi
        while (low < high) {
            val mid = (low + high) ushr 1
            if (table.keyCodePointAt(mid, offset) <= target) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        return low
    }

    companion object {

    /** Builds a retrieval over [table], precomputing its first-code-point index. */
    fun over(table: SortedKeyTable): SortedTableRetrieval = SortedTableRetrieval(table)
    }
}
