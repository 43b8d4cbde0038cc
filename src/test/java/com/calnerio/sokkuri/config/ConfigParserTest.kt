/*
 * Drives ConfigParser with a provider whose file names carry their own entries, so each config
 * builds its dictionaries in place. The cases cover error messages, repeated members, tofu-risk
 * filtering, and how normalization and segmentation shape matches.
 */
package com.calnerio.sokkuri.config

import com.calnerio.sokkuri.SokkuriException
import com.calnerio.sokkuri.engine.SortedListDictionary
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ConfigParserTest {
    /** Opens a text dictionary named by its entries, `a=b,c=d`. */
    private val provider = DictionaryProvider { _, file ->
        SortedListDictionary(file.split(',').map { it.substringBefore('=') to listOf(it.substringAfter('=')) })
    }

    /**
     * A new parser is made for each call, so no decoded file is reused between cases.
     */
    private fun convert(json: String, text: String, includeTofuRisk: Boolean = false) =
        ConfigParser(provider, includeTofuRisk).parse(json).convert(text)

    private fun stage(dict: String) = """{"dict":$dict}"""

    @Test
    fun failuresAreInvalidConfig() {
        val text = stage("""{"type":"text","file":"a=b"}""")
        // The first case puts a non-object at index 0, yet the duplicated inline key at index 1 is
        // what gets reported, because that check runs before decoding. A config with only
        // `normalization` fails naming the required `conversion_chain`.
        val failures = mapOf(
            """{"conversion_chain":[1,${stage("""{"type":"inline","entries":{"a":"b","a":"c"}}""")}]}""" to
                "conversion_chain[1].dict: duplicated inline dictionary key 'a'",
            """{"conversion_chain":[${stage("""{"type":"xml","file":"a=b"}""")}]}""" to "unknown dictionary type 'xml'",
            """{"conversion_chain":[${stage("""{"file":"a=b"}""")}]}""" to "dictionary entry has no 'type' field",
            """{"conversion_chain":$text}""" to "Property must be an array: conversion_chain",
            """{"normalization":[$text]}""" to "conversion_chain",
            """{"segmentation":{"type":"jieba","dict":{"type":"text","file":"a=b"}},"conversion_chain":[$text]}""" to
                "jieba",
        )
        for ((json, message) in failures) {
            val e = assertFailsWith<SokkuriException.InvalidConfig>(json) { convert(json, "a") }
            assertTrue(e.message!!.contains(message), "${e.message} lacks $message")
        }
    }

    @Test
    fun theFirstOfRepeatedMembersWins() {
        // Both the repeated `file` and the repeated `conversion_chain` take their first value, so
        // the later `1` never raises an array error.
        val json = """{"conversion_chain":[${stage("""{"type":"text","file":"a=b","file":"a=c"}""")}],"conversion_chain":1}"""
        assertEquals("b", convert(json, "a"))
    }

    @Test
    fun tofuRiskDictionariesStayOutUnlessIncluded() {
        val json = """{"conversion_chain":[
            ${stage("""{"type":"group","dicts":[{"type":"text","file":"a=b"},{"type":"text","file":"c=d","tofu_risk":true}]}""")},
            ${stage("""{"type":"inline","entries":{"x":"y"},"tofu_risk":true}""")}]}"""
        // Without the option, the group drops c=d and the marked inline stage goes entirely: a
        // becomes b while c and x are copied, giving bcx. With the option the result is bdy.
        assertEquals("bcx", convert(json, "acx"))
        assertEquals("bdy", convert(json, "acx", includeTofuRisk = true))
    }

    @Test
    fun normalizationRunsBeforeSegmentationAndTheMainChain() {
        val json = """{"normalization":[${stage("""{"type":"inline","entries":{"A":"a"}}""")}],
            "segmentation":{"type":"mmseg","dict":{"type":"text","file":"ab=ab"}},
            "conversion_chain":[${stage("""{"type":"text","file":"ab=X,a=Y"}""")}]}"""
        // A→a turns the input into ab, the segmentation keeps ab as one segment, and ab=X then
        // wins over a=Y.
        assertEquals("X", convert(json, "Ab"))
    }

    @Test
    fun laterStagesMatchOnlyInsideSegments() {
        val json = """{"segmentation":{"type":"mmseg","dict":{"type":"text","file":"ab=ab,bc=bc,c=c"}},
            "conversion_chain":[${stage("""{"type":"text","file":"a=a"}""")},${stage("""{"type":"text","file":"bc=X"}""")}]}"""
        // The segments are ab and c, so bc=X cannot match across them; given bc alone, bc is one
        // segment and matches.
        assertEquals("abc", convert(json, "abc"))
        assertEquals("X", convert(json, "bc"))
    }
}
