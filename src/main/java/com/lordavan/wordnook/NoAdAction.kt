package com.lordavan.wordnook

import androidx.compose.runtime.MutableState

/** Shows a "no ad" toast and closes the need-coins dialog. */
private class NoAdAction(
    private val toastState: MutableState<String>, private val needCoinsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Grants no coins, but closes the dialog just as a reward does.
        toastState.value = "No ad available right now"; needCoinsState.value = false
    }
}
