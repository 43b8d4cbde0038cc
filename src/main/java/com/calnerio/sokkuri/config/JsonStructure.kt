/*
 * Parses JSON into a light tree that records where each value ends and where each object member's
 * removable span starts, then uses those offsets to cut repeated members out of the raw text.
 * readAsUpstream drives the flow: read builds the tree through Reader, and collectRepeats gathers
 * the span of every later duplicate. withoutRanges splices those spans out, and repeatedInlineKeys
 * separately reports the first duplicate entry key of each inline dictionary reached from
 * segmentation, conversion_chain and normalization. Scalars are only checked to be a non-empty run
 * of characters, so mainly structure is validated.
 */
package com.calnerio.sokkuri.config

/**
 * A small JSON structure reader that keeps object members with equal keys in
 * order, together with their source positions, so that repeated keys can be
 * found and cut out of the text before it is decoded.
 *
 * The parser is recursive for nested arrays and objects; nesting deeper than
 * [Reader.MAX_PAYLOAD_DEPTH] counts as malformed input.
 */
internal object JsonStructure {

    /** Raised only as a private control-flow signal for malformed JSON. */
    private class Malformed : RuntimeException()

    /**
     * Returns `json` with every repeated object member removed, together with
     * the first repeated entry key of each inline dictionary by its path. If
     * `json` does not parse, it is returned unchanged with no repeated keys.
     */
    fun readAsUpstream(json: String): Reading {
        val root = read(json) ?: return Reading(json, emptyMap())
        val removals = ArrayList<IntRange>()
        /**
         * Ranges never overlap: sibling spans meet at most end to start, and a repeated member's
         * value is not walked, so no range lies inside another.
         */
        collectRepeats(root, removals)
        return Reading(withoutRanges(json, removals), repeatedInlineKeys(root))
    }

    /**
     * Returns null only for Malformed; any other exception thrown while reading propagates.
     */
    fun read(json: String): Node? =
        try {
            Reader(json).document()
        } catch (malformed: Malformed) {
            null
        }

    /**
     * Sorting by start keeps the copy cursor moving forward, which works because the ranges are
     * disjoint.
     */
    private fun withoutRanges(json: String, removals: List<IntRange>): String {
        if (removals.isEmpty()) return json
        val out = StringBuilder(json.length)
        var copied = 0
        removals.sortedBy { it.first }.forEach { range ->
            out.append(json, copied, range.first)
            // IntRange is inclusive and the ranges come from `until`, so copying resumes at
            // value.end.
            copied = range.last + 1
        }
        out.append(json, copied, json.length)
        return out.toString()
    }

    /**
     * Each lookup uses first, so only the first occurrence of a key is inspected, which is the
     * member that survives removal.
     */
    private fun repeatedInlineKeys(root: Node): Map<String, String> {
        val document = root as? ObjectNode ?: return emptyMap()
        val repeats = LinkedHashMap<String, String>()
        (document.first("segmentation") as? ObjectNode)
            ?.let { visitRepeatedInlineKeys(repeats, it.first("dict"), "segmentation.dict") }
        listOf("conversion_chain", "normalization").forEach { listName ->
            val stages = (document.first(listName) as? ArrayNode)?.items.orEmpty()
            stages.forEachIndexed { index, stage ->
                visitRepeatedInlineKeys(repeats, (stage as? ObjectNode)?.first("dict"), DictPath.stage(listName, index))
            }
        }
        return repeats
    }

    /**
     * The first member with a key is kept and searched for nested repeats; each later one is
     * recorded whole.
     */
    private fun collectRepeats(node: Node, removals: MutableList<IntRange>) {
        when (node) {
            is ScalarNode -> Unit
            is TextNode -> Unit
            is ArrayNode -> node.items.forEach { collectRepeats(it, removals) }
            is ObjectNode -> {
                // The set is per object, so the same key in two different objects is not a repeat.
                val seen = HashSet<String>()
                node.members.forEach { member ->
                    if (seen.add(member.key)) collectRepeats(member.value, removals)
                    else removals.add(member.start until member.value.end)
                }
            }
        }
    }

    private fun visitRepeatedInlineKeys(
        repeats: MutableMap<String, String>,
        node: Node?,
        path: String,
    ) {
        val dict = node as? ObjectNode ?: return
        // A missing or non-string type, or any other type value, is ignored.
        when ((dict.first("type") as? TextNode)?.value) {
            "inline" -> {
                val entries = dict.first("entries") as? ObjectNode ?: return
                val seen = HashSet<String>()
                // The predicate adds as it scans, so it stops at the first key seen before:
                // entries a, b, a, b report a.
                entries.members.firstOrNull { !seen.add(it.key) }?.let {
                    repeats[path] = it.key
                }
            }
            "group" -> (dict.first("dicts") as? ArrayNode)?.items.orEmpty().forEachIndexed { index, member ->
                visitRepeatedInlineKeys(repeats, member, DictPath.groupMember(path, index))
            }
        }
    }

    /**
     * Single-pass cursor: each parse method starts with pos on its token's first character and
     * leaves pos just past it.
     */
    private class Reader(private val text: String) {
        private var pos = 0

        /**
         * Text after the first complete value is not examined.
         */
        fun document(): Node {
            skipWhitespace()
            return value(depth = 0)
        }

        private fun value(depth: Int): Node {
            // The root is depth 0 and each nested value adds one, so a value at depth 257 throws.
            if (depth > MAX_PAYLOAD_DEPTH || pos >= text.length) throw Malformed()
            return when (text[pos]) {
                '"' -> string()
                '{' -> obj(depth)
                '[' -> array(depth)
                else -> scalar()
            }
        }

        private fun obj(depth: Int): ObjectNode {
            pos++
            val members = ArrayList<Member>()
            // The first member's span starts just after the opening brace.
            var memberStart = pos
            while (true) {
                skipWhitespace()
                if (peek() == '}') {
                    pos++
                    return ObjectNode(members, pos)
                }
                if (peek() != '"') throw Malformed()
                val key = string().value
                skipWhitespace()
                if (peek() != ':') throw Malformed()
                pos++
                skipWhitespace()
                val element = value(depth + 1)
                members.add(Member(key, element, memberStart))
                // Later spans start at the previous value's end, taking in the comma: in
                // {"a":1,"a":2} the second span is 6 until 12, and cutting it leaves {"a":1}.
                memberStart = element.end
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    '}' -> Unit
                    else -> throw Malformed()
                }
            }
        }

        private fun array(depth: Int): ArrayNode {
            pos++
            val items = ArrayList<Node>()
            while (true) {
                skipWhitespace()
                if (peek() == ']') {
                    pos++
                    return ArrayNode(items, pos)
                }
                items.add(value(depth + 1))
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> Unit
                    else -> throw Malformed()
                }
            }
        }

        /**
         * Entered with pos on the opening quote; the node's end is just past the closing quote.
         */
        private fun string(): TextNode {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) throw Malformed()
                when (val c = text[pos++]) {
                    '"' -> return TextNode(out.toString(), pos)
                    '\\' -> {
                        if (pos >= text.length) throw Malformed()
                        when (val escaped = text[pos++]) {
                            '"', '\\', '/' -> out.append(escaped)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (pos + 4 > text.length) throw Malformed()
                                // The four hex digits become one UTF-16 char, so a surrogate pair
                                // arrives as two separate escapes.
                                val code = text.substring(pos, pos + 4).toIntOrNull(16)
                                    ?: throw Malformed()
                                out.append(code.toChar())
                                pos += 4
                            }
                            else -> throw Malformed()
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun scalar(): ScalarNode {
            val start = pos
            // A quote is not a stop character, so it becomes part of the scalar.
            while (pos < text.length && text[pos] !in ",]}:" && !text[pos].isWhitespace()) {
                pos++
            }
            if (pos == start) throw Malformed()
            return ScalarNode(pos)
        }

        private fun peek(): Char =
            if (pos < text.length) text[pos] else throw Malformed()

        private fun skipWhitespace() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        companion object {
            /** Deepest nesting accepted before the input counts as malformed. */
            const val MAX_PAYLOAD_DEPTH = 256
        }
    }

    class Reading(val json: String, val repeatedInlineKeys: Map<String, String>)

    /**
     * end is the index just past the value's last character.
     */
    sealed interface Node { val end: Int }
    class TextNode(val value: String, override val end: Int) : Node
    class ScalarNode(override val end: Int) : Node
    class ArrayNode(val items: List<Node>, override val end: Int) : Node
    class ObjectNode(val members: List<Member>, override val end: Int) : Node {
        fun first(key: String): Node? = members.firstOrNull { it.key == key }?.value
    }
    /**
     * start is where the removable span begins, not the key's opening quote.
     */
    class Member(val key: String, val value: Node, val start: Int)
}
