/*
 * Deserializes a list of ConversionDocument: with a JSON decoder it reads the raw element, rejects
 * anything but an array with an error naming the member, and decodes only the object entries,
 * dropping the rest silently. Non-JSON decoders, serialization and the descriptor all go through
 * one plain list serializer.
 */
package com.calnerio.sokkuri.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * `ConversionDocument` 목록 직렬화기. JSON에서는 배열만 받고, 객체가 아닌 원소는 건너뛴다.
 */
abstract class ConversionListSerializer(private val member: String) : KSerializer<List<ConversionDocument>> {
    private val delegate = ListSerializer(ConversionDocument.serializer())
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<ConversionDocument> {
        // Non-JSON formats get no element filtering, so a stray entry there fails the whole list.
        if (decoder !is JsonDecoder) return delegate.deserialize(decoder)
        val element = decoder.decodeJsonElement()
        val array = element as? JsonArray
            ?: throw SerializationException("Property must be an array: $member")
        // Example: [{...}, 3, null] yields one document.
        return array.filterIsInstance<JsonObject>().map { obj ->
            decoder.json.decodeFromJsonElement(ConversionDocument.serializer(), obj)
        }
    }

    override fun serialize(encoder: Encoder, value: List<ConversionDocument>) {
        delegate.serialize(encoder, value)
    }
}
