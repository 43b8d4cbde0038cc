package com.calnerio.sokkuri.resource

import com.calnerio.sokkuri.engine.Dictionary

/**
 * Decodes a dictionary file of one type.
 */
interface DictionaryFormat {
  /**
   * Receives the whole file at once, and only after the provider has found a format for the type
   * and loaded the file.
   */
  fun decode(bytes: ByteArray): Dictionary
}

/**
 * The formats by dictionary type: `text`, and the binary types the config format declares.
 */
val defaultDictionaryFormats: Map<String, DictionaryFormat> = mapOf(
  TextDictionaryFormat.type to TextDictionaryFormat,
  "ocd2" to UnsupportedDictionaryFormat("ocd2", "binary dictionaries are not supported"),
  "ocd" to UnsupportedDictionaryFormat("ocd", "binary dictionaries are not supported"),
)
