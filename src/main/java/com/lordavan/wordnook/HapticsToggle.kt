package com.lordavan.wordnook

import androidx.compose.runtime.MutableState

/** Haptics switch: updates the state and persists the setting. */
private class HapticsToggle(
    private val store: Storage, private val hapticsState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Screen state and stored setting always take the same value.
        hapticsState.value = v; store.hapticsOn = v
    }
}
