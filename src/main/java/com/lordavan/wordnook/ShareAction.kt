package com.lordavan.wordnook

import android.content.Context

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
