package com.calnerio.sokkuri.engine

/**
 * UTF-8 helpers. Malformed byte sequences decode to U+FFFD while advancing one byte.
 */
internal object Utf8 {
    // replacement char U+FFFD with byte width 1 (packed: codepoint in high 32 bits, width in low)
    private const val MALFORMED: Long = (0xFFFDL shl 32) or 1L

    /**
     * A width of 1..4 fits in the low word; toInt() in width() keeps only those bits.
     */
    private fun pack(cp: Int, width: Int): Long = (cp.toLong() shl 32) or width.toLong()
    private fun cp(packed: Long): Int = (packed ushr 32).toInt()
    private fun width(packed: Long): Int = packed.toInt()

    /** Decode one code point at [pos] within [pos, end). Returns codepoint+width packed into a Long. */
    private fun decode(bytes: ByteArray, pos: Int, end: Int): Long {
        val b0 = bytes[pos].toInt() and 0xFF
        if (b0 < 0x80) return pack(b0, 1)
        // Leads 0xC0 and 0xC1 could only encode values below 0x80, so they are rejected together
        // with bare continuation bytes.
        if (b0 < 0xC2) return MALFORMED // continuation byte or overlong
        if (b0 < 0xE0) {
            if (pos + 1 >= end || !cont(bytes[pos + 1])) return MALFORMED
            val cp = ((b0 and 0x1F) shl 6) or cont6(bytes[pos + 1].toInt())
            return pack(cp, 2)
        }
        if (b0 < 0xF0) {
            // A lead that needs more bytes than remain before end yields MALFORMED, never a
            // partial read.
            if (pos + 2 >= end) return MALFORMED
            val b1 = bytes[pos + 1].toInt() and 0xFF
            val b2 = bytes[pos + 2].toInt() and 0xFF
            val okSecond = when (b0) {
                0xE0 -> b1 >= 0xA0 && b1 < 0xC0  // reject overlong
                // Under 0xED, a second byte of 0xA0 or more would encode U+D800..U+DFFF.
                0xED -> b1 >= 0x80 && b1 < 0xA0  // reject surrogates
                else -> b1 >= 0x80 && b1 < 0xC0
            }
            if (!okSecond || (b2 and 0xC0) != 0x80) return MALFORMED
            val cp = ((b0 and 0x0F) shl 12) or (cont6(b1) shl 6) or cont6(b2)
            return pack(cp, 3)
        }
        if (b0 < 0xF5) {
            if (pos + 3 >= end) return MALFORMED
            val b1 = bytes[pos + 1].toInt() and 0xFF
            val b2 = bytes[pos + 2].toInt() and 0xFF
            val b3 = bytes[pos + 3].toInt() and 0xFF
            val okSecond = when (b0) {
                0xF0 -> b1 >= 0x90 && b1 < 0xC0     // reject overlong
                // The cap 0x90 keeps results at or below U+10FFFF, since 0xF4 0x90 would encode
                // U+110000.
                0xF4 -> b1 >= 0x80 && b1 < 0x90     // reject > U+10FFFF
                else -> b1 >= 0x80 && b1 < 0xC0
            }
            if (!okSecond || (b2 and 0xC0) != 0x80 || (b3 and 0xC0) != 0x80) return MALFORMED
            val cp = ((b0 and 0x07) shl 18) or (cont6(b1) shl 12) or (cont6(b2) shl 6) or cont6(b3)
            return pack(cp, 4)
        }
        return MALFORMED
    }

    private fun cont(b: Byte): Boolean = (b.toInt() and 0xC0) == 0x80
    private fun cont6(value: Int): Int = value and 0x3F

    /** True when every byte in [offset, offset+length) is part of a well-formed UTF-8 sequence. */
    fun isWellFormed(bytes: ByteArray, offset: Int, length: Int): Boolean {
        val end = offset + length
        var i = offset
        while (i < end) {
            val pack = decode(bytes, i, end)
            val w = width(pack)
            // Width 1 with a byte of 0x80 or above can only come from MALFORMED, so any such byte
            // means the range is not well-formed.
            if (w == 1 && bytes[i] < 0) return false
            i += w
        }
        return true
    }

    /** Codepoint at [index] assuming well-formed UTF-8. */
    fun wellFormedCodePointAt(bytes: ByteArray, index: Int): Int {
        // Nothing is bounds-checked or validated here; a truncated or malformed sequence throws or
        // returns a garbage value.
        val b0 = bytes[index].toInt() and 0xFF
        return when {
            b0 < 0x80 -> b0
            b0 < 0xE0 -> ((b0 and 0x1F) shl 6) or (bytes[index + 1].toInt() and 0x3F)
            b0 < 0xF0 ->
                ((b0 and 0x0F) shl 12) or
                ((bytes[index + 1].toInt() and 0x3F) shl 6) or
                (bytes[index + 2].toInt() and 0x3F)
            else ->
                ((b0 and 0x07) shl 18) or
                ((bytes[index + 1].toInt() and 0x3F) shl 12) or
                ((bytes[index + 2].toInt() and 0x3F) shl 6) or
                (bytes[index + 3].toInt() and 0x3F)
        }
    }

    /** Append decoded chars from bytes [offset, offset+length) to [out]. */
    fun decodeAppend(bytes: ByteArray, offset: Int, length: Int, out: StringBuilder) {
        val end = offset + length
        var i = offset
        while (i < end) {
            val pack = decode(bytes, i, end)
            val w = width(pack)
            // Advance before appending, so a malformed byte always moves forward by one and the
            // loop cannot stall.
            i += w
            val c = cp(pack)
            if (c < 0x10000) {
                out.append(c.toChar())
            } else {
                // Example: U+1F600 gives v = 0xF600, so the high surrogate is 0xD800 + 0x3D =
                // 0xD83D and the low is 0xDC00 + 0x200 = 0xDE00.
                val v = c - 0x10000
                out.append((0xD800 + (v ushr 10)).toChar())
                out.append((0xDC00 + (v and 0x3FF)).toChar())
            }
        }
    }
}
