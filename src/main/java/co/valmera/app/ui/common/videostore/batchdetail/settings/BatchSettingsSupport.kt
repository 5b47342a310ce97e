package co.valmera.app.ui.common.videostore.batchdetail.settings

import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment

// Members the settings screen calls on shared classes that do not have them.

val ConfirmDialogFragment.Companion.TAG: String get() = "ConfirmDialogFragment"

fun ConfirmDialogFragment.setConfirmCallback(callback: ConfirmCallback) = setListener(callback)
