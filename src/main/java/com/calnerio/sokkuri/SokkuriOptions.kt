package com.calnerio.sokkuri

/**
 * Options for [Sokkuri.create].
 *
 * @property includeTofuRiskDictionaries pulls in the dictionaries a config marks `tofu_risk`,
 * whose output may need fonts that many systems lack.
 */
public data class SokkuriOptions(
    public val includeTofuRiskDictionaries: Boolean = false,
) {
    public companion object {
        /**
         * The all-default options, which leave dictionaries marked tofu_risk out of the stages.
         */
        public val DEFAULT: SokkuriOptions = SokkuriOptions()
    }
}
