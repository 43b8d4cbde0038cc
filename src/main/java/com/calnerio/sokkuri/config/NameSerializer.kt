package com.calnerio.sokkuri.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes a JSON string as its content and any other JSON value (`null`, a
 * number, an object, an array) as `null`; outside JSON it decodes a plain
 * string.
 */
internal object NameSerializer : KSerializer<String?> {
    /**
     * The descriptor declares a string even though decoding can yield null for non-string JSON
     * values.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.calnerio.sokkuri.config.Name", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        if (decoder !is JsonDecoder) return decoder.decodeString()
        // A non-primitive value (an object or an array) becomes null here instead of failing.
        val element = decoder.decodeJsonElement() as? JsonPrimitive
        // JSON `null` and numbers are primitives but not strings, so they also decode as null.
        return element?.takeIf { it.isString }?.content
    }

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}
