package co.valmera.app.ui.live.ui

import android.content.Context
import android.util.AttributeSet

/** The grid of students on stage, beside the tutor's. */
class StudentVideoGridContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : VideoGridContainer(context, attrs)
