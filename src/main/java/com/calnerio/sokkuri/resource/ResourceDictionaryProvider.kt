/*
 * Looks up the format before loading anything, so an unknown type fails as Unsupported without a
 * read. A missing file fails as FileNotFound and carries the loader's hint.
 */
package com.calnerio.sokkuri.resource

import com.calnerio.sokkuri.SokkuriException
import com.calnerio.sokkuri.config.DictionaryProvider
import com.calnerio.sokkuri.engine.Dictionary

/**
 * Opens `dictionary/<file>` through [loader] and decodes it with the format of its type.
 */
class ResourceDictionaryProvider(
  private val loader: ResourceLoader,
  private val formats: Map<String, DictionaryFormat>,
) : DictionaryProvider {
  override fun open(type: String, file: String): Dictionary {
    val format = formats[type]
      ?: throw SokkuriException.Unsupported("dictionary type '$type' has no format")
    val path = "dictionary/$file"
    val bytes = loader.load(path) ?: throw SokkuriException.FileNotFound(path, loader.missingResourceHint())
    return format.decode(bytes)
  }
}
