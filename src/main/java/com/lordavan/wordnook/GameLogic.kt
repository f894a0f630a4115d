package com.lordavan.wordnook

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.*

val FoundColor = Color(0xFF2E7D32)

fun setCoins(store: Storage, coinsState: MutableIntState, value: Int) {
    coinsState.intValue = value; store.coins = value
}

/** Letter l of t on a circle inside the wheelPx square, the first at the top. */
fun centerFor(wheelPx: Float, l: Int, t: Int): Offset {
    val a = 2 * PI * l / t - PI / 2
    return Offset(wheelPx * (0.5f + 0.35f * cos(a).toFloat()), wheelPx * (0.5f + 0.35f * sin(a).toFloat()))
}

fun hitTest(pos: Offset, count: Int, center: (Int, Int) -> Offset, wheelPx: Float): Int? =
    (0 until count).firstOrNull { (center(it, count) - pos).getDistance() < wheelPx * 0.12f }

/** Judges the word that the selection spells, then clears the selection and the pointer. */
fun submit(
    selection: SnapshotStateList<Int>, found: SnapshotStateList<String>, bonusFound: SnapshotStateList<String>,
    feedback: Feedback, required: List<String>, store: Storage, displayLetters: List<Char>,
    pointerState: MutableState<Offset>, toastState: MutableState<String>, toastColorState: MutableState<Color>,
    coinsState: MutableIntState, mode: Mode, todayKey: Int, completeState: MutableState<Boolean>,
) {
    val word = selection.map { displayLetters[it] }.joinToString("")
    selection.clear(); pointerState.value = Offset.Zero
    if (word.length < 3) return
    toastColorState.value = Color.Gray
    when {
        word in required && word !in found -> {
            found += word; toastState.value = "Found ${word.uppercase()}"; toastColorState.value = FoundColor
            if (found.containsAll(required)) {
                completeState.value = true
                if (mode == Mode.DAILY && store.lastDailyDay != todayKey) {
                    store.dailyStreak = if (store.lastDailyDay == todayKey - 1) store.dailyStreak + 1 else 1
                    store.lastDailyDay = todayKey
                }
            }
        }
        word in found || word in bonusFound -> toastState.value = "Already found"
        word in Dictionary.answers() -> {
            bonusFound += word; setCoins(store, coinsState, coinsState.intValue + 1); toastState.value = "Bonus word +1 coin"
        }
        else -> { toastState.value = "Not a word"; toastColorState.value = Color.Red }
    }
}

fun shareResult(ctx: Context, count: Int, daily: Boolean, streak: Int) {
    val text = "I found $count words in ${if (daily) "the daily" else "a"} WordNook puzzle! Daily streak: $streak"
    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
}
