@file:JvmName("DictionaryKt")

package com.calnerio.sokkuri.engine

/**
 * Ideographic description operators also stop a skip, so a sequence is never split by bulk
 * copying.
 */
fun Dictionary.stopsBulkSkip(codePoint: Int): Boolean =
    mayStartKey(codePoint) || Utf.ideographicDescriptionOperatorArity(codePoint) != 0
