/*
 * Applies conversions in sequence. Each stage reads the previous stage's output, and only the last
 * stage writes into out. Intermediate stages build their output in a StringBuilder with 20% extra
 * capacity and then turn it into a fresh char array.
 */
package com.calnerio.sokkuri.engine

class ConversionChain(private val conversions: List<Conversion>) {

    fun appendConverted(chars: CharArray, start: Int, end: Int, out: StringBuilder) {
        // With no conversions, the range is copied through unchanged.
        if (conversions.isEmpty()) {
            out.append(chars, start, end - start)
            return
        }
        if (conversions.size == 1) {
            conversions[0].appendConverted(chars, start, end, out)
            return
        }

        var current = chars.copyOfRange(start, end)
        for (i in 0 until conversions.lastIndex) {
            val next = StringBuilder(current.size + current.size / 5)
            conversions[i].appendConverted(current, 0, current.size, next)
            current = next.toString().toCharArray()
        }
        conversions[conversions.lastIndex].appendConverted(current, 0, current.size, out)
    }

    /**
     * Segments are inclusive ranges, and each one is converted on its own so that matches never
     * span a segment boundary. Only characters inside the segments reach out.
     */
    fun appendConvertedSegments(chars: CharArray, segments: List<IntRange>, out: StringBuilder) {
        // With one conversion or one segment, converting each segment directly gives the same
        // result without tracking offsets.
        if (conversions.size < 2 || segments.size < 2) {
            for (segment in segments) appendConverted(chars, segment.first, segment.last + 1, out)
            return
        }
        var current = chars
        var starts = IntArray(segments.size) { segments[it].first }
        var ends = IntArray(segments.size) { segments[it].last + 1 }
        for (i in 0 until conversions.lastIndex) {
            val conversion = conversions[i]
            val next = StringBuilder(current.size + current.size / 5)
            // Records where each segment's output starts and ends in the intermediate text. For
            // example, if segments 0..2 and 3..5 turn into 4 and 3 characters, the next stage
            // reads ranges [0,4) and [4,7).
            val nextStarts = IntArray(segments.size)
            val nextEnds = IntArray(segments.size)
            for (s in starts.indices) {
                nextStarts[s] = next.length
                conversion.appendConverted(current, starts[s], ends[s], next)
                nextEnds[s] = next.length
            }
            current = next.toString().toCharArray()
            starts = nextStarts
            ends = nextEnds
        }
        val last = conversions[conversions.lastIndex]
        for (s in starts.indices) last.appendConverted(current, starts[s], ends[s], out)
    }
}
