/*
 * Typed getters for the coupon_help views: the toolbar, an ArrowDown and an ArrowUp ImageView for
 * each step from One to Four, and an ll_step…Info LinearLayout per step. Each read repeats
 * findViewById on the activity.
 */
package kotlinx.android.synthetic.main.coupon_help

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of coupon_help by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * The getters only find the arrows. Any switching between a step's down and up arrow, or showing
 * its info layout, is done by the caller.
 */
val Activity.stepOneArrowDown: ImageView get() = findViewById(R.id.stepOneArrowDown)
val Activity.stepOneArrowUp: ImageView get() = findViewById(R.id.stepOneArrowUp)
val Activity.stepTwoArrowDown: ImageView get() = findViewById(R.id.stepTwoArrowDown)
val Activity.stepTwoArrowUp: ImageView get() = findViewById(R.id.stepTwoArrowUp)
val Activity.stepThreeArrowDown: ImageView get() = findViewById(R.id.stepThreeArrowDown)
val Activity.stepThreeArrowUp: ImageView get() = findViewById(R.id.stepThreeArrowUp)
val Activity.stepFourArrowDown: ImageView get() = findViewById(R.id.stepFourArrowDown)
val Activity.stepFourArrowUp: ImageView get() = findViewById(R.id.stepFourArrowUp)
val Activity.ll_stepOneInfo: LinearLayout get() = findViewById(R.id.ll_stepOneInfo)
val Activity.ll_stepTwoInfo: LinearLayout get() = findViewById(R.id.ll_stepTwoInfo)
val Activity.ll_stepThreeInfo: LinearLayout get() = findViewById(R.id.ll_stepThreeInfo)
val Activity.ll_stepFourInfo: LinearLayout get() = findViewById(R.id.ll_stepFourInfo)
