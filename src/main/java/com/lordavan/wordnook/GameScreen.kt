package com.lordavan.wordnook

import android.content.Context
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
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.*
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.delay

const val HINT_COST = 25

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen() {
    val ctx = LocalContext.current
    val store = remember { Storage(ctx) }
    val feedback = Feedback(LocalView.current, store)
    val today = LocalDate.now()
    val todaySeed = dailySeed(today.year, today.monthValue, today.dayOfMonth)
    val saved = remember { parseProgress(store.progress) }
    var mode by remember { mutableStateOf(Mode.entries.find { it.name == saved?.mode } ?: Mode.DAILY) }
    var seed by remember { mutableLongStateOf(saved?.seed ?: todaySeed) }
    var puzzle by remember { mutableStateOf(buildGamePuzzle(ctx, seed, mode)) }
    val displayLetters = remember { (saved?.letters?.toList() ?: puzzle.letters).toMutableStateList() }
    val found = remember { saved?.found.orEmpty().toMutableStateList() }
    val bonusFound = remember { saved?.bonus.orEmpty().toMutableStateList() }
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
    LaunchedEffect(Unit) {
        snapshotFlow { serializeProgress(seed, mode.name, displayLetters.toList(), found.toList(), bonusFound.toList(), revealed.toMap()) }
            .collect { store.progress = it }
    }
    LaunchedEffect(toastState.value) { delay(2000); toastState.value = "" }
    // Letter i of w shows once w is found or a hint revealed it.
    fun shown(w: String, i: Int) = if (w in found || i < (revealed[w] ?: 0)) w[i].uppercase() else "_"
    val placed = remember(puzzle, mode) { if (mode == Mode.CROSSWORD) layoutCrossword(puzzle.words) else listOf() }
    val wheelDp = 260.dp
    val wheelPx = with(LocalDensity.current) { wheelDp.toPx() }

    Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        FlowRow {
            for (m in Mode.entries) TextButton({
                mode = m; seed = if (m == Mode.DAILY) todaySeed else Random.nextLong(); puzzle = buildGamePuzzle(ctx, seed, m)
                displayLetters.clear(); displayLetters += puzzle.letters
                found.clear(); bonusFound.clear(); revealed.clear(); completeState.value = false
            }) { Text(m.name, color = if (m == mode) FoundColor else Color.Gray) }
        }
        Text("Coins: ${coinsState.intValue}   Bonus words: ${bonusFound.size}")
        if (placed.isNotEmpty()) {
            val cells = HashMap<Pair<Int, Int>, String>()
            for (p in placed) p.cells().forEachIndexed { i, rc -> cells[rc] = minOf(cells[rc] ?: "_", shown(p.word, i)) }
            val (rows, cols) = cells.keys.unzip()
            Text((rows.min()..rows.max()).joinToString("\n") { r -> (cols.min()..cols.max()).joinToString(" ") { cells[r to it] ?: " " } },
                Modifier.testTag("grid"), fontFamily = FontFamily.Monospace)
        }
        FlowRow {
            for (w in puzzle.words) if (placed.none { it.word == w }) Text(w.indices.joinToString(" ") { shown(w, it) }, Modifier.padding(6.dp))
        }
        Text(toastState.value, color = toastColorState.value)
        if (completeState.value) Button(ShareAction(ctx, puzzle.words, mode, store)) { Text("Share") }
        Text(selection.joinToString("") { displayLetters[it].uppercase() })
        Box(
            Modifier.size(wheelDp).testTag("wheel").background(Color(0xFFFFE0B2))
                .pointerInput(puzzle, mode) {
                    awaitPointerEventScope {
                        pointerGesture(selection, displayLetters, wheelPx, feedback, pointerState, found, bonusFound, puzzle.words,
                            store, toastState, toastColorState, coinsState, mode, today.toEpochDay().toInt(), completeState)
                    }
                }
                .drawBehind {
                    val points = selection.map { centerFor(wheelPx, it, displayLetters.size) }
                    points.forEach { drawCircle(Color.White, wheelPx / 10, it) }
                    if (points.isNotEmpty()) (points + pointerState.value).zipWithNext { a, b -> drawLine(Color(0xFFE65100), a, b, 10f) }
                },
        ) {
            displayLetters.forEachIndexed { i, ch ->
                val c = centerFor(wheelPx, i, displayLetters.size) - Offset(wheelPx / 10, wheelPx / 10)
                Box(Modifier.offset { IntOffset(c.x.toInt(), c.y.toInt()) }.size(wheelDp / 5), Alignment.Center) { Text(ch.uppercase(), fontSize = 28.sp) }
            }
        }
        Row {
            Button({
                // A hint reveals one more letter of the first required word not yet found.
                val word = puzzle.words.firstOrNull { it !in found && (revealed[it] ?: 0) < it.length } ?: return@Button
                if (coinsState.intValue < HINT_COST) needCoinsState.value = true
                else { setCoins(store, coinsState, coinsState.intValue - HINT_COST); revealed[word] = (revealed[word] ?: 0) + 1 }
            }) { Text("Hint ($HINT_COST)") }
            Button({ settingsOpen = true }) { Text("Settings") }
        }
    }
    if (needCoinsState.value) AlertDialog(
        NeedCoinsDialogDismiss,
        { TextButton(AddCoinsAction(coinsState, store, needCoinsState)) { Text("Get 40 coins") } },
        dismissButton = { TextButton(NoAdAction(toastState, needCoinsState)) { Text("Watch ad") } },
        title = { Text("A hint costs $HINT_COST coins") },
    )
    if (settingsOpen) ModalBottomSheet(SettingsSheetDismiss) {
        Text("Sound"); Switch(soundState.value, SoundToggle(store, soundState))
        Text("Haptics"); Switch(hapticsState.value, HapticsToggle(store, hapticsState))
        Button({ settingsOpen = false }) { Text("Done") }
    }
}

/** Lays the first word across, then each next word across a placed one at a shared letter where its other cells are free. */
private fun layoutCrossword(words: List<String>): List<Placed> {
    val placed = mutableListOf<Placed>()
    for (w in words) placed += if (placed.isEmpty()) Placed(w, 0, 0, true) else placed.firstNotNullOfOrNull { o ->
        o.cells().withIndex().firstNotNullOfOrNull { (i, rc) ->
            w.indices.firstNotNullOfOrNull { j ->
                Placed(w, rc.first - if (o.horizontal) j else 0, rc.second - if (o.horizontal) 0 else j, !o.horizontal).takeIf {
                    w[j] == o.word[i] && it.cells().withIndex().all { (k, cell) -> k == j || placed.none { q -> cell in q.cells() } }
                }
            }
        }
    } ?: continue
    return placed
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
    // Begins a new drag by dropping any earlier selection; the first letter counts only if the
    // touch lands on one.
    fun start(pos: Offset) {
        selection.clear()
        pointerState.value = pos
        val i = hitTest(pos, displayLetters.size, { l, t -> centerFor(wheelPx, l, t) }, wheelPx)
        if (i != null) { selection.add(i); feedback.tap() }
    }
    fun submit() = submit(selection, found, bonusFound, feedback, required, store,
        displayLetters, pointerState, toastState, toastColorState, coinsState, mode, todayKey, completeState)
    while (true) {
        // requireUnconsumed = false lets a down already consumed elsewhere still start a drag.
        val down = awaitFirstDown(requireUnconsumed = false)
        start(down.position)
        while (true) {
            val event = awaitPointerEvent()
            // An event with no changes ends the drag, and the selection is still submitted.
            val change = event.changes.firstOrNull() ?: break
            pointerState.value = change.position
            val over = hitTest(change.position, displayLetters.size, { l, t -> centerFor(wheelPx, l, t) }, wheelPx)
            // Each letter joins at most once, so dragging back over a chosen letter adds nothing.
            if (over != null && (selection.isEmpty() || selection.last() != over) && !selection.contains(over)) {
                selection.add(over); feedback.tap()
            }
            // Every move is consumed so other handlers do not act on the drag.
            change.consume()
            if (!change.pressed) break
        }
        // Runs after every gesture, even when no letter was hit.
        submit()
    }
}

/**
 * Only KIDS passes true; the other three modes build identically from the seed.
 */
private fun buildGamePuzzle(ctx: Context, seed: Long, mode: Mode): Puzzle = buildPuzzle(ctx, seed, mode == Mode.KIDS)

/** Grants 40 coins and closes the need-coins dialog. */
private class AddCoinsAction(
    private val coinsState: MutableIntState, private val store: Storage,
    private val needCoinsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Adds to the current state value, e.g. 15 coins becomes 55.
        setCoins(store, coinsState, coinsState.intValue + 40); needCoinsState.value = false
    }
}

/** Shows a "no ad" toast and closes the need-coins dialog. */
private class NoAdAction(
    private val toastState: MutableState<String>, private val needCoinsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Grants no coins, but closes the dialog just as a reward does.
        toastState.value = "No ad available right now"; needCoinsState.value = false
    }
}

/** No-op handler used by the need-coins dialog. */
private object NeedCoinsDialogDismiss : () -> Unit {
    /**
     * Changes no state, unlike the coin and no-ad actions that clear the dialog flag.
     */
    override fun invoke() = Unit
}

/** No-op handler used by the Settings sheet. */
private object SettingsSheetDismiss : () -> Unit {
    /**
     * Changes no state, so a dismiss request alone leaves the sheet's visibility untouched.
     */
    override fun invoke() = Unit
}

/** Sound switch: updates the state and persists the setting. */
private class SoundToggle(
    private val store: Storage, private val soundState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Screen state and stored setting always take the same value.
        soundState.value = v; store.soundOn = v
    }
}

/** Haptics switch: updates the state and persists the setting. */
private class HapticsToggle(
    private val store: Storage, private val hapticsState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Screen state and stored setting always take the same value.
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
     * The daily streak is sent in every mode; only the flag marks daily play.
     */
    override fun invoke() =
        shareResult(ctx, required.size, mode == Mode.DAILY, store.dailyStreak)
}
