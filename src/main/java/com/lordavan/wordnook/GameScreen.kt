/*
 * Runs a word-wheel puzzle screen: the player drags across letters set on a circle to spell words,
 * and each word is checked against the puzzle's required words and a dictionary. GameScreen holds
 * all Compose state, restores it from Storage on first composition, and writes a serialized
 * snapshot back whenever any of it changes. A drag on the wheel is tracked by pointerGesture,
 * which grows the selection through hitTest and centerFor and passes it to submit on release.
 * submit updates the found and bonus lists, coins, completion and the daily streak. Coin changes
 * go through setCoins, and small callable classes back the dialog, settings and share buttons.
 */
package com.lordavan.wordnook

import android.content.Context
import android.content.Intent
import android.view.*
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.*
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.*
import java.time.LocalDate
import kotlin.math.*
import kotlin.random.Random
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen() {
    val ctx = LocalContext.current
    val store = remember { Storage(ctx) }
    val feedback = Feedback(LocalView.current, store)
    val today = LocalDate.now()
    val todaySeed = dailySeed(today.year, today.monthValue, today.dayOfMonth)
    // Parsed once per composition lifetime; saved may be null, so every restored field below falls
    // back to a fresh value.
    val saved = remember { parseProgress(store.progress) }
    var mode by remember { mutableStateOf(Mode.entries.find { it.name == saved?.mode } ?: Mode.DAILY) }
    var seed by remember { mutableLongStateOf(saved?.seed ?: todaySeed) }
    var puzzle by remember { mutableStateOf(buildGamePuzzle(ctx, seed, mode)) }
    // Saved letters win over puzzle.letters so a restored wheel keeps its order; the wheel and
    // submit read this list, not the puzzle.
    val displayLetters = remember { (saved?.letters?.toList() ?: puzzle.letters).toMutableStateList() }
    val found = remember { saved?.found.orEmpty().toMutableStateList() }
    val bonusFound = remember { saved?.bonus.orEmpty().toMutableStateList() }
    // Maps a word to how many of its leading letters hints have revealed.
    val revealed = remember { saved?.revealed.orEmpty().toList().toMutableStateMap() }
    val completeState = remember { mutableStateOf(found.containsAll(puzzle.words)) }
    val selection = remember { mutableStateListOf<Int>() }
    val pointerState = remember { mutableStateOf(Offset.Zero) }
    val toastState = remember { mutableStateOf("") }
    val toastColorState = remember { mutableStateOf(Color.Gray) }
    val coinsState = remember { mutableIntStateOf(store.coins) }
    val needCoinsState = remember { mutableStateOf(false) }
    val soundState = remember { mutableStateOf(store.soundOn) }
    val hapticsState = remember { mutableStateOf(store.hapticsOn) }
    var settingsOpen by remember { mutableStateOf(false) }
    // snapshotFlow re-reads seed, mode and the four collections after each snapshot change and
    // emits a new string only when it differs, so each change is saved once for the screen's
    // lifetime.
    LaunchedEffect(Unit) {
        snapshotFlow { serializeProgress(seed, mode.name, displayLetters.toList(), found.toList(), bonusFound.toList(), revealed.toMap()) }
            .collect { store.progress = it }
    }
    // Keyed on the text, so a new message cancels the pending delay and gets its own 2 seconds
    // before being blanked.
    LaunchedEffect(toastState.value) { delay(2000); toastState.value = "" }
    // A letter shows if its word is found or its index is below the hint count; with
    // revealed["cat"] = 2 this gives C, A, _.
    fun shown(w: String, i: Int) = if (w in found || i < (revealed[w] ?: 0)) w[i].uppercase() else "_"
    // Only crossword mode builds a grid; the empty list sends every word to the plain list below.
    val placed = remember(puzzle, mode) { if (mode == Mode.CROSSWORD) layoutCrossword(puzzle.words) else listOf() }
    val wheelDp = 260.dp
    val wheelPx = with(LocalDensity.current) { wheelDp.toPx() }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        FlowRow {
            for (m in Mode.entries) TextButton({
                // Daily always reuses today's seed; other modes get a random one, and all progress
                // lists are cleared so the new puzzle starts empty.
                mode = m; seed = if (m == Mode.DAILY) todaySeed else Random.nextLong(); puzzle = buildGamePuzzle(ctx, seed, m)
                displayLetters.clear(); displayLetters += puzzle.letters
                found.clear(); bonusFound.clear(); revealed.clear(); completeState.value = false
            }) { Text(m.name) }
            Button({
                // A hint targets the first unfound word in puzzle order and does nothing once all
                // are found.
                val word = puzzle.words.firstOrNull { it !in found } ?: return@Button
                // merge adds one revealed letter per paid hint: 0 becomes 1, then 2.
                if (coinsState.intValue < 25) needCoinsState.value = true
                else { setCoins(store, coinsState, coinsState.intValue - 25); revealed.merge(word, 1, Int::plus) }
            }) { Text("Hint (25)") }
            Button({ settingsOpen = true }) { Text("Settings") }
        }
        Text("Coins: ${coinsState.intValue}  Bonus words: ${bonusFound.size}")
        if (placed.isNotEmpty()) {
            // A shared cell shows its letter once either word does.
            val cells = placed.flatMap { p -> p.cells().mapIndexed { i, rc -> rc to shown(p.word, i) } }.sortedByDescending { it.second }.toMap()
            val (rows, cols) = cells.keys.unzip()
            // Rows and columns span the bounding box of all cells; positions no word covers print
            // as a space.
            Text((rows.min()..rows.max()).joinToString("\n") { r -> (cols.min()..cols.max()).joinToString(" ") { cells[r to it] ?: " " } },
                Modifier.testTag("grid"), fontFamily = FontFamily.Monospace)
        }
        // Lists words the grid could not place, each letter spaced out with blanks for hidden
        // ones.
        Text(puzzle.words.filter { w -> placed.none { it.word == w } }.joinToString("   ") { w -> w.indices.joinToString(" ") { shown(w, it) } })
        Text(toastState.value, color = toastColorState.value)
        if (completeState.value) {
            Text("Puzzle complete!")
            Button(ShareAction(ctx, puzzle.words, mode, store)) { Text("Share") }
        }
        Text(selection.joinToString("") { displayLetters[it].uppercase() })
        Box(
            Modifier.size(wheelDp).testTag("wheel")
                .pointerInput(puzzle, mode) {
                    awaitPointerEventScope {
                        pointerGesture(selection, displayLetters, wheelPx, feedback, pointerState, found, bonusFound, puzzle.words,
                            store, toastState, toastColorState, coinsState, mode, today.toEpochDay().toInt(), completeState)
                    }
                }
                .drawBehind {
                    val points = selection.map { centerFor(wheelPx, it, displayLetters.size) }
                    points.forEach { drawCircle(Color.Yellow, wheelPx / 10, it) }
                    (points + pointerState.value).zipWithNext { a, b -> drawLine(Color.Red, a, b, 10f) }
                },
        ) {
            displayLetters.forEachIndexed { i, ch ->
                val c = centerFor(wheelPx, i, displayLetters.size) - Offset(wheelPx / 10, wheelPx / 10)
                Box(Modifier.offset { IntOffset(c.x.toInt(), c.y.toInt()) }.size(wheelDp / 5), Alignment.Center) { Text(ch.uppercase()) }
            }
        }
    }
    // With the no-op dismiss handler, the dialog only closes through its two buttons.
    if (needCoinsState.value) AlertDialog(
        NeedCoinsDialogDismiss,
        { TextButton(AddCoinsAction(coinsState, store, needCoinsState)) { Text("Get 40 coins") } },
        dismissButton = { TextButton(NoAdAction(toastState, needCoinsState)) { Text("Watch ad") } },
    )
    // settingsOpen only becomes false through the Done button.
    if (settingsOpen) ModalBottomSheet(SettingsSheetDismiss) {
        Text("Sound"); Switch(soundState.value, SoundToggle(store, soundState))
        Text("Haptics"); Switch(hapticsState.value, HapticsToggle(store, hapticsState))
        Button({ settingsOpen = false }) { Text("Done") }
    }
}

/**
 * Reads the sound and haptics flags from the store on every tap, so switch changes apply at once.
 */
class Feedback(private val view: View, private val store: Storage) {
    fun tap() {
        if (store.soundOn) view.playSoundEffect(SoundEffectConstants.CLICK)
        if (store.hapticsOn) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}

/**
 * Keeps the shown coin count and the stored one equal; every coin change in this screen goes
 * through here.
 */
fun setCoins(store: Storage, coinsState: MutableIntState, value: Int) {
    coinsState.intValue = value; store.coins = value
}

/**
 * Places letter l of t clockwise from the top on a circle of radius 0.35 around the wheel centre;
 * with wheelPx = 1000, l = 0 gives (500, 150) and l = t/4 gives (850, 500).
 */
fun centerFor(wheelPx: Float, l: Int, t: Int) = (2 * PI * l / t).let { Offset(0.5f + 0.35f * sin(it).toFloat(), 0.5f - 0.35f * cos(it).toFloat()) * wheelPx }

/**
 * Returns the lowest index whose centre lies within wheelPx / 8 of pos, a slightly larger radius
 * than the drawn wheelPx / 10 circle, or null if none.
 */
fun hitTest(pos: Offset, count: Int, center: (Int, Int) -> Offset, wheelPx: Float) =
    (0 until count).firstOrNull { (center(it, count) - pos).getDistance() < wheelPx / 8 }

/**
 * Turns the selected indices into a word and scores it, clearing the selection first so the wheel
 * resets whatever the outcome.
 */
fun submit(
    selection: SnapshotStateList<Int>, found: SnapshotStateList<String>, bonusFound: SnapshotStateList<String>,
    feedback: Feedback, required: List<String>, store: Storage, displayLetters: List<Char>,
    pointerState: MutableState<Offset>, toastState: MutableState<String>, toastColorState: MutableState<Color>,
    coinsState: MutableIntState, mode: Mode, todayKey: Int, completeState: MutableState<Boolean>,
) {
    val word = selection.map { displayLetters[it] }.joinToString("")
    selection.clear(); pointerState.value = Offset.Zero
    // Words under three letters are dropped without a toast.
    if (word.length < 3) return
    toastColorState.value = Color.Gray
    toastState.value = when {
        // Required words are checked first, so a required word never counts as a bonus.
        word in required && word !in found -> {
            found += word; toastColorState.value = Color(0xFF2E7D32)
            completeState.value = found.containsAll(required)
            // The lastDailyDay check stops a second completion on the same day from changing the
            // streak.
            if (completeState.value && mode == Mode.DAILY && store.lastDailyDay != todayKey) {
                // Epoch days make yesterday todayKey - 1: a streak of 4 ending yesterday becomes
                // 5, and any gap resets it to 1.
                store.dailyStreak = if (store.lastDailyDay == todayKey - 1) store.dailyStreak + 1 else 1
                store.lastDailyDay = todayKey
            }
            "Found ${word.uppercase()}"
        }
        word in found || word in bonusFound -> "Already found"
        // Any other dictionary word earns one coin, once per word.
        word in Dictionary.answers() -> { bonusFound += word; setCoins(store, coinsState, coinsState.intValue + 1); "Bonus word +1 coin" }
        else -> { toastColorState.value = Color.Red; "Not a word" }
    }
}

fun shareResult(ctx: Context, count: Int, daily: Boolean, streak: Int) {
    val text = "I found $count words in ${if (daily) "the daily" else "a"} WordNook puzzle. Streak: $streak"
    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
}

/** Later words cross a placed word at a shared letter, their other cells free. */
private fun layoutCrossword(words: List<String>) = words.fold(listOf<Placed>()) { placed, w ->
    val taken = placed.flatMap { it.cells() }
    // The first word sits horizontally at (0, 0); each later word tries crossings against every
    // placed word's letters, and a word with no fitting crossing is left out of the grid.
    placed + listOfNotNull(if (placed.isEmpty()) Placed(w, 0, 0, true) else placed.flatMap { o ->
        o.cells().flatMapIndexed { i, (r, c) ->
            w.indices.filter { w[it] == o.word[i] }.map { j -> if (o.horizontal) Placed(w, r - j, c, false) else Placed(w, r, c - j, true) }
        }
    }.firstOrNull { p -> p.cells().count { it in taken } == 1 })
}

private suspend fun AwaitPointerEventScope.pointerGesture(
    selection: SnapshotStateList<Int>, displayLetters: SnapshotStateList<Char>,
    wheelPx: Float, feedback: Feedback, pointerState: MutableState<Offset>,
    found: SnapshotStateList<String>, bonusFound: SnapshotStateList<String>,
    required: List<String>, store: Storage,
    toastState: MutableState<String>, toastColorState: MutableState<Color>,
    coinsState: MutableIntState, mode: Mode, todayKey: Int,
    completeState: MutableState<Boolean>
) {
    fun start(pos: Offset) {
        selection.clear()
        pointerState.value = pos
        val i = hitTest(pos, displayLetters.size, { l, t -> centerFor(wheelPx, l, t) }, wheelPx)
        if (i != null) { selection.add(i); feedback.tap() }
    }
    fun submit() = submit(selection, found, bonusFound, feedback, required, store,
        displayLetters, pointerState, toastState, toastColorState, coinsState, mode, todayKey, completeState)
    while (true) {
        // requireUnconsumed = false lets a new drag begin even if the down event was already
        // consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        start(down.position)
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer is followed; an event with no changes ends the drag as if
            // released.
            val change = event.changes.firstOrNull() ?: break
            pointerState.value = change.position
            val over = hitTest(change.position, displayLetters.size, { l, t -> centerFor(wheelPx, l, t) }, wheelPx)
            // A letter joins the selection only once per drag, so passing back over it adds
            // nothing.
            if (over != null && (selection.isEmpty() || selection.last() != over) && !selection.contains(over)) {
                selection.add(over); feedback.tap()
            }
            change.consume()
            // Release ends the inner loop after the last position is recorded, then the word is
            // scored.
            if (!change.pressed) break
        }
        submit()
    }
}

/**
 * Kids mode is the only mode passed to buildPuzzle as a flag; the other modes differ only by seed.
 */
private fun buildGamePuzzle(ctx: Context, seed: Long, mode: Mode): Puzzle = buildPuzzle(ctx, seed, mode == Mode.KIDS)

/** Grants 40 coins and closes the need-coins dialog. */
private class AddCoinsAction(
    private val coinsState: MutableIntState, private val store: Storage,
    private val needCoinsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setCoins(store, coinsState, coinsState.intValue + 40); needCoinsState.value = false
    }
}

/** Shows a "no ad" toast and closes the need-coins dialog. */
private class NoAdAction(
    private val toastState: MutableState<String>, private val needCoinsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toastState.value = "No ad available right now"; needCoinsState.value = false
    }
}

/** No-op handler used by the need-coins dialog. */
private object NeedCoinsDialogDismiss : () -> Unit {
    override fun invoke() = Unit
}

/** No-op handler used by the Settings sheet. */
private object SettingsSheetDismiss : () -> Unit {
    override fun invoke() = Unit
}

/** Sound switch: updates the state and persists the setting. */
private class SoundToggle(
    private val store: Storage, private val soundState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        soundState.value = v; store.soundOn = v
    }
}

/** Haptics switch: updates the state and persists the setting. */
private class HapticsToggle(
    private val store: Storage, private val hapticsState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        hapticsState.value = v; store.hapticsOn = v
    }
}

/** Shares the result: word count, whether it was the daily puzzle, and the daily streak. */
private class ShareAction(
    private val ctx: Context,
    private val required: List<String>,
    private val mode: Mode,
    private val store: Storage,
) : () -> Unit {
    /**
     * Passes the total number of required words; the Share button only appears when all of them
     * are found.
     */
    override fun invoke() =
        shareResult(ctx, required.size, mode == Mode.DAILY, store.dailyStreak)
}
