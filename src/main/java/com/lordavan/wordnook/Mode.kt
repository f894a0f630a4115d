/*
 * Declares four fixed mode constants with no fields or behavior of their own.
 */
package com.lordavan.wordnook

enum class Mode { DAILY, CLASSIC, KIDS, CROSSWORD }
