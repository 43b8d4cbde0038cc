package com.calnerio.sokkuri.engine

/**
 * A marker interface with no members.
 */
interface DictionaryEntry
