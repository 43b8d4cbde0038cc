package com.calnerio.sokkuri.engine

/**
 * UTF-16 helpers for the char arrays the engine scans, and the ideographic description
 * characters U+2FF0..U+2FFF, whose sequences are copied whole.
 */
internal object Utf {
    /** Code point at [index], reading nothing at or past [end]; a lone surrogate is its own. */
    fun codePointAt(chars: CharArray, index: Int, end: Int): Int = Character.codePointAt(chars, index, end)

    fun charCount(codePoint: Int): Int = Character.charCount(codePoint)

    /** Components the description operator takes, or 0 for any other code point. */
    fun ideographicDescriptionOperatorArity(codePoint: Int): Int = when (codePoint) {
        // The three- and one-component operators must be matched before the range, which would
        // otherwise give them 2.
        0x2FF2, 0x2FF3 -> 3
        0x2FFE, 0x2FFF -> 1
        in 0x2FF0..0x2FFF -> 2
        else -> 0
    }

    /**
     * Length in chars of the complete description sequence at [start], such as `⿰木木` or
     * `⿱⿰木木木`, or 0 when no operator stands there or [end] cuts the sequence short.
     */
    fun ideographicDescriptionSequenceLength(chars: CharArray, start: Int, end: Int): Int {
        if (start >= end || ideographicDescriptionOperatorArity(codePointAt(chars, start, end)) == 0) return 0
        var pos = start
        // Each code point fills one pending component and an operator opens as many as it takes.
        var pending = 1
        // For `⿱⿰木木木` the pending count goes 1, 2, 3, 2, 1, 0, so the sequence is 5 chars long.
        while (pending > 0) {
            // Reaching the end with components still unfilled means the sequence is cut short, and
            // that counts as 0, not a partial length.
            if (pos >= end) return 0
            val codePoint = codePointAt(chars, pos, end)
            pending += ideographicDescriptionOperatorArity(codePoint) - 1
            pos += charCount(codePoint)
        }
        return pos - start
    }
}
