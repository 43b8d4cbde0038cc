package com.calnerio.sokkuri

/**
 * The typed failures of [Sokkuri.create] and [Sokkuri.createResult].
 */
public sealed class SokkuriException(message: String) : Exception(message) {
    /** A config or dictionary that the loader does not have; [hint] says where to look. */
    public class FileNotFound(public val path: String, public val hint: String) :
        SokkuriException("cannot find $path: $hint")

    /** A dictionary file that does not follow its format. */
    public class InvalidFormat(message: String) : SokkuriException(message)

    /** A config that is malformed or names what the config format does not have. */
    public class InvalidConfig(message: String) : SokkuriException(message)

    /** Something the config format declares but this library cannot do. */
    public class Unsupported(message: String) : SokkuriException(message)
}
