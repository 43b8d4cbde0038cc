/*
 * Converts a range greedily from left to right: a dictionary match appends its replacement, and
 * otherwise the unmatched run is copied unchanged.
 */
package com.calnerio.sokkuri.engine

class Conversion(private val dict: Dictionary) {
    private val bulkSkip = BulkSkip(dict)

    fun appendConverted(chars: CharArray, start: Int, end: Int, out: StringBuilder) {
        var i = start
        while (i < end) {
            val length = dict.matchAppend(chars, i, end, out)
            if (length >= 0) {
                i += length
            } else {
                val runEnd = bulkSkip.unmatchedRunEnd(chars, i, end)
                out.append(chars, i, runEnd - i)
                i = runEnd
            }
        }
    }
}
