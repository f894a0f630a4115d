/*
 * Converts a puzzle's progress to and from one pipe-separated string, and keeps it in private
 * SharedPreferences together with settings, coins and daily-streak values. serializeProgress
 * writes six fields in a fixed order and parseProgress reads them back by position, so the two
 * must change together. Storage.progress holds that string, and every setter applies its change
 * asynchronously through apply().
 */
package com.lordavan.wordnook

import android.content.Context

// Order: seed|mode|letters|found(space)|bonus(space)|revealed "key.value" comma
fun serializeProgress(seed: Long, mode: String, letters: List<Char>, found: List<String>, bonus: List<String>, revealed: Map<String, Int>): String {
    // Each entry becomes key.value, e.g. {"tan": 2} gives "tan.2".
    val rev = revealed.entries.joinToString(",") { "${it.key}.${it.value}" }
    // Empty lists give empty fields, so the output always has six fields.
    return listOf(seed.toString(), mode, letters.joinToString(""), found.joinToString(" "), bonus.joinToString(" "), rev).joinToString("|")
}
fun parseProgress(s: String?): SavedProgress? {
    if (s.isNullOrBlank()) return null
    return try {
        // Fields past the sixth are ignored.
        val p = s.split("|"); if (p.size < 6) return null
        // Revealed entries split at their last dot, so keys may contain dots; a value that is not
        // a number throws, and the whole parse returns null.
        SavedProgress(p[0].toLong(), p[1], p[2],
            if (p[3].isBlank()) emptyList() else p[3].split(" "),
            if (p[4].isBlank()) emptyList() else p[4].split(" "),
            if (p[5].isBlank()) emptyMap() else p[5].split(",").associate { e -> val i = e.lastIndexOf('.'); e.substring(0, i) to e.substring(i + 1).toInt() })
    } catch (e: Exception) { null }
}

data class SavedProgress(val seed: Long, val mode: String, val letters: String, val found: List<String>, val bonus: List<String>, val revealed: Map<String, Int>)

class Storage(ctx: Context) {
    private val p = ctx.getSharedPreferences("wordnook", Context.MODE_PRIVATE)
    var soundOn get() = p.getBoolean("sound", true); set(v) = p.edit().putBoolean("sound", v).apply()
    var hapticsOn get() = p.getBoolean("haptics", true); set(v) = p.edit().putBoolean("haptics", v).apply()
    /**
     * A fresh install starts with 50 coins.
     */
    var coins get() = p.getInt("coins", 50); set(v) = p.edit().putInt("coins", v).apply()
    var dailyStreak get() = p.getInt("streak", 0); set(v) = p.edit().putInt("streak", v).apply()
    var lastDailyDay get() = p.getInt("lastDaily", 0); set(v) = p.edit().putInt("lastDaily", v).apply()
    /**
     * Setting null removes the key, so parseProgress then receives null.
     */
    var progress get() = p.getString("progress", null); set(v) = p.edit().putString("progress", v).apply()
}
