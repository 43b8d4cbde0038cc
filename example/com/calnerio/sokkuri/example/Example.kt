package com.calnerio.sokkuri.example

import com.calnerio.sokkuri.Sokkuri
import com.calnerio.sokkuri.SokkuriConfig
import com.calnerio.sokkuri.SokkuriOptions

/**
 * Converts standard input with the bundled config named first on the command line
 * (S2T, T2S or S2TW); `tofu-risk` after it pulls in the tofu-risk dictionaries.
 */
fun main(args: Array<String>) {
    // args.first() throws on an empty command line, and valueOf throws on a name that is not one
    // of the enum constants.
    val config = SokkuriConfig.valueOf(args.first())
    val options = SokkuriOptions(includeTofuRiskDictionaries = "tofu-risk" in args)
    val text = System.`in`.readBytes().decodeToString()
    System.out.write(Sokkuri.create(config, options).convert(text).encodeToByteArray())
    System.out.flush()
}
