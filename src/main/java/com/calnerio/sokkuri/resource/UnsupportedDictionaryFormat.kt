package com.calnerio.sokkuri.resource

import com.calnerio.sokkuri.SokkuriException
import com.calnerio.sokkuri.engine.Dictionary

/**
 * A dictionary format that is declared but cannot be decoded: [decode] always
 * fails with the given reason.
 */
class UnsupportedDictionaryFormat(
  val type: String,
  private val reason: String,
) : DictionaryFormat {
  /**
   * Ignores the bytes entirely, so even empty or valid-looking input always throws Unsupported
   * naming the type.
   */
  override fun decode(bytes: ByteArray): Dictionary =
    throw SokkuriException.Unsupported("dictionary type '$type': $reason")
}
