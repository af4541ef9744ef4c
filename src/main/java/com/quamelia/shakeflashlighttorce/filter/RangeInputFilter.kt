package com.quamelia.shakeflashlighttorce.filter

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets a field's text become only a whole number from min to max, or empty so that a new number
 * can be typed; any other edit is refused.
 */
class RangeInputFilter(private val min: Int, private val max: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Checks the text as it would read after the edit. For example, typing 1 after 10 with max
        // 100 gives 101, which is refused.
        val text = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
        // Returning null keeps the edit as typed.
        if (text.isEmpty() || text.toIntOrNull() in min..max) return null
        // The refused edit puts back what it would have replaced.
        return dest.subSequence(dstart, dend)
    }
}
