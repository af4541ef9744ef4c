/*
 * Each test launches `MainActivity` under Robolectric, acts on the home screen's views and then
 * reads the stored values back through `AppPreferences`. A purchase is simulated either by
 * unlocking the flag before launch or by sending an `AdvSettingsPurchasedEvent` on the app's
 * channel. The last test calls `RangeInputFilter` directly, with no screen.
 */
package com.quamelia.shakeflashlighttorce

import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import com.quamelia.shakeflashlighttorce.filter.RangeInputFilter
import com.quamelia.shakeflashlighttorce.filter.ShopFragment
import com.quamelia.shakeflashlighttorce.models.AdvSettingsPurchasedEvent
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    /**
     * A getter, so each use fetches the instance for the current test's application, which
     * `getInstance` swaps in for any cached one.
     */
    private val prefs get() = AppPreferences.getInstance(Phone.app)

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)

    /**
     * Setting the text alone saves nothing in these tests; the Done action is what triggers the
     * home screen to save the field.
     */
    private fun MainActivity.enter(id: Int, text: String) = field(id).run {
        setText(text)
        onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    private val MainActivity.saveButton get() = findViewById<Button>(R.id.saveButton)

    /**
     * `single()` throws unless all four views agree, so each check also asserts that the views
     * match one another.
     */
    private val MainActivity.fieldsEnabled
        get() = listOf(R.id.shakeLayout, R.id.accelerationLayout, R.id.autoDisableLayout, R.id.vibrateSwitch)
            .map { findViewById<View>(it).isEnabled }.distinct().single()

    @Test
    fun doneInAFieldSavesItAndABlankFieldSavesTheDefault() {
        val main = Phone.launchMain()
        main.enter(R.id.shakeValueEditText, "7")
        assertEquals(7, prefs.getNumOfShakes())
        // A blank field is stored as the default, here the 60-second auto-off duration.
        main.enter(R.id.autoDisableEditText, "")
        assertEquals(AppPreferences.getDefaultAutoOffDuration(), prefs.getAutoOffDuration())
    }

    @Test
    fun saveWithThePurchaseSavesAllThreeFields() {
        // Unlocked before launch, so the screen starts in its purchased state.
        prefs.unlockAdvSettings()
        val main = Phone.launchMain()
        main.field(R.id.shakeValueEditText).setText("5")
        main.field(R.id.accelerationEditText).setText("20")
        main.field(R.id.autoDisableEditText).setText("900")
        main.saveButton.performClick()
        assertEquals(5, prefs.getNumOfShakes())
        // Stored as a `Float`, so the text "20" reads back as `20f`.
        assertEquals(20f, prefs.getAcceleration())
        assertEquals(900, prefs.getAutoOffDuration())
    }

    @Test
    fun saveWithoutThePurchaseOpensTheShop() {
        val main = Phone.launchMain()
        main.field(R.id.shakeValueEditText).setText("5")
        main.saveButton.performClick()
        // Runs the shop fragment's posted commit before the container is checked.
        Phone.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ShopFragment)
        // Still the default of 3: without the purchase, Save opens the shop and stores nothing.
        assertEquals(AppPreferences.getDefaultNumOfShakes(), prefs.getNumOfShakes())
    }

    @Test
    fun fieldsAreEnabledOnlyWhenPurchasedAndSwitchedOn() {
        val main = Phone.launchMain()
        val switch = main.findViewById<CompoundButton>(R.id.enableFeatureSwitch)
        // Switching the feature on without the purchase leaves the fields disabled and turns the
        // button into the purchase prompt.
        switch.performClick()
        assertFalse(main.fieldsEnabled)
        assertEquals(main.getString(R.string.purchase_advanced_settings), main.saveButton.text)

        prefs.unlockAdvSettings()
        val channel: BroadcastChannel<AdvSettingsPurchasedEvent> = Phone.app.kodein.direct.instance()
        // Sends as a purchase would. `idle` then lets the home screen's main-thread consumer
        // enable the fields.
        runBlocking { channel.send(AdvSettingsPurchasedEvent(true)) }
        Phone.idle()
        assertTrue(main.fieldsEnabled)
        assertEquals(main.getString(R.string.save), main.saveButton.text)

        switch.performClick()
        assertFalse(main.fieldsEnabled)
    }

    @Test
    fun theVibrateSwitchIsSaved() {
        val main = Phone.launchMain()
        val vibrate = main.findViewById<CompoundButton>(R.id.vibrateSwitch)
        // The vibrate flag defaults to true, so the switch starts checked.
        assertTrue(vibrate.isChecked)
        vibrate.performClick()
        assertFalse(prefs.isVibrateEnabled())
        vibrate.performClick()
        assertTrue(prefs.isVibrateEnabled())
    }

    @Test
    fun rangeInputFilterTakesOnlyWholeNumbersFromMinToMax() {
        val filter = RangeInputFilter(1, 100)
        fun type(text: String, into: String = "") = filter.filter(text, 0, text.length, SpannableStringBuilder(into), into.length, into.length)?.toString()
        // Traces through the filter, with 1 to 100: "0" makes 0, out of range, so "" is returned
        // and the edit is refused. "1" after "10" makes 101, over the maximum. "a" after "1" makes
        // "1a", which is not a number. A null result accepts the edit: "1" alone gives 1, and "0"
        // after "10" gives 100, the maximum itself.
        assertEquals("", type("0"))
        assertEquals("", type("1", into = "10"))
        assertEquals("", type("a", into = "1"))
        assertNull(type("1"))
        assertNull(type("0", into = "10"))
    }
}
