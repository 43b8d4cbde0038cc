package com.calnerio.sokkuri.config

import kotlinx.serialization.Serializable

/**
 * One stage of `normalization` or `conversion_chain`.
 */
@Serializable
data class ConversionDocument(
    val dict: DictDocument,
)
