/*
 * Exercises TextDictionaryFormat on raw text and ResourceDictionaryProvider against an in-memory
 * loader.
 */
package com.calnerio.sokkuri.resource

import com.calnerio.sokkuri.SokkuriException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ResourceTest {
  private fun decode(text: String) = TextDictionaryFormat.decode(text.encodeToByteArray())

  @Test
  fun textFormatHandlesBomCrlfCommentsAndBlankLines() {
    // The input has a BOM, CRLF endings, a `#` line and a blank line. The last line's value holds
    // two space-separated candidates, and the match gives the first, 發.
    val dict = decode("\uFEFF头\t頭\r\n# 发\t髮\r\n\r\n发\t發 髮\n")
    val text = "头发#".toCharArray()
    assertEquals("頭", dict.matchPrefix(text, 0, 3)?.value)
    assertEquals("發", dict.matchPrefix(text, 1, 3)?.value)
    // -1 means that no key starts at #.
    assertEquals(-1, dict.matchLength(text, 2, 3))
  }

  @Test
  fun textFormatFailuresNameTheLineOrTheKey() {
    // A malformed line is named by its line number; a repeat is named by its key.
    assertEquals("line 2: missing tab delimiter", assertFailsWith<SokkuriException.InvalidFormat> { decode("头\t頭\n发") }.message)
    assertEquals("duplicated dictionary key: 头", assertFailsWith<SokkuriException.InvalidFormat> { decode("头\t頭\n头\t头") }.message)
    // The first tab-led line decodes, and only the third is blamed.
    assertTrue(assertFailsWith<SokkuriException.InvalidFormat> { decode("\ta\n头\t頭\n\tb") }.message!!.startsWith("line 3:"))
  }

  @Test
  fun providerFailsForUnknownTypesAbsentFilesAndBinaryTypes() {
    val loader = object : ResourceLoader {
      // Only dictionary/present exists, and it holds no bytes.
      override fun load(path: String) = if (path == "dictionary/present") ByteArray(0) else null
      override fun missingResourceHint() = "look elsewhere"
    }
    val provider = ResourceDictionaryProvider(loader, defaultDictionaryFormats)
    assertFailsWith<SokkuriException.Unsupported> { provider.open("xml", "present") }
    val missing = assertFailsWith<SokkuriException.FileNotFound> { provider.open("text", "absent") }
    assertEquals("dictionary/absent" to "look elsewhere", missing.path to missing.hint)
    // The binary types fail even though their file is present.
    assertFailsWith<SokkuriException.Unsupported> { provider.open("ocd2", "present") }
    assertFailsWith<SokkuriException.Unsupported> { provider.open("ocd", "present") }
  }
}
