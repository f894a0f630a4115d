package com.lordavan.wordnook

import androidx.compose.runtime.MutableState

/** Sound switch: updates the state and persists the setting. */
private class SoundToggle(
    private val store: Storage, private val soundState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Screen state and stored setting always take the same value.
        soundState.value = v; store.soundOn = v
    }
}
