package com.lordavan.wordnook

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun pointerGesture(
    scope: AwaitPointerEventScope,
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
        val down = scope.awaitFirstDown(requireUnconsumed = false)
        start(down.position)
        while (true) {
            val event = scope.awaitPointerEvent()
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
