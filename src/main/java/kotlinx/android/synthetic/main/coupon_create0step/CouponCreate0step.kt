/*
 * Typed getters for the coupon_create0step views. Each one calls the activity's findViewById with
 * its R.id on every read and casts to the declared class. A mismatch with the layout shows up as
 * ClassCastException only when the getter is read, not at build time.
 */
package kotlinx.android.synthetic.main.coupon_create0step

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of coupon_create0step by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.discountAmountSymbol: TextView get() = findViewById(R.id.discountAmountSymbol)
val Activity.postfixCurrencySymbol: TextView get() = findViewById(R.id.postfixCurrencySymbol)
val Activity.percentageiscountAmountSymbol: TextView get() = findViewById(R.id.percentageiscountAmountSymbol)
/**
 * discountAmount, maximumDiscountUpto and minOrderValue are EditTexts, each with its own Symbol
 * and Error TextView under separate ids. Nothing here links a field to its error view, so keeping
 * them in step is the caller's job.
 */
val Activity.discountAmount: EditText get() = findViewById(R.id.discountAmount)
/**
 * flatDiscount and percentageDisc are fetched separately. Whether checking one unchecks the other
 * depends on the layout's grouping, not on these getters.
 */
val Activity.flatDiscount: RadioButton get() = findViewById(R.id.flatDiscount)
val Activity.percentageDisc: RadioButton get() = findViewById(R.id.percentageDisc)
val Activity.discountAmountError: TextView get() = findViewById(R.id.discountAmountError)
val Activity.maximumDiscountUpto: EditText get() = findViewById(R.id.maximumDiscountUpto)
val Activity.maximumDiscountUptoSymbol: TextView get() = findViewById(R.id.maximumDiscountUptoSymbol)
val Activity.maximumDiscountUptoError: TextView get() = findViewById(R.id.maximumDiscountUptoError)
val Activity.minOrderValue: EditText get() = findViewById(R.id.minOrderValue)
val Activity.minOrderValueSymbol: TextView get() = findViewById(R.id.minOrderValueSymbol)
val Activity.minOrderValueError: TextView get() = findViewById(R.id.minOrderValueError)
/**
 * startDateTime and endDateTime each have a picker ImageView and an Error TextView, and each is a
 * lookup of its own.
 */
val Activity.startDateTime: EditText get() = findViewById(R.id.startDateTime)
val Activity.endDateTime: EditText get() = findViewById(R.id.endDateTime)
val Activity.ivEndDateTimePicker: ImageView get() = findViewById(R.id.ivEndDateTimePicker)
val Activity.ivStartDateTimePicker: ImageView get() = findViewById(R.id.ivStartDateTimePicker)
val Activity.ivMinimumOrderInfo: ImageView get() = findViewById(R.id.ivMinimumOrderInfo)
val Activity.endDateTimeError: TextView get() = findViewById(R.id.endDateTimeError)
val Activity.startDateTimeError: TextView get() = findViewById(R.id.startDateTimeError)
val Activity.percent_layout: LinearLayout get() = findViewById(R.id.percent_layout)
val Activity.discountLL: LinearLayout get() = findViewById(R.id.discountLL)
val Activity.checkbox1: CheckBox get() = findViewById(R.id.checkbox1)
val Activity.tv_checkbox: TextView get() = findViewById(R.id.tv_checkbox)
/**
 * An Activity getter named button also exists in coupon_student_selection. Importing both packages
 * into one file makes the name ambiguous.
 */
val Activity.button: Button get() = findViewById(R.id.button)
val Activity.typeOfDiscount: TextView get() = findViewById(R.id.typeOfDiscount)
