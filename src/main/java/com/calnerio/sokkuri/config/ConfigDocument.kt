package com.calnerio.sokkuri.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 설정 파일의 루트 문서. conversion_chain만 필수이고 나머지 항목은 생략할 수 있다.
 */
@Serializable
internal data class ConfigDocument(
    @Serializable(with = NameSerializer::class)
    val name: String? = null,
    @Serializable(with = NormalizationSerializer::class)
    val normalization: List<ConversionDocument> = emptyList(),
    val segmentation: SegmentationDocument? = null,
    @SerialName("conversion_chain")
    @Serializable(with = ConversionChainSerializer::class)
    val conversionChain: List<ConversionDocument>,
)
