package com.calnerio.sokkuri.engine

/**
 * A longest-prefix match over a [SortedTableRetrieval]: the matched [length] in chars
 * and the key's [value].
 */
class PrefixMatch(val length: Int, val value: String)
