package com.lordavan.wordnook

import android.content.Context

/**
 * Only KIDS passes true; the other three modes build identically from the seed.
 */
private fun buildGamePuzzle(ctx: Context, seed: Long, mode: Mode): Puzzle = buildPuzzle(ctx, seed, mode == Mode.KIDS)
