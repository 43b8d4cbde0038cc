package com.calnerio.sokkuri.engine

/**
 * Greedy longest-match segmentation: at each position, take the longest dictionary
 * key that matches there; on no match, skip ahead over the run of chars that cannot
 * start a match via [BulkSkip.unmatchedRunEnd].
 *
 * The returned runs cover the whole input: matched keys and the unmatched runs
 * between them, in order.
 */
class MaxMatchSegmentation(private val dict: Dictionary) : Segmentation {

    // Skips an unmatched stretch in one step instead of char by char.
    private val bulkSkip = BulkSkip(dict)

    override fun segment(chars: CharArray): List<IntRange> {
        val segments = ArrayList<IntRange>()
        val length = chars.size
        if (length == 0) return segments

        var pos = 0
        var unmatchedStart = 0

        while (pos < length) {
            val matchedLength = dict.matchLength(chars, pos, length)
            if (matchedLength >= 0) {
                // Unmatched chars pending since the last match are flushed as their own run before
                // the match.
                if (unmatchedStart < pos) {
                    segments.add(unmatchedStart until pos)
                }
                // matchLength is never 0 on a hit, because any key match consumes at least its
                // first code point, so pos always advances.
                segments.add(pos until pos + matchedLength)
                pos += matchedLength
                unmatchedStart = pos
            } else {
                // The skip lands on a position where a match may start, or on length. Unmatched
                // runs are still emitted only at the next match or at the end.
                pos = bulkSkip.unmatchedRunEnd(chars, pos, length)
            }
        }

        // A trailing unmatched run is still emitted, so the runs cover the whole input.
        if (unmatchedStart < length) {
            segments.add(unmatchedStart until length)
        }
        return segments
    }
}
