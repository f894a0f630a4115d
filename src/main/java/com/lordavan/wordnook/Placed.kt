/*
 * Anchors a word at row r and column c, running across or down.
 */
package com.lordavan.wordnook

data class Placed(val word: String, val r: Int, val c: Int, val horizontal: Boolean) {
    /**
     * Steps one cell per letter, so "CAT" at (2,5) across gives (2,5),(2,6),(2,7).
     */
    fun cells(): List<Pair<Int, Int>> = word.indices.map { i ->
        if (horizontal) r to (c + i) else (r + i) to c
    }
}
