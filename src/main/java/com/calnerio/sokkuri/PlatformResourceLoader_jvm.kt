package com.calnerio.sokkuri

import com.calnerio.sokkuri.resource.ResourceLoader

// Shared instance handed out by [defaultResourceLoader].
private val defaultLoader: ResourceLoader = ClasspathResourceLoader()

/**
 * The [ResourceLoader] the library uses to serve its own bundled configs and dictionaries.
 *
 * JVM reads them from the classpath.
 */
public fun defaultResourceLoader(): ResourceLoader = defaultLoader
