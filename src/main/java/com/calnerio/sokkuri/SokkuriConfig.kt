package com.calnerio.sokkuri

/**
 * The bundled configs; [stem] names `config/<stem>.json`.
 */
public enum class SokkuriConfig(public val stem: String) {
    /** Simplified to Traditional. */
    S2T("s2t"),

    /** Traditional to Simplified. */
    T2S("t2s"),

    /** Simplified to Traditional, then to Taiwan variants. */
    S2TW("s2tw"),
}
