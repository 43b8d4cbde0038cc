package com.calnerio.sokkuri.config

import kotlinx.serialization.Serializable

/**
 * Wrapper for the `segmentation` config block.
 *
 * Example:
 * ```json
 * "segmentation": {
 *   "type": "mmseg",
 *   "dict": { ... }
 * }
 * ```
 */
@Serializable
internal data class SegmentationDocument(
    /** Required; names the segmentation method in use */
    val type: String,
    /** Segmentation using dictionary */
    val dict: DictDocument? = null,
)
