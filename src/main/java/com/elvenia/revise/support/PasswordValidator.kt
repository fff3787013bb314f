/*
 * Groups unrelated stateless helpers in one singleton object: drawing a string as a QR code
 * bitmap, calendar arithmetic, checks on passwords, emails and phone numbers, a connectivity test,
 * comparing a date with today, loading a JSON array from the app's assets and recolouring a
 * NumberPicker divider. The object holds no fields, so calls can come in any order. The only
 * internal link is that getDaysInMonth hands February to isLeapYear. Several failures come back as
 * null or false instead of an exception.
 */
package com.elvenia.revise.support

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Patterns
import android.widget.ImageView
import android.widget.NumberPicker

import androidx.core.content.ContextCompat

import com.elvenia.revise.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

import org.joda.time.DateTime
import org.joda.time.LocalDate

import org.json.JSONArray

import java.io.IOException
import java.nio.charset.StandardCharsets

object PasswordValidator {

    /**
     * Asks ZXing for a size-by-size QR matrix and copies it pixel by pixel into a bitmap. Set
     * modules get R.color.black and unset ones get R.color.white. Only an IllegalArgumentException
     * from the encoder is turned into null.
     */
    @JvmOverloads fun createQrCode(context: Context, value: String, size: Int=500): Bitmap? {
        val hints = null
        val bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
        }catch (e: IllegalArgumentException){
            return null
        }
        val pixels = IntArray(bitMatrix.width*bitMatrix.height)
        for (y in 0 until bitMatrix.height) {

            // Pixels are stored row by row, so row y starts at y times the width. In a 500-wide
            // matrix, row 2 begins at index 1000.
            val offset = y * bitMatrix.width

            for (x in 0 until bitMatrix.width) {
                pixels[offset + x] = ContextCompat.getColor(context, if (bitMatrix.get(x, y)) R.color.black else R.color.white)
            }

        }
        // The bitmap takes the matrix dimensions, which must agree with the stride passed to
        // setPixels on the next line.
        val qr = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_4444)
        qr.setPixels(pixels, 0, bitMatrix.width, 0, 0, bitMatrix.width, bitMatrix.height)

        return qr
    }

    /**
     * Month is 1-based, and any value outside 1 to 12 leaves days at 0. For example, month 2 of
     * 2024 gives 29 and month 2 of 2023 gives 28.
     */
    fun getDaysInMonth(month: Int, year: Int): Int {
        var days = 0
        when (month) {
            1, 3, 5, 7, 8, 10, 12 -> days = 31
            4, 6, 9, 11 -> days = 30
            2 -> days = if (isLeapYear(year)) {
                29
            } else {
                28
            }
        }
        return days
    }

    // Requires a special character, a lower-case and an upper-case letter and a digit
    fun isValidPassword(passwordStr: String): Boolean {
        var isNumber = false
        var isUpper = false
        var isLower = false
        var isLetter = false
        var isSpecial = false
        val special = "~!@#\$%^&*()_+{}|:<>?,./;[]=-`"
        val chr = passwordStr.toCharArray()
        // Each character is tested as a one-character substring against the special set, so any
        // single listed symbol is enough.
        for (i in chr.indices) {
            val s = passwordStr.substring(i, i + 1)
            if (special.contains(s)) {
                isSpecial = true
            }
        }
        // The checks run in sequence and return false at the first missing class. For example,
        // "abcD1" has no special character and fails here before case or digits are examined.
        if (isSpecial) {
            for (c in chr) {
                if (Character.isLowerCase(c)) {
                    isLower = true
                    break
                }
            }
        } else {
            return isSpecial
        }
        if (isLower) {
            for (c in chr) {
                if (Character.isUpperCase(c)) {
                    isUpper = true
                    break
                }
            }
        } else {
            return isLower
        }
        if (isUpper) {
            for (c in chr) {
                if (Character.isLetter(c)) {
                    isLetter = true
                    break
                }
            }
        } else {
            return isUpper
        }
        if (isLetter) {
            // return@forEach only moves on to the next character, so the scan goes on, but the
            // flag stays true once it is set.
            chr.forEach {
                if (Character.isDigit(it)) {
                    isNumber = true
                    return@forEach
                }
            }
        } else {
            return isLetter
        }
        return isNumber
    }

    fun getVersion(): String {
        return "Version: 15 (2.2.1)"
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // Returns true only when an active network exists and reports connected,
        // connected-or-connecting and available. No active network gives false.
        return activeNetwork != null && activeNetwork.isConnected && activeNetwork.isConnectedOrConnecting && activeNetwork.isAvailable
    }

    /**
     * Yields the ImageView's bitmap only when its drawable is a BitmapDrawable. A null drawable or
     * any other type throws, and that exception is swallowed, which leaves null.
     */
    fun getBitmapFromImageView(view: ImageView): Bitmap? {
        var bitMap: Bitmap? = null
        try {
            bitMap = (view.drawable as BitmapDrawable).bitmap
        } catch (ignored: Exception) {
        }

        return bitMap
    }

    /**
     * Applies the Gregorian rule that a year divisible by 4 is leap, but a century year only when
     * it is also divisible by 400. So 2000 and 2024 are leap years, and 1900 is not.
     */
    fun isLeapYear(year: Int): Boolean {
        return if (year % 4 != 0) {
            false
        } else {
            year % 400 == 0 || year % 100 != 0
        }

    }

    fun isToday(date: DateTime?): Boolean {
        // Compares calendar dates only, so the time of day in date plays no part.
        return LocalDate.now().compareTo(LocalDate(date)) == 0
    }


    /**
     * Null or empty input returns false before Android's email pattern is applied. matches()
     * requires the whole text to fit the pattern.
     */
    fun isValidEmail(target: CharSequence?): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    fun isValidPhone(target: String): Boolean {
        return Patterns.PHONE.matcher(target).matches()
    }

    fun isTomorrow(date: DateTime?): Boolean {
        // Shifts today by one day and compares dates only, so any time on the next day counts.
        return LocalDate.now().plusDays(1).compareTo(LocalDate(date)) == 0
    }

    fun isYesterday(date: DateTime?): Boolean {
        return LocalDate.now().minusDays(1).compareTo(LocalDate(date)) == 0
    }

    /**
     * Reads the whole asset into one buffer sized by available(), decodes it as UTF-8 and parses
     * it as a JSON array. An IOException prints its trace and returns null. A parse error from
     * JSONArray is not caught here.
     */
    fun readJsonAsset(context: Context, filename: String): JSONArray? {
        var json: String? = null
        try {
            val inputStream = context.assets.open(filename)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, StandardCharsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return JSONArray(json)
    }

    /**
     * color is a colour resource id, resolved through ContextCompat. If NumberPicker declares no
     * field named mSelectionDivider, nothing changes.
     */
    fun setDividerColor(context: Context, picker: NumberPicker?, color: Int) {
        val pickerFields = NumberPicker::class.java.declaredFields

        // Replaces the picker's private selection divider drawable via reflection
        for (field in pickerFields) {

            if (field.name == "mSelectionDivider") {
                field.isAccessible = true
                try {
                    val colorDrawable = ColorDrawable(
                        ContextCompat.getColor(
                            context,
                            color
                        )
                    )
                    field.set(picker, colorDrawable)

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()

                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()

                } catch (e: IllegalAccessException) {
                    e.printStackTrace()

                }

                // Stops after the matching field, whether or not the assignment succeeded.
                break
            }
        }
    }
}
