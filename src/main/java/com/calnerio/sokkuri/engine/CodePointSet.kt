/*
 * Holds an immutable set of code points. BMP members are stored as a bitmap of 64-bit words that
 * begins at word firstWord, and supplementary members are stored as a sorted array with no
 * duplicates. Precomputed per-word rank counts let indexOf give each member a dense index, with
 * BMP members first in ascending order and supplementary members after them. New sets come only
 * from of and union, because the constructor is private.
 */
package com.calnerio.sokkuri.engine

class CodePointSet private constructor(
    val firstWord: Int,
    val words: LongArray,
    private val supplementary: IntArray,
) {
    /**
     * ranks[i] counts the set bits in the words before i. For example, words [0b101, 0b1] give
     * ranks [0, 2] and bmpSize 3.
     */
    private val ranks = IntArray(words.size)
    private val bmpSize: Int

    init {
        var running = 0
        for (i in words.indices) {
            ranks[i] = running
            running += java.lang.Long.bitCount(words[i])
        }
        bmpSize = running
    }

    val size: Int get() = bmpSize + supplementary.size

    /**
     * Returns the member's position in ascending order, or -1 if the code point is absent. With
     * firstWord 1 and words[0] = 0b111, code point 65 maps to word 0, bit 1, and gets ranks[0] +
     * bitCount(0b1) = 1.
     */
    fun indexOf(codePoint: Int): Int {
        if (codePoint >= 0x10000) {
            val at = searchSupplementary(codePoint)
            return if (at < 0) -1 else bmpSize + at
        }
        val word = (codePoint ushr 6) - firstWord
        if (word !in words.indices) return -1
        val bit = 1L shl (codePoint and 63)
        if (words[word] and bit == 0L) return -1
        return ranks[word] + java.lang.Long.bitCount(words[word] and (bit - 1))
    }

    // Inlined into scanning loops, so the BMP bitmap is tested directly.
    @Suppress("NOTHING_TO_INLINE")
    inline operator fun contains(codePoint: Int): Boolean {
        if (codePoint >= 0x10000) return supplementaryContains(codePoint)
        val word = (codePoint ushr 6) - firstWord
        // Shifting the word right by the bit index and testing bit 0 is the same as masking with
        // 1L shl bit.
        return word >= 0 && word < words.size && (words[word] ushr (codePoint and 63)) and 1L != 0L
    }

    /**
     * The output is ascending because words are read from low to high and bits from low to high,
     * and every supplementary value is at least 0x10000.
     */
    fun toIntArray(): IntArray {
        val result = IntArray(size)
        var i = 0
        for (wordIndex in words.indices) {
            var remaining = words[wordIndex]
            val base = (firstWord + wordIndex) shl 6
            while (remaining != 0L) {
                result[i++] = base + java.lang.Long.numberOfTrailingZeros(remaining)
                // Clears the lowest set bit so the next numberOfTrailingZeros finds the next
                // member.
                remaining = remaining and (remaining - 1)
            }
        }
        System.arraycopy(supplementary, 0, result, i, supplementary.size)
        return result
    }

    fun union(other: CodePointSet): CodePointSet {
        // When one operand is empty, the other one is returned itself.
        if (other.size == 0) return this
        if (size == 0) return other
        // A set whose bitmap is empty has no meaningful firstWord, so only the other set's start
        // is used.
        val first = when {
            words.isEmpty() -> other.firstWord
            other.words.isEmpty() -> firstWord
            else -> minOf(firstWord, other.firstWord)
        }
        // endWord is exclusive, and it is Int.MIN_VALUE for an empty bitmap so maxOf picks the
        // other set. When both bitmaps are empty, maxOf(0, ...) below yields a zero-length array.
        val last = maxOf(endWord(), other.endWord())
        val result = LongArray(maxOf(0, last - first))
        copyWordsInto(result, first)
        other.copyWordsInto(result, first)
        return CodePointSet(first, result, mergeAscending(supplementary, other.supplementary))
    }

    private fun endWord(): Int =
        if (words.isEmpty()) Int.MIN_VALUE else firstWord + words.size

    /**
     * ORs this bitmap into target, so overlapping words merge. The target must cover this set's
     * whole word range.
     */
    private fun copyWordsInto(target: LongArray, targetFirstWord: Int) {
        for (i in words.indices) {
            target[firstWord + i - targetFirstWord] =
                target[firstWord + i - targetFirstWord] or words[i]
        }
    }

    @PublishedApi internal fun supplementaryContains(codePoint: Int): Boolean =
        searchSupplementary(codePoint) >= 0

    /**
     * The bounds check up front ensures the lower-bound search ends on a valid index.
     */
    private fun searchSupplementary(codePoint: Int): Int {
        if (supplementary.isEmpty() ||
            codePoint < supplementary[0] ||
            codePoint > supplementary[supplementary.size - 1]
        ) return -1
        var low = 0
        var high = supplementary.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (supplementary[mid] < codePoint) low = mid + 1 else high = mid
        }
        return if (supplementary[low] == codePoint) low else -1
    }

    /**
     * Compares the stored layout, meaning the window start, the bitmap words and the supplementary
     * array, rather than iterating members.
     */
    override fun equals(other: Any?): Boolean =
        other is CodePointSet
            && firstWord == other.firstWord
            && words.contentEquals(other.words)
            && supplementary.contentEquals(other.supplementary)

    override fun hashCode(): Int =
        (firstWord * 31 + words.contentHashCode()) * 31 + supplementary.contentHashCode()

    override fun toString(): String =
        toIntArray().joinToString(prefix = "CodePointSet[", postfix = "]") {
            "U+${it.toString(16).uppercase().padStart(4, '0')}"
        }

    companion object {
        val EMPTY = CodePointSet(0, LongArray(0), IntArray(0))

        /**
         * Makes two passes. The first finds the lowest and highest BMP word and counts the
         * supplementary values, and the second sets the bits and collects the supplementary
         * values. For example, of(0x41, 0x7F, 0x1F600) gives firstWord 1, a single word with bits
         * 1 and 63 set, and supplementary [0x1F600].
         */
        fun of(vararg codePoints: Int): CodePointSet {
            var first = Int.MAX_VALUE
            var lastWord = Int.MIN_VALUE
            var supplementaryCount = 0
            for (cp in codePoints) {
                require(cp in 0..0x10FFFF) { "not a code point: $cp" }
                if (cp < 0x10000) {
                    first = minOf(first, cp ushr 6)
                    lastWord = maxOf(lastWord, cp ushr 6)
                } else {
                    supplementaryCount++
                }
            }
            // With no BMP members, the bitmap is empty and firstWord is 0, the same as EMPTY.
            if (lastWord < 0) first = 0
            val words = LongArray(if (lastWord < 0) 0 else lastWord - first + 1)
            val suppl = IntArray(supplementaryCount)
            var si = 0
            for (cp in codePoints) {
                if (cp < 0x10000) {
                    words[(cp ushr 6) - first] = words[(cp ushr 6) - first] or (1L shl (cp and 63))
                } else {
                    suppl[si++] = cp
                }
            }
            suppl.sort()
            return CodePointSet(first, words, distinctAscending(suppl))
        }

        /**
         * Compacts the array in place, overwriting the input. For example, [5, 5, 7] becomes [5,
         * 7].
         */
        private fun distinctAscending(sorted: IntArray): IntArray {
            var out = 0
            for (i in sorted.indices) {
                if (i == 0 || sorted[i] != sorted[i - 1]) sorted[out++] = sorted[i]
            }
            return if (out == sorted.size) sorted else sorted.copyOf(out)
        }

        /**
         * When both arrays hold the same value, it is written once and both indices advance. For
         * example, [1, 3] merged with [3, 4] gives [1, 3, 4], and the output is trimmed to the
         * length actually written.
         */
        private fun mergeAscending(a: IntArray, b: IntArray): IntArray {
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            val out = IntArray(a.size + b.size)
            var i = 0
            var j = 0
            var o = 0
            while (i < a.size && j < b.size) {
                val va = a[i]
                val vb = b[j]
                out[o++] = if (va <= vb) va else vb
                if (va <= vb) i++
                if (vb <= va) j++
            }
            while (i < a.size) out[o++] = a[i++]
            while (j < b.size) out[o++] = b[j++]
            return if (o == out.size) out else out.copyOf(o)
        }
    }
}
