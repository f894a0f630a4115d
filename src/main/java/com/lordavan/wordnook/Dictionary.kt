package com.lordavan.wordnook

import android.content.Context

/** The word list in assets/words.txt, one lowercase word a line, read once. */
object Dictionary {
    private var words = emptyList<String>()

    fun ensureLoaded(ctx: Context) {
        if (words.isEmpty()) words = ctx.assets.open("words.txt").reader().readLines().filter { it.length >= 3 }
    }
    /** Every word of three or more letters; the bases are those of six or more. */
    fun answers() = words
    fun baseCount() = words.count { it.length >= 6 }
    fun baseAt(i: Int) = words.filter { it.length >= 6 }[i]
}
