package com.calnerio.sokkuri.engine

/**
 * A [Dictionary] over several dictionaries. Under [GroupMatchPolicy.SHORT_CIRCUIT] the first
 * member, in order, that matches gives the match; under [GroupMatchPolicy.UNION] the longest
 * match of all members does, the earlier member on equal lengths.
 */
class DictionaryGroup(
    private val dicts: List<Dictionary>,
    private val policy: GroupMatchPolicy,
) : Dictionary {
    /**
     * An empty group has length 0, and matchPrefix on it always returns null.
     */
    override val maxKeyLength: Int = dicts.maxOfOrNull { it.maxKeyLength } ?: 0

    override fun matchPrefix(text: CharArray, start: Int, end: Int): PrefixMatch? {
        var best: PrefixMatch? = null
        for (dict in dicts) {
            val match = dict.matchPrefix(text, start, end) ?: continue
            // Under SHORT_CIRCUIT a shorter match from an earlier member wins over a longer one
            // later.
            if (policy == GroupMatchPolicy.SHORT_CIRCUIT) return match
            // Strict greater-than keeps the earlier member when lengths are equal.
            if (best == null || match.length > best.length) best = match
        }
        return best
    }

    override fun mayStartKey(codePoint: Int): Boolean = dicts.any { it.mayStartKey(codePoint) }

    /** The union of the members' sets, or null when a member has none. */
    override fun keyStarts(): CodePointSet? {
        var union = CodePointSet.EMPTY
        // One member without a set makes the whole union unknown. Returning null sends callers
        // back to mayStartKey.
        for (dict in dicts) union = union.union(dict.keyStarts() ?: return null)
        return union
    }
}
