/*
 * Shortcuts on the base screen that route permission checks and requests through GrowPermissions,
 * so write storage is dropped from Android 10, and message helpers that take a string resource or
 * a nullable text.
 */
package co.valmera.app.ui.tutor.grow.videos

import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.grow.GrowPermissions

// What the grow video screens call that the base screen does not have.

fun BaseActivity.hasPermission(permission: String): Boolean = GrowPermissions.granted(this, permission)

/**
 * Same as requestAppPermissions; an empty list after filtering asks nothing.
 */
fun BaseActivity.requestPermission(requestCode: Int, vararg permissions: String) =
    GrowPermissions.request(this, requestCode, *permissions)

fun BaseActivity.requestAppPermissions(requestCode: Int, vararg permissions: String) =
    GrowPermissions.request(this, requestCode, *permissions)

fun BaseActivity.showMessage(message: Int) = showMessage(getString(message))

fun BaseActivity.showError(message: String?) = showErrorMessage(message)
