package com.calnerio.sokkuri.config

/** 체인 단계와 그룹 멤버 사전의 JSON 경로 문자열을 만든다. */
object DictPath {
    /**
     * stage("chain", 2) gives "chain[2].dict".
     */
    fun stage(list: String, index: Int) = "$list[$index].dict"
    /**
     * groupMember("g", 0) gives "g.dicts[0]".
     */
    fun groupMember(group: String, index: Int) = "$group.dicts[$index]"
}
