/*
 * Reuses ConversionListSerializer with the list name normalization.
 */
package com.calnerio.sokkuri.config

internal object NormalizationSerializer : ConversionListSerializer("normalization")
