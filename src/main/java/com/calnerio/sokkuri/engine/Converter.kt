/*
 * Turns an input string into converted output. SingleStage runs the whole text, or each segment
 * that segmentation finds, through a conversion chain. Normalizing first converts with one
 * converter and then passes the result to another.
 */
package com.calnerio.sokkuri.engine

sealed interface Converter {
    fun convert(input: String): String

    class SingleStage(
        private val segmentation: Segmentation?,
        private val chain: ConversionChain,
    ) : Converter {
        override fun convert(input: String): String {
            val chars = input.toCharArray()
            // The initial capacity leaves 20% headroom for replacements that grow the text.
            val out = StringBuilder(chars.size + chars.size / 5)
            if (segmentation == null) chain.appendConverted(chars, 0, chars.size, out)
            else chain.appendConvertedSegments(chars, segmentation.segment(chars), out)
            return out.toString()
        }
    }

    class Normalizing(private val normalization: Converter, private val main: Converter) : Converter {
        override fun convert(input: String): String =
            main.convert(normalization.convert(input))
    }
}
