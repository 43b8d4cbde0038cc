package com.calnerio.sokkuri.resource

/**
 * Reads the bundled configs and dictionaries by path.
 */
interface ResourceLoader {
  /** The bytes at [path], or null when there are none. */
  fun load(path: String): ByteArray?

  /** Text for the not-found error that says where to look. */
  fun missingResourceHint(): String
}
