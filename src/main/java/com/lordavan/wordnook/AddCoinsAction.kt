package com.lordavan.wordnook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
