package com.calnerio.sokkuri.engine

/**
 * Strategy: split input into runs.
 *
 * Returned IntRanges are half-open in chars: [start until endExclusive].
 * They MUST be non-overlapping and ordered by start.
 */
interface Segmentation {

    /** Returns the runs of `chars`. */
    fun segment(chars: CharArray): List<IntRange>
}
