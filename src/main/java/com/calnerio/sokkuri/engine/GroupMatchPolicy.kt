package com.calnerio.sokkuri.engine

/**
 * Two named choices, and no behavior is defined here.
 */
enum class GroupMatchPolicy { SHORT_CIRCUIT, UNION }
