package com.calnerio.sokkuri.config

import com.calnerio.sokkuri.SokkuriException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.modules.SerializersModule

/**
 * A serialization module that makes a missing or unrecognized dictionary
 * `type` fail as [SokkuriException.InvalidConfig].
 */
@OptIn(ExperimentalSerializationApi::class)
internal val dictTypeRejection: SerializersModule = SerializersModule {
    // `name` is null when the `type` discriminator is absent. Otherwise it holds the value that
    // matched no registered subtype.
    polymorphicDefaultDeserializer(DictDocument::class) { name ->
        throw SokkuriException.InvalidConfig(
            if (name == null) "dictionary entry has no 'type' field" else "unknown dictionary type '$name'",
        )
    }
}
