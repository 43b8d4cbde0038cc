/*
 * Finds how far text can be copied unchanged after a position where the dictionary found no match.
 * It stops at the next code point that could begin a key or is an ideographic description
 * operator. It uses the dictionary's precomputed key-start set when there is one, and otherwise
 * asks the dictionary about each code point.
 */
package com.calnerio.sokkuri.engine

class BulkSkip(private val dict: Dictionary) {
    private val keyStarts: CodePointSet? = dict.keyStarts()

    /** End of the maximal trigger-free run starting at [start]. */
    fun unmatchedRunEnd(chars: CharArray, start: Int, end: Int): Int {
        // The first unit is always consumed, either a whole description sequence or one code
        // point, so the result is greater than start and the caller's loop always makes progress.
        var pos = start + (Utf.ideographicDescriptionSequenceLength(chars, start, end)
            .takeIf { it != 0 } ?: Utf.charCount(Utf.codePointAt(chars, start, end)))
        val keyStarts = keyStarts
        if (keyStarts != null) {
            while (pos < end) {
                val cp = Utf.codePointAt(chars, pos, end)
                if (cp in keyStarts ||
                    (cp in 0x2FF0..0x2FFF && Utf.ideographicDescriptionOperatorArity(cp) != 0)
                ) {
                    return pos
                }
                pos += Utf.charCount(cp)
            }
            return pos
        }
        // Fallback when the dictionary has no key-start set: each code point is checked through
        // stopsBulkSkip instead.
        while (pos < end) {
            val cp = Utf.codePointAt(chars, pos, end)
            if (dict.stopsBulkSkip(cp)) return pos
            pos += Utf.charCount(cp)
        }
        return pos
    }
}
