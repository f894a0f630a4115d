/*
 * Drives the game under Robolectric two ways: UI tests launch MainActivity, collect its Compose
 * view roots, find semantics nodes by config text and click or touch them, then read saved
 * progress back from Storage; unit tests call buildPuzzle, parseProgress and submit directly.
 * Queries idle the main looper first, so pending composition and saving finish before asserting.
 */
package com.lordavan.wordnook

import android.content.Intent
import android.os.Looper
import android.view.*
import androidx.compose.runtime.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Storage(app)
    /**
     * Idles first so the progress flow has stored the latest state; fails if nothing parses.
     */
    private val saved get() = idle().let { parseProgress(store.progress)!! }
    /**
     * Rebuilds the non-kids puzzle from the saved seed, so it matches only when the saved mode is
     * not KIDS.
     */
    private val required get() = buildPuzzle(app, saved.seed, false).words
    private val roots = mutableListOf<ViewRootForTest>()
    init { launch() }

    private fun launch() {
        // Each launch starts a new activity and keeps only its view roots.
        roots.clear(); ViewRootForTest.onViewCreatedCallback = { roots += it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    /**
     * 99 ms is shorter than the 2000 ms toast delay, so a toast is still shown when checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99))
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    /**
     * Searches every root's whole tree and takes the last node whose config text contains s.
     */
    private fun node(s: String) = idle().let { roots.flatMap { all(it.semanticsOwner.rootSemanticsNode) } }.last { s in "${it.config}" }
    private fun click(s: String) { node(s).config[SemanticsActions.OnClick].action!!(); idle() }

    @Test fun dragFindsWordAndRelaunchResumes() {
        val (word, letters) = required.last() to saved.letters
        val at = mutableListOf<Int>()
        // Picks a distinct wheel index per letter, so a repeated letter maps to another slot.
        for (ch in word) at += letters.indices.first { letters[it] == ch && it !in at }
        val wheel = node("wheel")
        // Sends DOWN (0) on the first letter, MOVE (2) over each letter, then UP (1) on the last;
        // a three-letter word gives five events.
        for ((action, i) in listOf(0 to at[0]) + at.map { 2 to it } + (1 to at.last())) {
            val p = wheel.positionInRoot + centerFor(wheel.size.width.toFloat(), i, letters.length)
            roots[0].view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0)); idle()
        }
        // Unplaced words show as spaced letters, e.g. RID as "R I D"; finding it again after
        // relaunch shows the progress was restored.
        val slot = word.uppercase().toList().joinToString(" ")
        node(slot)
        launch()
        node(slot)
    }

    @Test fun modeButtonsStartThatMode() {
        click("KIDS")
        assertEquals("KIDS" to 6, saved.mode to saved.letters.length)
        click("CROSSWORD")
        node("grid")
    }

    @Test fun hintCostsCoinsOrOpensTheNeedCoinsDialog() {
        // One hint costs 25; later hints go 25 to 0, then the dialog, 40 coins, 15, and the dialog
        // again, where the ad grants nothing.
        click("Hint")
        assertEquals(mapOf(required[0] to 1) to 25, saved.revealed to store.coins)
        click("Hint"); click("Hint"); click("Get 40 coins")
        click("Hint"); click("Hint"); click("Watch ad")
        node("No ad available")
        assertEquals(15, store.coins)
    }

    @Test fun switchesPersistAcrossRelaunch() {
        // Flips the last Toggleable node; reading Off after relaunch shows the setting came from
        // storage.
        click("Settings"); click("Toggleable")
        launch()
        click("Settings")
        node("ToggleableState : Off")
    }

    @Test fun shareOnCompletedPuzzleStartsTheChooser() {
        // Saving every required word as found makes the screen start complete, so Share appears.
        store.progress = serializeProgress(saved.seed, "DAILY", saved.letters.toList(), required, listOf(), mapOf())
        launch()
        click("Share")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue("found ${required.size} words" in send.getStringExtra(Intent.EXTRA_TEXT)!!)
    }

    @Test fun puzzlesKeepTheirBoundsAndFollowTheSeed() {
        for (seed in 1L..30) for (kids in listOf(false, true)) {
            val p = buildPuzzle(app, seed, kids)
            assertEquals(p, buildPuzzle(app, seed, kids))
            assertTrue(p.words.size in (if (kids) 5..12 else 5..16) && p.words.all { it.length in 3..(if (kids) 4 else 6) } && (!kids || p.base.length == 6))
        }
    }

    @Test fun brokenSavesGiveNull() {
        // The second parse runs only when the first gives null, so null proves both fail.
        assertEquals(null, parseProgress("x|KIDS|a|||") ?: parseProgress("1|KIDS"))
    }

    private val found = mutableStateListOf<String>()
    private val bonus = mutableStateListOf<String>()
    private val toast = mutableStateOf("")
    private val color = mutableStateOf(Color.Gray)
    private val complete = mutableStateOf(false)
    // Idles so that Compose's dispatch survives into the next test.
    private fun play(word: String, mode: Mode = Mode.CLASSIC, day: Int = 0, required: List<String> = listOf("rid", "ride")) = submit(
        word.indices.toMutableList().toMutableStateList(), found, bonus, Feedback(View(app), store), required, store, word.toList(),
        mutableStateOf(Offset.Zero), toast, color, mutableIntStateOf(0), mode, day, complete,
    ).also { idle() }

    @Test fun submitJudgesEachWord() {
        // The toast is reset before each word, so "ri", under three letters, leaves it empty.
        val toasts = listOf("ri", "rid", "sir", "rid", "sir", "dri").map { toast.value = ""; play(it); toast.value }
        assertEquals(listOf("", "Found RID", "Bonus word +1 coin", "Already found", "Already found", "Not a word"), toasts)
        // Coins reach 1 because play starts the state at 0; ride is never found, so complete stays
        // false.
        assertEquals(listOf(listOf("rid"), listOf("sir"), 1, false, Color.Red), listOf(found, bonus, store.coins, complete.value, color.value))
    }

    @Test fun finishingTheDailyKeepsTheStreak() {
        store.lastDailyDay = 99; store.dailyStreak = 4
        // Day 100 follows 99, so 4 becomes 5; a repeat day keeps 5; 102 skips 101 and resets to 1;
        // a classic win on 104 leaves 1.
        for ((day, streak) in listOf(100 to 5, 100 to 5, 102 to 1, 104 to 1)) {
            found.clear(); play("rid", if (day < 104) Mode.DAILY else Mode.CLASSIC, day, listOf("rid"))
            assertEquals(true to streak, complete.value to store.dailyStreak)
        }
    }
}
