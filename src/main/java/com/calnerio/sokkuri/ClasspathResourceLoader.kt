package com.calnerio.sokkuri

import com.calnerio.sokkuri.resource.ResourceLoader
import java.io.IOException

/**
 * [ResourceLoader] that reads bundled assets from the classpath.
 *
 * Leading slashes are stripped because classloader lookups are classpath-relative.
 *
 * A missing resource returns `null` rather than throwing: [Sokkuri.createResult] already turns an
 * absent bundled config into a public error.
 */
public class ClasspathResourceLoader : ResourceLoader {
    override fun load(path: String): ByteArray? {
        val relativePath = path.trimStart('/')
        // Falls back to the thread's context loader when this class has no classloader of its own;
        // if both are null the lookup yields null, same as a missing resource.
        val classLoader = javaClass.classLoader ?: Thread.currentThread().contextClassLoader
        return try {
            classLoader?.getResourceAsStream(relativePath)?.use { it.readBytes() }
        } catch (e: IOException) {
            // An unreadable resource is indistinguishable from an absent one to the caller — both
            // mean the bundled configuration cannot be served.
            null
        } catch (e: SecurityException) {
            // A denied read is reported like an absent resource, so callers see one failure shape.
            null
        }
    }

    /**
     * Text appended to the not-found error so the message says where to look.
     */
    override fun missingResourceHint(): String =
        "not on the classpath: the configs and dictionaries ship inside the sokkuri-runtime " +
            "artifact, so check that it is a runtime dependency and that packaging did not " +
            "filter its resources out"
}
