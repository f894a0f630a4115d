package com.lordavan.wordnook

/** No-op handler used by the Settings sheet. */
private object SettingsSheetDismiss : () -> Unit {
    /**
     * Changes no state, so a dismiss request alone leaves the sheet's visibility untouched.
     */
    override fun invoke() = Unit
}
