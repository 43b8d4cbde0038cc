package com.calnerio.sokkuri.config

import com.calnerio.sokkuri.engine.Dictionary

/**
 * 사전 파일을 형식(type)에 맞춰 [Dictionary]로 여는 추상화.
 */
fun interface DictionaryProvider {
    /**
     * The type string picks how the file is read.
     */
    fun open(type: String, file: String): Dictionary
}
