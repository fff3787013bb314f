/*
 * Shows a translucent full-screen popup with day, month and year NumberPickers and returns the
 * chosen date through a ResponseCallback. showPicker is the entry point: it sets the header, turns
 * the incoming "dd MMM yyyy" string (or the current time if the string is empty) into
 * selectedDate, wires the done button, calls initPickers and then shows the dialog. initPickers
 * sets the picker ranges from selectedDate and today, and installs listeners that adjust the
 * maximums as the month or year changes. On done, the picked values are rebuilt into a zero-padded
 * "dd/MM/yyyy" string, parsed, passed to the callback, and the dialog closes.
 */
package com.elvenia.revise.dialog3

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.callback.ResponseCallback
import com.elvenia.revise.support.PasswordValidator
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class DatePickerDialog(context: Context) : Dialog(context, R.style.AppTheme)
{
    lateinit var dayPicker: NumberPicker
    lateinit var monthPicker: NumberPicker
    lateinit var yearPicker: NumberPicker

    /**
     * showPicker overwrites this before it calls initPickers, and initPickers reads it to seed all
     * three pickers, so that call order must be kept.
     */
    private var selectedDate = DateTime()

    init
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.popup_datepicker)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // If the colour lookup fails, the trace is printed and the window keeps its theme
        // background.
        try
        {
            window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.translucentblack)))
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        // Tapping outside closes the popup without calling the callback.
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        window.setWindowAnimations(R.style.DialogStyle)

        setupViews()
    }

    private fun setupViews()
    {
        val backButton: ImageButton = window.findViewById(R.id.btnBack)
        backButton.setOnClickListener { dismiss() }

        dayPicker = window.findViewById(R.id.dayPicker)
        monthPicker = window.findViewById(R.id.monthPicker)
        yearPicker = window.findViewById(R.id.yearPicker)

        applyFonts()
    }

    private fun applyFonts()
    {
        val boldFont = Typeface.createFromAsset(context.assets, "Montserrat-Bold.otf")
        val titleLabel: TextView = window.findViewById(R.id.tf_title)
        titleLabel.typeface = boldFont

        val doneButton: Button = window.findViewById(R.id.btn_done)
        doneButton.typeface = boldFont
    }

    /**
     * An empty string selects the current time. Otherwise the string must match "dd MMM yyyy",
     * such as "05 Mar 2020", or the Joda-Time parse throws IllegalArgumentException before the
     * dialog is shown.
     */
    fun showPicker(selectedDate: String, header: String, dateDelegate: ResponseCallback)
    {
        val titleLabel: TextView = findViewById(R.id.tf_title)
        titleLabel.text = header

        // The incoming date is "dd MMM yyyy"; the picked date is rebuilt as "dd/MM/yyyy"
        val pickedFormat = DateTimeFormat.forPattern("dd/MM/yyyy")
        val shownFormat = DateTimeFormat.forPattern("dd MMM yyyy")
        this.selectedDate = if (selectedDate.isNotEmpty()) DateTime.parse(selectedDate, shownFormat) else DateTime.now()

        // Each showPicker call replaces this listener, so only the latest dateDelegate receives
        // the result.
        window.findViewById<Button>(R.id.btn_done).setOnClickListener()
        {
            var dayFinal = dayPicker.value.toString() + ""
            var monthFinal = monthPicker.value.toString() + ""

            // Values below 10 get a leading zero: day 7, month 3 and year 2021 become
            // "07/03/2021".
            if (dayPicker.value < 10)
            {
                dayFinal = "0$dayFinal"
            }

            if (monthPicker.value < 10)
            {
                monthFinal = "0$monthFinal"
            }

            val dateString = "$dayFinal/$monthFinal/${yearPicker.value}"
            val dateTime = DateTime.parse(dateString, pickedFormat)

            // The callback receives a Joda DateTime, not a string, and the dialog closes right
            // after.
            dateDelegate.onResponse(dateTime)
            dismiss()
        }

        initPickers()
        show()
    }

    fun initPickers()
    {
        // Captured once; the listeners below reuse it, so "current year" means the moment
        // initPickers ran.
        val currentDate = DateTime()

        monthPicker.minValue = 1
        // In the current year, later months are not offered. If today is in month 6, the range is
        // 1 to 6; in other years it is 1 to 12.
        monthPicker.maxValue = if (selectedDate.year == currentDate.year) currentDate.monthOfYear else 12
        monthPicker.value = selectedDate.monthOfYear
        monthPicker.wrapSelectorWheel = true

        yearPicker.minValue = 1865
        yearPicker.maxValue = currentDate.year
        yearPicker.value = selectedDate.year
        yearPicker.wrapSelectorWheel = true

        dayPicker.minValue = 1
        val isLeapYear = PasswordValidator.isLeapYear(selectedDate.year)

        // February is decided here by the leap-year check, giving 29 for a leap year and 28
        // otherwise; all other months take their length from PasswordValidator.getDaysInMonth.
        val daysInMonth = when
        {
            isLeapYear && monthPicker.value == 2 -> 29
            !isLeapYear && monthPicker.value == 2 -> 28
            else -> PasswordValidator.getDaysInMonth(selectedDate.monthOfYear, selectedDate.year)
        }

        // The maximum is set before the value, so the selected day is checked against this month's
        // range.
        dayPicker.maxValue = daysInMonth
        dayPicker.value = selectedDate.dayOfMonth
        dayPicker.wrapSelectorWheel = true

        PasswordValidator.setDividerColor(context, dayPicker, R.color.lightblue)
        PasswordValidator.setDividerColor(context, monthPicker, R.color.lightblue)
        PasswordValidator.setDividerColor(context, yearPicker, R.color.lightblue)

        // A month change resets the day maximum from the new month and the year picker's current
        // value.
        monthPicker.setOnValueChangedListener()
        { _, _, newVal ->
            val days = PasswordValidator.getDaysInMonth(newVal, yearPicker.value)
            dayPicker.maxValue = days
        }

        // Months after the current one are not offered in the current year
        yearPicker.setOnValueChangedListener()
        { _, _, newVal ->
            val leapYear = PasswordValidator.isLeapYear(newVal)
            // February's length depends on the year; the current year may also cut the month
            // back below, and then the day maximum follows that month.
            if (leapYear && monthPicker.value == 2)
            {
                dayPicker.maxValue = 29
            }
            else if (!leapYear && monthPicker.value == 2)
            {
                dayPicker.maxValue = 28
            }

            // Returning to the current year cuts the month maximum back, then recomputes the day
            // maximum from whatever month the picker shows after that cut.
            if (newVal == currentDate.year)
            {
                monthPicker.maxValue = currentDate.monthOfYear
                dayPicker.maxValue = PasswordValidator.getDaysInMonth(monthPicker.value, newVal)
            }
            else
            {
                // Other years get all 12 months back; the day maximum changes here only through
                // the February cases above.
                monthPicker.maxValue = 12
            }
        }
    }
}
