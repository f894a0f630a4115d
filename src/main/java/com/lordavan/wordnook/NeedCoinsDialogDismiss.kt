package com.lordavan.wordnook

/** No-op handler used by the need-coins dialog. */
private object NeedCoinsDialogDismiss : () -> Unit {
    /**
     * Changes no state, unlike the coin and no-ad actions that clear the dialog flag.
     */
    override fun invoke() = Unit
}
