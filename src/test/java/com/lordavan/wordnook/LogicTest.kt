package com.lordavan.wordnook

import androidx.compose.runtime.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogicTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = Storage(ctx)
    private val found = mutableStateListOf<String>()
    private val bonus = mutableStateListOf<String>()
    private val toast = mutableStateOf("")
    private val color = mutableStateOf(Color.Gray)
    private val complete = mutableStateOf(false)

    private fun play(word: String, mode: Mode = Mode.CLASSIC, day: Int = 100, required: List<String> = listOf("rid", "ride")) {
        submit(word.indices.toList().toMutableStateList(), found, bonus, Feedback(ctx, store), required, store, word.toList(),
            mutableStateOf(Offset.Zero), toast, color, mutableIntStateOf(0), mode, day, complete)
    }

    @Test fun puzzlesKeepTheirBoundsAndFollowTheSeed() {
        for (seed in 1L..30) for (kids in listOf(false, true)) {
            val p = buildPuzzle(ctx, seed, kids)
            assertEquals(p.base.toList().sorted(), p.letters.sorted())
            assertTrue(p.words.size in (if (kids) 5..12 else 5..16) && (!kids || p.base.length == 6))
            assertTrue(p.words.all { w -> w.length in 3..(if (kids) 4 else 9) && w.all { c -> w.count { it == c } <= p.base.count { it == c } } })
            assertEquals(p, buildPuzzle(ctx, seed, kids))
        }
    }

    @Test fun progressRoundTripsAndBrokenSavesGiveNull() {
        val s = serializeProgress(7, "KIDS", listOf('a', 'b'), listOf("cat"), listOf("dog", "eel"), mapOf("x.y" to 2))
        assertEquals(SavedProgress(7, "KIDS", "ab", listOf("cat"), listOf("dog", "eel"), mapOf("x.y" to 2)), parseProgress(s))
        assertNull(parseProgress("x|KIDS|ab|||"))
        assertNull(parseProgress("1|KIDS"))
    }

    @Test fun submitJudgesEachWord() {
        Dictionary.ensureLoaded(ctx)
        play("ri")
        assertEquals("", toast.value)
        play("rid")
        assertEquals(listOf("rid"), found)
        assertFalse(complete.value)
        play("sir")
        assertEquals(listOf("sir") to 1, bonus to store.coins)
        for (w in listOf("rid", "sir")) { toast.value = ""; play(w); assertEquals("Already found", toast.value) }
        play("dri")
        assertEquals("Not a word" to Color.Red, toast.value to color.value)
    }

    @Test fun finishingTheDailyKeepsTheStreak() {
        store.lastDailyDay = 99; store.dailyStreak = 4
        for ((mode, day, streak) in listOf(Triple(Mode.DAILY, 100, 5), Triple(Mode.DAILY, 100, 5), Triple(Mode.DAILY, 102, 1), Triple(Mode.CLASSIC, 104, 1))) {
            found.clear(); play("rid", mode, day, listOf("rid"))
            assertEquals(true to streak, complete.value to store.dailyStreak)
        }
    }
}
