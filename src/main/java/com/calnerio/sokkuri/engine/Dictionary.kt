/*
 * Sets the Java class name for the top-level function. matchLength and matchAppend are built on
 * matchPrefix and return -1 when nothing matches.
 */
@file:JvmName("DictionaryKt")

package com.calnerio.sokkuri.engine

interface Dictionary {
    fun matchPrefix(text: CharArray, start: Int, end: Int): PrefixMatch?

    fun matchLength(text: CharArray, start: Int, end: Int): Int =
        matchPrefix(text, start, end)?.length ?: -1

    fun matchAppend(text: CharArray, start: Int, end: Int, out: StringBuilder): Int {
        val match = matchPrefix(text, start, end) ?: return -1
        out.append(match.value)
        return match.length
    }

    fun mayStartKey(codePoint: Int): Boolean

    /**
     * Returning null makes BulkSkip check each code point with stopsBulkSkip.
     */
    fun keyStarts(): CodePointSet? = null

    val maxKeyLength: Int
}

fun Dictionary.stopsBulkSkip(codePoint: Int): Boolean =
    mayStartKey(codePoint) || Utf.ideographicDescriptionOperatorArity(codePoint) != 0
