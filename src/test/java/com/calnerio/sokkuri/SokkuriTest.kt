/*
 * Runs the bundled configs end to end through Sokkuri, and checks that a missing config comes back
 * as a failed result rather than a thrown exception.
 */
package com.calnerio.sokkuri

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SokkuriTest {
    @Test
    fun s2tPrefersPhrasesAndCopiesWhatNoKeyMatches() {
        val result = Sokkuri.createResult(SokkuriConfig.S2T, SokkuriOptions.DEFAULT)
        val sokkuri = (result as Sokkuri.CreateResult.Success).sokkuri
        // The description sequence ⿰头发 is copied unchanged, while the same characters outside it
        // are converted.
        assertEquals("頭髮乾燥，⿰头发 ok", sokkuri.convert("头发干燥，⿰头发 ok"))
    }

    @Test
    fun t2sNormalizesCompatibilityIdeographsFirst() {
        assertEquals("乾隆的头发乐", Sokkuri.create(SokkuriConfig.T2S).convert("乾隆的頭髮\uF914"))
    }

    @Test
    fun tofuRiskDictionariesNeedTheOption() {
        assertEquals("鱲", Sokkuri.create(SokkuriConfig.T2S).convert("鱲"))
        // Only with the option does the tofu-risk dictionary rewrite the character, here into an
        // escaped surrogate pair.
        assertEquals("\uD86D\uDEAD", Sokkuri.create(SokkuriConfig.T2S, SokkuriOptions(true)).convert("鱲"))
    }

    @Test
    fun s2twConvertsToTaiwanVariants() {
        assertEquals("偽頭髮", Sokkuri.create(SokkuriConfig.S2TW).convert("伪头发"))
    }

    @Test
    fun aMissingConfigIsAFailureNotAThrow() {
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        // With the platform loader as parent, the library classes load anew from the classpath
        // through this loader, which hides every `config/` resource. Those classes differ from the
        // test's own, so they are reached by reflection and the error is compared by class name.
        val loader = object : URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()) {
            override fun getResource(name: String): URL? = if (name.startsWith("config/")) null else super.getResource(name)
        }
        loader.use {
            // The first constant is S2T, hence `config/s2t.json` in the message.
            val config = it.loadClass(SokkuriConfig::class.java.name).enumConstants.first()
            val options = it.loadClass(SokkuriOptions::class.java.name)
            val companion = it.loadClass(Sokkuri::class.java.name).getField("Companion").get(null)
            val result = companion.javaClass.getMethod("createResult", config.javaClass, options)
                .invoke(companion, config, options.getConstructor(Boolean::class.java).newInstance(false))
            val error = result.javaClass.getMethod("getError").invoke(result) as Exception
            assertEquals(SokkuriException.FileNotFound::class.java.name, error.javaClass.name)
            assertTrue(error.message!!.startsWith("cannot find config/s2t.json: not on the classpath"))
        }
    }
}
