package com.lordavan.wordnook

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private val roots = mutableListOf<ViewRootForTest>()
    private var activity = launch()
    private val store get() = Storage(activity)
    private val saved get() = idle().let { parseProgress(store.progress)!! }
    private val required get() = buildPuzzle(activity, saved.seed, saved.mode == "KIDS").words

    private fun launch(): MainActivity {
        roots.clear(); ViewRootForTest.onViewCreatedCallback = { roots += it }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    private fun nodes() = idle().let { roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.rootSemanticsNode) } }
    private fun node(s: String) = nodes().first { s == it.config.getOrNull(SemanticsProperties.TestTag) || s in it.config.getOrElse(SemanticsProperties.Text) { listOf() }.map { it.text } }
    private fun click(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); idle() }
    private fun clickSwitch() = click(nodes().first { SemanticsProperties.ToggleableState in it.config })

    @Test fun dragFindsWordAndRelaunchResumes() {
        val word = required.last()
        val at = mutableListOf<Int>()
        for (ch in word) at += saved.letters.indices.first { saved.letters[it] == ch && it !in at }
        val wheel = node("wheel")
        for ((action, i) in listOf(0 to at[0]) + at.map { 2 to it } + (1 to at.last())) {
            val p = wheel.positionInRoot + centerFor(wheel.size.width.toFloat(), i, at.size)
            roots[0].view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0)); idle()
        }
        node(word.uppercase())
        activity = launch()
        node(word.uppercase())
    }

    @Test fun modeButtonsStartThatMode() {
        click(node("KIDS"))
        assertEquals("KIDS" to 6, saved.mode to saved.letters.length)
        click(node("CROSSWORD"))
        node("grid")
    }

    @Test fun hintCostsCoinsOrOpensTheNeedCoinsDialog() {
        val hint = "Hint ($HINT_COST)"
        click(node(hint))
        assertEquals(mapOf(required[0] to 1) to 25, saved.revealed to store.coins)
        click(node(hint)); click(node(hint))
        click(node("Get 40 coins"))
        click(node(hint)); click(node(hint))
        click(node("Watch ad"))
        node("No ad available right now")
        assertEquals(15, store.coins)
    }

    @Test fun switchesPersistAcrossRelaunch() {
        click(node("Settings")); clickSwitch()
        activity = launch()
        click(node("Settings")); clickSwitch()
        assertEquals(true to true, store.soundOn to store.hapticsOn)
    }

    @Test fun shareOnCompletedPuzzleStartsTheChooser() {
        store.progress = serializeProgress(saved.seed, "DAILY", saved.letters.toList(), required, listOf(), mapOf())
        activity = launch()
        click(node("Share"))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue("found ${required.size} words" in send.getStringExtra(Intent.EXTRA_TEXT)!!)
    }
}
