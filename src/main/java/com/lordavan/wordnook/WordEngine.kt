/*
 * Builds a word puzzle from a base word and every dictionary word that can be spelled from its
 * letters. buildPuzzle loads the Dictionary first, then tries up to 80 seeded random bases and
 * keeps the first whose answer count falls in the mode's range. If none fits, it walks the bases
 * in order from the seed position and takes the first with at least three answers. One Random
 * drives both the base choice and the letter shuffle, so for a fixed dictionary the same seed
 * gives the same puzzle.
 */
package com.lordavan.wordnook

import android.content.Context
import kotlin.random.Random

/**
 * Expects lowercase a-z only, since any other character indexes outside the 26 slots and throws.
 */
private fun letterCounts(s: String): IntArray { val c = IntArray(26); for (ch in s) c[ch - 'a']++; return c }
private fun isSubMultiset(word: String, baseCounts: IntArray): Boolean {
    // Stops as soon as one letter exceeds the base's count, e.g. "noon" against base "nook" fails
    // at the second n.
    val c = IntArray(26); for (ch in word) { val i = ch - 'a'; c[i]++; if (c[i] > baseCounts[i]) return false }
    return true
}

fun buildPuzzle(ctx: Context, seed: Long, kids: Boolean): Puzzle {
    Dictionary.ensureLoaded(ctx)
    val n = Dictionary.baseCount(); if (n == 0) return Puzzle("nook", listOf('n','o','o','k'), listOf("nook"))
    val rng = Random(seed)
    val maxLen = if (kids) 4 else Int.MAX_VALUE      // child words are 3..4
    // Too few or too many answers sends the loop on to another base.
    val foundRange = if (kids) 5..12 else 5..16
    repeat(80) {
        val base = Dictionary.baseAt(rng.nextInt(n))
        // A pick that is not six letters long in kids mode still uses up one of the 80 tries.
        if (kids && base.length != 6) return@repeat              // child puzzles use 6-letter bases
        val counts = letterCounts(base)
        val lenCap = if (kids) maxLen else base.length
        // Every answer is scanned on each try; in adult mode the base itself qualifies, because
        // lenCap equals its length.
        val found = Dictionary.answers().asSequence()
            .filter { it.length in 3..lenCap && isSubMultiset(it, counts) }.toMutableList()
        if (found.size in foundRange) {
            // Orders by length, then alphabetically, e.g. "tan", "ant", "ants" becomes "ant",
            // "tan", "ants".
            found.sortWith(compareBy<String>({ it.length }, { it }))
            return Puzzle(base, shuffledLetters(base, rng), found)
        }
    }
    // fallback: first base with >=3 answers, walking forward from the seed position
    var idx = (seed % n).toInt().coerceAtLeast(0)
    var attempts = 0
    while (attempts < n) {
        val base = Dictionary.baseAt(idx); val counts = letterCounts(base)
        val lenCap = if (kids) maxLen else base.length
        // Unlike the random pass, this pass does not require a six-letter base in kids mode.
        val found = Dictionary.answers().filter { it.length in 3..lenCap && isSubMultiset(it, counts) }.sortedWith(compareBy<String>({ it.length }, { it }))
        if (found.size >= 3) return Puzzle(base, shuffledLetters(base, rng), found)
        attempts++
        // step to the next base, wrapping around
        idx = (idx + 1) % n
    }
    // Reached only when no base yields three answers.
    return Puzzle("nook", listOf('n','o','o','k'), listOf("nook"))
}

// Fisher-Yates shuffle of the base letters
private fun shuffledLetters(base: String, rng: Random): List<Char> {
    val letters = base.toCharArray().toMutableList()
    // Each index, walking from the end, swaps with a random index at or before it, possibly
    // itself.
    for (i in letters.size - 1 downTo 0) {
        val j = rng.nextInt(i + 1)
        val tmp = letters[i]; letters[i] = letters[j]; letters[j] = tmp
    }
    return letters
}

/**
 * Packs the numbers as digits, e.g. year 5, month 12, day 31 gives 51231.
 */
fun dailySeed(y: Int, m: Int, d: Int) = y.toLong() * 10000 + m * 100 + d

data class Puzzle(val base: String, val letters: List<Char>, val words: List<String>)

/** assets/words.txt; the bases are the words of six or more letters. */
object Dictionary {
    private var words = listOf<String>()
    /**
     * Computed once on first use, so it must not be read before ensureLoaded has filled words.
     */
    private val bases by lazy { words.filter { it.length >= 6 } }
    fun ensureLoaded(ctx: Context) {
        // Loads only while the list is empty and keeps lines of at least three characters.
        if (words.isEmpty()) words = ctx.assets.open("words.txt").reader().readLines().filter { it.length >= 3 }
    }
    fun answers() = words
    fun baseCount() = bases.size
    fun baseAt(i: Int) = bases[i]
}
