package com.lordavan.wordnook

import android.content.Context

/** Settings, coins, the daily streak and the saved game, in SharedPreferences. */
class Storage(ctx: Context) {
    private val p = ctx.getSharedPreferences("wordnook", 0)
    var soundOn get() = p.getBoolean("sound", true); set(v) = p.edit().putBoolean("sound", v).apply()
    var hapticsOn get() = p.getBoolean("haptics", true); set(v) = p.edit().putBoolean("haptics", v).apply()
    var coins get() = p.getInt("coins", 50); set(v) = p.edit().putInt("coins", v).apply()
    var dailyStreak get() = p.getInt("streak", 0); set(v) = p.edit().putInt("streak", v).apply()
    /** The day number of the last finished daily puzzle. */
    var lastDailyDay get() = p.getInt("lastDaily", 0); set(v) = p.edit().putInt("lastDaily", v).apply()
    var progress get() = p.getString("progress", null); set(v) = p.edit().putString("progress", v).apply()
}
