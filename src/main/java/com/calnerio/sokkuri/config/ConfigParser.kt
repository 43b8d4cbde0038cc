/*
 * Turns config JSON into a converter. It first checks the raw text for duplicated inline keys,
 * then decodes it into document classes, then opens each stage's dictionaries through the
 * provider, reusing any file this parser has already decoded. The segmentation dictionary uses
 * union matching and keeps tofu-risk members. Conversion and normalization stages use
 * short-circuit matching and drop those members unless asked. A non-empty normalization list
 * becomes a stage with no segmentation that is placed ahead of the main one.
 */
package com.calnerio.sokkuri.config

import com.calnerio.sokkuri.SokkuriException
import com.calnerio.sokkuri.engine.Conversion
import com.calnerio.sokkuri.engine.ConversionChain
import com.calnerio.sokkuri.engine.Converter
import com.calnerio.sokkuri.engine.Dictionary
import com.calnerio.sokkuri.engine.DictionaryGroup
import com.calnerio.sokkuri.engine.GroupMatchPolicy
import com.calnerio.sokkuri.engine.MaxMatchSegmentation
import com.calnerio.sokkuri.engine.Segmentation
import com.calnerio.sokkuri.engine.SortedListDictionary
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Reads a config file into a [Converter], opening its file dictionaries through [provider].
 * Unless [includeTofuRiskDictionaries], a dictionary marked `tofu_risk` stays out of the
 * conversion and normalization stages.
 */
class ConfigParser(
    private val provider: DictionaryProvider,
    private val includeTofuRiskDictionaries: Boolean,
) {
    private val format = Json {
        ignoreUnknownKeys = true
        serializersModule = dictTypeRejection
    }

    // The segmentation dictionary and the stages often name the same files; each is decoded once.
    private val opened = HashMap<Pair<String, String>, Dictionary>()

    fun parse(json: String): Converter {
        val reading = JsonStructure.readAsUpstream(json)
        // A decoded Map keeps one value per key, so repeats inside an inline `entries` object must
        // be found on the raw text before decoding; only one repeat is reported, as `path: key`.
        reading.repeatedInlineKeys.entries.firstOrNull()?.let { (path, key) ->
            throw SokkuriException.InvalidConfig("$path: duplicated inline dictionary key '$key'")
        }
        val document = try {
            format.decodeFromString(ConfigDocument.serializer(), reading.json)
        } catch (e: SerializationException) {
            // Only decoding errors are turned into InvalidConfig; failures from the provider or a
            // dictionary constructor pass through with their own types.
            throw SokkuriException.InvalidConfig(e.message ?: "invalid config")
        }
        val main = Converter.SingleStage(document.segmentation?.let(::segmentation), chain(document.conversionChain))
        if (document.normalization.isEmpty()) return main
        return Converter.Normalizing(Converter.SingleStage(null, chain(document.normalization)), main)
    }

    /** A segment is the longest word any member of the dictionary knows. */
    private fun segmentation(document: SegmentationDocument): Segmentation {
        val dict = document.dict
        // Only `mmseg` with a dictionary is accepted; any other type, such as `jieba`, fails here
        // after decoding.
        if (document.type != "mmseg" || dict == null) {
            throw SokkuriException.InvalidConfig("unsupported segmentation type '${document.type}' or no dict")
        }
        return MaxMatchSegmentation(open(dict, GroupMatchPolicy.UNION, dropTofuRisk = false))
    }

    /** Dictionary order sets priority in a stage's groups. */
    private fun chain(stages: List<ConversionDocument>): ConversionChain {
        val dropTofuRisk = !includeTofuRiskDictionaries
        return ConversionChain(
            stages.filter { kept(it.dict, dropTofuRisk) }.map {
                Conversion(open(it.dict, GroupMatchPolicy.SHORT_CIRCUIT, dropTofuRisk))
            },
        )
    }

    private fun kept(dict: DictDocument, dropTofuRisk: Boolean) = !dropTofuRisk || !dict.tofuRisk

    /**
     * Groups recurse with the same policy and tofu-risk choice, so nested groups match alike. A
     * group whose members are all dropped is empty, has a maxKeyLength of 0 and matches nothing.
     */
    private fun open(dict: DictDocument, policy: GroupMatchPolicy, dropTofuRisk: Boolean): Dictionary =
        when (dict) {
            is DictDocument.Text -> file("text", dict.file)
            is DictDocument.Ocd2 -> file("ocd2", dict.file)
            is DictDocument.Ocd -> file("ocd", dict.file)
            is DictDocument.Inline -> SortedListDictionary(dict.entries.map { (key, value) -> key to listOf(value) })
            is DictDocument.Group -> DictionaryGroup(
                dict.dicts.filter { kept(it, dropTofuRisk) }.map { open(it, policy, dropTofuRisk) },
                policy,
            )
        }

    /**
     * The cache is keyed by type and file, so one file named under two types is decoded twice; an
     * open that throws leaves nothing stored.
     */
    private fun file(type: String, file: String): Dictionary =
        opened.getOrPut(type to file) { provider.open(type, file) }
}
