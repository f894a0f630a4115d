package com.lordavan.wordnook

import android.content.Context
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator

/** A click and a short vibration per letter, as the stored settings allow. */
class Feedback(private val ctx: Context, private val store: Storage) {
    fun tap() {
        if (store.soundOn) ctx.getSystemService(AudioManager::class.java)?.playSoundEffect(AudioManager.FX_KEY_CLICK)
        if (store.hapticsOn) ctx.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(20, 128))
    }
}
