package com.calnerio.sokkuri.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A dictionary object, told apart by its `type` member. A missing or unknown type is left to
 * [dictTypeRejection]. Any type may be marked `"tofu_risk": true`.
 */
@Serializable
sealed class DictDocument {
    /**
     * Declared on the base class, so every subtype, groups included, accepts the flag. It is false
     * when absent.
     */
    @SerialName("tofu_risk")
    val tofuRisk: Boolean = false

    @Serializable
    @SerialName("text")
    class Text(val file: String) : DictDocument()

    @Serializable
    @SerialName("ocd2")
    class Ocd2(val file: String) : DictDocument()

    @Serializable
    @SerialName("ocd")
    class Ocd(val file: String) : DictDocument()

    /**
     * Members may be groups themselves, and the parser filters them one level at a time.
     */
    @Serializable
    @SerialName("group")
    class Group(val dicts: List<DictDocument>) : DictDocument()

    /** Entries map each key to its replacement. */
    @Serializable
    @SerialName("inline")
    class Inline(val entries: Map<String, String>) : DictDocument()
}
