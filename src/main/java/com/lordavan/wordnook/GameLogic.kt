package com.lordavan.wordnook

import android.content.*
import android.view.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.*

val FoundColor = Color(0xFF2E7D32)

/** A click and a short haptic per letter, as the stored settings allow. */
class Feedback(private val view: View, private val store: Storage) {
    fun tap() {
        if (store.soundOn) view.playSoundEffect(SoundEffectConstants.CLICK)
        if (store.hapticsOn) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}

fun setCoins(store: Storage, coinsState: MutableIntState, value: Int) {
    coinsState.intValue = value; store.coins = value
}

/** Letter l of t on a circle in the wheelPx square, the first at the top. */
fun centerFor(wheelPx: Float, l: Int, t: Int) = (2 * PI * l / t).let { Offset(0.5f + 0.35f * sin(it).toFloat(), 0.5f - 0.35f * cos(it).toFloat()) * wheelPx }

fun hitTest(pos: Offset, count: Int, center: (Int, Int) -> Offset, wheelPx: Float) =
    (0 until count).firstOrNull { (center(it, count) - pos).getDistance() < wheelPx / 8 }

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
    toastState.value = when {
        word in required && word !in found -> {
            found += word; toastColorState.value = FoundColor
            completeState.value = found.containsAll(required)
            if (completeState.value && mode == Mode.DAILY && store.lastDailyDay != todayKey) {
                store.dailyStreak = if (store.lastDailyDay == todayKey - 1) store.dailyStreak + 1 else 1
                store.lastDailyDay = todayKey
            }
            "Found ${word.uppercase()}"
        }
        word in found || word in bonusFound -> "Already found"
        word in Dictionary.answers() -> { bonusFound += word; setCoins(store, coinsState, coinsState.intValue + 1); "Bonus word +1 coin" }
        else -> { toastColorState.value = Color.Red; "Not a word" }
    }
}

fun shareResult(ctx: Context, count: Int, daily: Boolean, streak: Int) {
    val text = "I found $count words in ${if (daily) "the daily" else "a"} WordNook puzzle! Daily streak: $streak"
    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
}
