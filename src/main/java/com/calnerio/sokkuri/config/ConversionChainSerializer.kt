/*
 * Binds the shared conversion-list serializer to the `conversion_chain` member.
 */
package com.calnerio.sokkuri.config

internal object ConversionChainSerializer : ConversionListSerializer("conversion_chain")
