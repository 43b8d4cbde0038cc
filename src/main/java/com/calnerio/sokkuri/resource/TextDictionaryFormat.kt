package com.calnerio.sokkuri.resource

import com.calnerio.sokkuri.SokkuriException
import com.calnerio.sokkuri.engine.Dictionary
import com.calnerio.sokkuri.engine.SortedListDictionary

/**
 * Plain text dictionary format. Lines are `reading<TAB>candidate1 candidate2 ...`;
 * a leading BOM is dropped, and blank lines and lines starting with `#` are skipped.
 * A line whose key is empty (a line starting with a tab) is skipped; a second such
 * line is reported as a duplicated key.
 */
object TextDictionaryFormat : DictionaryFormat {
  val type: String = "text"

  override fun decode(bytes: ByteArray): Dictionary {
    var text = bytes.decodeToString()
    // Only one leading U+FEFF is dropped, so the first key never starts with a byte order mark.
    if (text.startsWith('\uFEFF')) text = text.substring(1)
    val entries = ArrayList<Pair<String, List<String>>>()
    var emptyKeyLine = 0
    var line = 0
    for (raw in text.split('\n')) {
      line += 1
      // Strips the carriage return left by CRLF line endings; the split on newline alone keeps it.
      val l = if (raw.endsWith('\r')) raw.dropLast(1) else raw
      if (l.isEmpty() || l[0] == '#') continue
      val tab =
        l.indexOf('\t').takeIf { it >= 0 }
          ?: throw SokkuriException.InvalidFormat("line $line: missing tab delimiter")
      val reading = l.substring(0, tab)
      if (reading.isEmpty()) {
        // Empty keys are never added to entries, so their duplicates must be tracked here by line
        // number.
        if (emptyKeyLine != 0) {
          throw SokkuriException.InvalidFormat(
            "line $line: duplicated dictionary key: the empty key, also on line $emptyKeyLine"
          )
        }
        emptyKeyLine = line
        continue
      }
      // Splitting on single spaces keeps empty candidates where spaces repeat or trail, so "a  b"
      // gives three.
      entries.add(reading to l.substring(tab + 1).split(' '))
    }
    try {
      return SortedListDictionary(entries)
    } catch (e: SokkuriException) {
      throw e
    } catch (e: Exception) {
      throw SokkuriException.InvalidFormat(e.message ?: "invalid text dictionary")
    }
  }
}
