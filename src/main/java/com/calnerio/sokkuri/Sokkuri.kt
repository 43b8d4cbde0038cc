/*
 * Sokkuri builds a text converter from one of the library's bundled JSON configs. createResult
 * loads the config through the default resource loader, then parses it into a Converter whose
 * dictionaries come from the same loader. create returns the same instance but throws the stored
 * error instead of returning a Failure. After construction, convert just delegates to that
 * converter.
 */
package com.calnerio.sokkuri

import com.calnerio.sokkuri.config.ConfigParser
import com.calnerio.sokkuri.engine.Converter
import com.calnerio.sokkuri.resource.ResourceDictionaryProvider
import com.calnerio.sokkuri.resource.defaultDictionaryFormats

public class Sokkuri private constructor(
    private val config: SokkuriConfig,
    private val converter: Converter,
) {
    public fun convert(input: String): String = converter.convert(input)

    public sealed class CreateResult {
        public class Success(public val sokkuri: Sokkuri) : CreateResult()
        public class Failure(public val error: SokkuriException) : CreateResult()
    }

    public companion object {
        @Throws(
            SokkuriException.FileNotFound::class,
            SokkuriException.InvalidFormat::class,
            SokkuriException.InvalidConfig::class,
            SokkuriException.Unsupported::class,
        )
        public fun create(
            config: SokkuriConfig,
            options: SokkuriOptions = SokkuriOptions.DEFAULT,
        ): Sokkuri =
            when (val result = createResult(config, options)) {
                is CreateResult.Success -> result.sokkuri
                is CreateResult.Failure -> throw result.error
            }

        public fun createResult(
            config: SokkuriConfig,
            options: SokkuriOptions,
        ): CreateResult {
            val loader = defaultResourceLoader()
            // A config whose stem is "abc" resolves to "config/abc.json".
            val configPath = "config/${config.stem}.json"
            return try {
                val bytes =
                    loader.load(configPath)
                        ?: throw SokkuriException.FileNotFound(configPath, loader.missingResourceHint())
                // decodeToString reads the bytes as UTF-8.
                val configJson = bytes.decodeToString()
                val dictionaryProvider = ResourceDictionaryProvider(loader, defaultDictionaryFormats)
                val converter =
                    ConfigParser(
                        dictionaryProvider,
                        options.includeTofuRiskDictionaries
                    ).parse(configJson)
                CreateResult.Success(Sokkuri(config, converter))
            } catch (e: SokkuriException) {
                CreateResult.Failure(e)
            }
        }

    }
}
