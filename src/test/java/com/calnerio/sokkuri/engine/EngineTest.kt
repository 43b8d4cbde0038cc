/*
 * Checks the engine pieces alone: prefix matching, duplicate rejection, both group policies, and
 * description sequence lengths and copying.
 */
package com.calnerio.sokkuri.engine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class EngineTest {
    private fun dict(vararg entries: Pair<String, String>) =
        SortedListDictionary(entries.map { (key, value) -> key to listOf(value) })

    private fun Dictionary.match(text: String) = matchPrefix(text.toCharArray(), 0, text.length)

    @Test
    fun longestPrefixWinsAndFallsBackToShorterKeys() {
        val d = dict("头" to "頭", "头发" to "頭髮", "头发干燥" to "頭髮乾燥", "\uD840\uDC00" to "X", "\uD840\uDC00头" to "Y")
        assertEquals("頭髮", d.match("头发干")?.value)
        // Lengths count UTF-16 chars: 头发 is 2, and the surrogate pair followed by 头 below is 3.
        assertEquals(2, d.match("头发干")?.length)
        assertEquals("頭", d.match("头x")?.value)
        assertEquals("頭髮乾燥", d.match("头发干燥!")?.value)
        assertEquals(3, d.match("\uD840\uDC00头")?.length)
        assertEquals("X", d.match("\uD840\uDC00发")?.value)
        assertNull(d.match("发"))
    }

    @Test
    fun aRepeatedKeyFails() {
        // The repeats are not adjacent in the input; sorting brings them together.
        val e = assertFailsWith<IllegalArgumentException> { dict("头" to "頭", "发" to "發", "头" to "頭") }
        assertEquals("duplicated dictionary key: 头", e.message)
    }

    @Test
    fun shortCircuitTakesTheFirstMemberAndUnionTheLongestMatch() {
        val members = listOf(dict("头" to "A"), dict("头发" to "B"), dict("头发" to "C"))
        // Short-circuit gives A from the first member even though its match is shorter. Union
        // takes the longest match of 2 chars, where B and C tie and the earlier B wins.
        assertEquals("A", DictionaryGroup(members, GroupMatchPolicy.SHORT_CIRCUIT).match("头发")?.value)
        assertEquals("B", DictionaryGroup(members, GroupMatchPolicy.UNION).match("头发")?.value)
    }

    @Test
    fun descriptionSequenceLengths() {
        fun length(text: String) = Utf.ideographicDescriptionSequenceLength(text.toCharArray(), 0, text.length)
        assertEquals(3, length("⿰木木木"))
        // ⿱ opens 2, ⿰ opens 2 more, and each 木 fills one, so pending runs 1, 2, 3, 2, 1, 0 over 5
        // chars.
        assertEquals(5, length("⿱⿰木木木"))
        assertEquals(4, length("⿲木木木"))
        assertEquals(0, length("⿱⿰木木"))
        assertEquals(0, length("木⿰木木"))
    }

    @Test
    fun conversionCopiesADescriptionSequenceWhole() {
        val out = StringBuilder()
        val text = "木⿰木木木".toCharArray()
        Conversion(dict("木" to "X")).appendConverted(text, 0, text.size, out)
        // The leading and trailing 木 convert, and the three-char ⿰木木 between them is copied as is.
        assertEquals("X⿰木木X", out.toString())
    }
}
