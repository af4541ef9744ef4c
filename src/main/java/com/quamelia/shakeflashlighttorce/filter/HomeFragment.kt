/*
 * Settings screen for the shake-to-toggle-torch feature. It loads stored values from
 * AppPreferences into switches and numeric fields, and writes them back when the keyboard's Done
 * action fires or the save button is pressed. It starts or stops the shake service through
 * ServiceUtils as the main switch changes. Detail views are enabled only from the main switch and
 * the purchase flag together, so every enable pass rereads both. Purchase and billing events
 * arrive on injected broadcast channels and refresh that state, while a broadcast receiver turns
 * the switch off when the service announces a stop.
 */
package com.quamelia.shakeflashlighttorce.filter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ColorFilter
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.quamelia.shakeflashlighttorce.R
import com.quamelia.shakeflashlighttorce.ServiceUtils
import com.quamelia.shakeflashlighttorce.ShakeDetectorService
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import com.quamelia.shakeflashlighttorce.models.AdvSettingsPurchasedEvent
import com.quamelia.shakeflashlighttorce.models.BillingFinishedEvent
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class HomeFragment: BaseFragment() {

    /**
     * Injected shared channels, each consumed in its own coroutine started in onCreate; an event
     * only triggers togglePaidFeatures and its payload is not read.
     */
    private val billingFinishedEventBroadCastChannel: BroadcastChannel<BillingFinishedEvent> by instance()
    private val advSettingsPurchasedEventBroadCastChannel: BroadcastChannel<AdvSettingsPurchasedEvent> by instance()

    /**
     * Upper bounds for the three numeric fields; each is paired with a lower bound of 1 in the
     * input filters.
     */
    private val maxNumberOfSecondsAllowed = 1800
    private val maxNumberOfShakesAllowed = 100
    private val maxAccelerationAllowed = 100

    /**
     * Assigned in onCreate only when an activity is attached; the view setup, listeners and enable
     * checks below all read it.
     */
    private lateinit var pref: AppPreferences

    private lateinit var stopReceiver: StopReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setShakeAnimDefaultColor()
        // The switch values are set here before initListeners attaches the change listener, so
        // setting the switch does not fire toggleService; setViewValues calls it directly instead.
        initView()
        initListeners()
        // Runs last so the save button label and the enabled state of views reflect the purchase
        // flag after toggleService has run.
        togglePaidFeatures()
    }

    private fun initView() {
        modifyContainer()
        setViewValues()
    }

    private fun modifyContainer() {
        toolbarManager.reset()
        toolbarManager.refresh()
        toolbarManager.setTitle(getString(R.string.app_name))
    }

    private fun initListeners() {
        enableFeatureSwitch.setOnCheckedChangeListener { _, isChecked ->
            toggleService(isChecked)
        }

        vibrateSwitch.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked)
                pref.enableVibrate()
            else
                pref.disableVibrate()
        }

        shakeValueEditText.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE)
                saveNumOfShakes()
            // Returning false leaves the Done action unconsumed, so the system's default handling
            // still follows the save.
            false
        }

        accelerationEditText.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE)
                saveAcceleration()
            false
        }

        autoDisableEditText.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE)
                saveAutoOffDuration()
            false
        }

        // Without a purchase the button opens the purchase flow instead of saving;
        // togglePaidFeatures gives it the matching label.
        saveButton.setOnClickListener{
            if(pref.isAdvSettingsPurchased())
                saveValuePreferences()
            else
                openPurchaseFlow()

        }

        // Each field gets a RangeInputFilter built with 1 and its own max constant.
        shakeValueEditText.filters = arrayOf<InputFilter>(RangeInputFilter(1, maxNumberOfShakesAllowed))
        autoDisableEditText.filters = arrayOf<InputFilter>(RangeInputFilter(1, maxNumberOfSecondsAllowed))
        accelerationEditText.filters = arrayOf<InputFilter>(RangeInputFilter(1, maxAccelerationAllowed))
    }

    /**
     * Saves all three fields in turn, each falling back to its preference default when its field
     * is blank.
     */
    private fun saveValuePreferences() {
        saveNumOfShakes()
        saveAcceleration()
        saveAutoOffDuration()
    }

    private fun saveNumOfShakes() {
        pref.setNumOfShakes(
            getIntFromEditTextView(
                shakeValueEditText,
                AppPreferences.getDefaultNumOfShakes(),
                maxNumberOfShakesAllowed
            )
        )
    }

    private fun saveAcceleration() {
        pref.setAcceleration(
            getIntFromEditTextView(
                accelerationEditText,
                AppPreferences.getDefaultAcceleration().toInt(),
                maxAccelerationAllowed)
        )
    }

    private fun saveAutoOffDuration() {
        pref.setAutoOffDuration(
            getIntFromEditTextView(
                autoDisableEditText,
                AppPreferences.getDefaultAutoOffDuration(),
                maxNumberOfSecondsAllowed
            )
        )
    }

    /**
     * Blank or whitespace-only text yields defaultValue; for example, an emptied shake field
     * stores AppPreferences.getDefaultNumOfShakes(). Otherwise the text is parsed as an Int.
     */
    private fun getIntFromEditTextView(editText: TextView, defaultValue: Int, maxNumAllowed: Int): Int  {
        val value = editText.text.toString()
        if(value.isBlank()) return defaultValue

        return value.toInt()
    }

    private fun setViewValues() {
        val isEnabled = pref.isServiceEnabled()
        enableFeatureSwitch.isChecked = isEnabled
        vibrateSwitch.isChecked = pref.isVibrateEnabled()
        // The switch was set without a listener attached, so service start or stop and view
        // enabling are triggered here explicitly.
        toggleService(isEnabled)

        shakeValueEditText.setText(pref.getNumOfShakes().toString())
        accelerationEditText.setText(pref.getAcceleration().toInt().toString())
        autoDisableEditText.setText(pref.getAutoOffDuration().toString())
    }

    private fun toggleService(isChecked: Boolean) {
        // Nothing happens while the fragment has no activity. Turning on plays and recolors the
        // animation, but turning off only recolors it without stopping playback. The service
        // receives the app name followed by " Enabled". Even on the on path, enableAllViews still
        // checks the purchase flag.
        activity?.run {
            if (isChecked){
                shakeAnim.playAnimation()
                setShakeAnimActiveColor()
                ServiceUtils.startShakeService(applicationContext, "${getString(R.string.app_name)} Enabled")
                enableAllViews()
            }else{
                setShakeAnimDefaultColor()
                ServiceUtils.stopShakeService(applicationContext)
                disableAllViews()
            }
        }
    }

    private fun setShakeAnimActiveColor() {
        activity?.run {
            val color = ContextCompat.getColor(this, R.color.primaryColor)
            setShakeColorAnim(color)
        }
    }

    private fun setShakeAnimDefaultColor() {
        activity?.run {
            val color = ContextCompat.getColor(this, R.color.drawer_text_color)
            setShakeColorAnim(color)
        }
    }

    /**
     * The "**" key path matches every layer of the Lottie composition, so the whole animation is
     * tinted with one color filter.
     */
    private fun setShakeColorAnim(color: Int) {
        val filter = SimpleColorFilter(color)
        val keyPath = KeyPath("**")
        val callback: LottieValueCallback<ColorFilter> = LottieValueCallback(filter)
        shakeAnim.addValueCallback(
            keyPath,
            LottieProperty.COLOR_FILTER,
            callback
        )
    }

    /**
     * Unchecking the switch fires its listener, which runs toggleService(false) to stop the
     * service, recolor the animation and disable the views. If the switch is already off, no
     * change event fires.
     */
    private inner class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            if (action == ShakeDetectorService.stopAction)
                if (context != null) {
                    enableFeatureSwitch.isChecked = false
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses applicationContext; pref stays unassigned if no activity is attached yet.
        activity?.run { pref = AppPreferences.getInstance(applicationContext) }
        registerBroadcastReceivers()
        // Both listeners start here and switch to the main dispatcher, because togglePaidFeatures
        // touches views.
        launch {  listenForBillingFinishedEvent() }
        launch {  listenForPurchasedEvent() }
    }

    @ExperimentalCoroutinesApi
    private suspend fun listenForBillingFinishedEvent() {
        withContext(Dispatchers.Main){
            billingFinishedEventBroadCastChannel.consumeEach {
                togglePaidFeatures()
            }
        }
    }

    @ExperimentalCoroutinesApi
    private suspend fun listenForPurchasedEvent() {
        withContext(Dispatchers.Main){
            advSettingsPurchasedEventBroadCastChannel.consumeEach {
                togglePaidFeatures()
            }
        }
    }

    /**
     * Reached on view creation and on every channel event. enableAllViews re-evaluates each view
     * against both the purchase flag and the switch, so a purchase unlocks the views only while
     * the feature is on.
     */
    private fun togglePaidFeatures() {
        val isPurchased = pref.isAdvSettingsPurchased()
        enableAllViews()

        val text = if(isPurchased)
            getString(R.string.save)
        else
            getString(R.string.purchase_advanced_settings)
        saveButton.text = text
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegisterBroadcastReceivers()
    }

    private fun registerBroadcastReceivers() {
        stopReceiver = StopReceiver()
        // Registered on the activity rather than the view, so it stays active from onCreate until
        // onDestroy unregisters it.
        activity?.registerReceiver(stopReceiver, IntentFilter(ShakeDetectorService.stopAction))
    }

    private fun unRegisterBroadcastReceivers() {
        // Guards the case where the fragment is destroyed before stopReceiver was assigned, since
        // reading an unassigned lateinit throws.
        if (this::stopReceiver.isInitialized) {
            activity?.unregisterReceiver(stopReceiver)
        }
    }

    private fun disableAllViews() {
        disableView(numOfShakesTitle)
        disableView(numOfShakesDesc)
        disableView(shakeLayout)
        disableView(accelerationLayout)
        disableView(accelerationSpeedTitle)
        disableView(accelerationSpeedDesc)
        disableView(autoDisableTorchTitle)
        disableView(autoDisableTorchDesc)
        disableView(autoDisableLayout)
        disableView(vibrateSwitch)
    }

    /**
     * Despite the name, this can disable views, since enableView applies purchased AND switch on.
     * For example, purchased with the switch off leaves all ten views disabled.
     */
    private fun enableAllViews() {
        enableView(numOfShakesTitle)
        enableView(numOfShakesDesc)
        enableView(shakeLayout)

        enableView(accelerationLayout)
        enableView(accelerationSpeedTitle)
        enableView(accelerationSpeedDesc)

        enableView(autoDisableTorchTitle)
        enableView(autoDisableTorchDesc)
        enableView(autoDisableLayout)

        enableView(vibrateSwitch)
    }

    private fun disableView(view: View) { view.isEnabled = false }

    // Views are only enabled when the advanced settings are purchased AND the feature switch is on
    private fun enableView(view: View) {
        val isPurchased = pref.isAdvSettingsPurchased()
        val isEnabled = if(isPurchased) enableFeatureSwitch.isChecked
            else false

        view.isEnabled =  isEnabled
    }

}
