/*
 * Runs a foreground service that toggles the camera torch when the device is shaken, and turns it
 * off again through a timed alarm or an auto-disable event. onStartCommand posts the notification,
 * registers a stop receiver and starts a coroutine that collects auto-disable events. It then
 * calls init, which builds the four state objects, selects the Off state and starts shake
 * detection. Each shake calls toggleTorch, which picks flashLightOn or flashLightOff from the
 * shared torchOn flag. Those calls go through the current state object, while turnTorchOn and
 * turnTorchOff drive the hardware through CameraManager on Android M and later, or the legacy
 * Camera API before that.
 */
package com.quamelia.shakeflashlighttorce

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.quamelia.shakeflashlighttorce.models.AutoDisableTorchEvent
import com.quamelia.shakeflashlighttorce.newlibs.ShakeDetector2
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import com.quamelia.shakeflashlighttorce.receivers.AutoDisableTorchReceiver
import com.quamelia.shakeflashlighttorce.states.BaseTorchState
import com.quamelia.shakeflashlighttorce.states.TorchStateDelayEnded
import com.quamelia.shakeflashlighttorce.states.TorchStateDelayStarted
import com.quamelia.shakeflashlighttorce.states.TorchStateOff
import com.quamelia.shakeflashlighttorce.states.TorchStateOn
import com.quamelia.shakeflashlighttorce.utils.VibratorUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance
import java.util.Calendar

class ShakeDetectorService : Service(), KodeinAware {

    /**
     * Each init call creates these anew, and currentState always points at one of them.
     */
    lateinit var torchStateOn: TorchStateOn
    lateinit var torchStateOff: TorchStateOff
    lateinit var torchStateDelayStarted: TorchStateDelayStarted
    lateinit var torchStateDelayEnded: TorchStateDelayEnded



    /**
     * This must be set by init before flashLightOn, flashLightOff or delayStarted run, or the
     * lateinit access throws.
     */
    internal lateinit var currentState: BaseTorchState
    private var mSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null
    private var mShakeDetector: ShakeDetector2? = null

    private lateinit var stopReceiver: StopReceiver
    private var autoStopJob: Job? = null

    private lateinit var pref: AppPreferences

    /**
     * On devices before M, the Camera opened by turnTorchOn is held here until turnTorchOff
     * releases it.
     */
    private var mCamera: Camera? = null
    private var parameters: Camera.Parameters? = null
    /**
     * The start and cancel calls pass the same request code, action and receiver, so both resolve
     * to the same PendingIntent.
     */
    val AUTO_STOP_REQUEST_CODE = 4123
    /**
     * Resolved on first use from the application context, and the cast throws if that context is
     * not KodeinAware.
     */
    override val kodein: Kodein by lazy {
        ((App.Companion).getInstance()?.applicationContext as KodeinAware).kodein
    }

    /**
     * Injected from kodein on first access, so that access first resolves the lazy kodein above.
     */
    private val autoDisableTorchBroadCastChannel: BroadcastChannel<AutoDisableTorchEvent> by instance()

    companion object {
        // Whether the torch is currently on, shared by all service instances
        private var torchOn: Boolean = false
        var stopAction = "com.example.shakeflashlighttorce.ACTION_STOP"
            private set
        var autoStopAction = "com.example.shakeflashlighttorce.AUTO_STOP_ACTION"
            private set
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The torch goes off first, while currentState is still usable. The receiver is unregistered
     * only if a start command with a non-null intent registered one.
     */
    override fun onDestroy() {
        if (torchOn) flashLightOff()
        Log.d("ShakeDetectorService", "onDestroy")
        if (::stopReceiver.isInitialized) {
            unregisterReceiver(stopReceiver)
        }
        ShakeDetector2.stop()
        ShakeDetector2.release()
        autoStopJob?.cancel()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v("ShakeDetectorService", "onStartCommand")
        // Each start command replaces the collector; onDestroy cancels the last one.
        autoStopJob?.cancel()
        autoStopJob = GlobalScope.launch {
            listenInForAutoStopTorch()
        }
        // When START_REDELIVER_INTENT brings back a null intent, the notification, receiver and
        // pref setup are skipped, but init below still runs.
        intent?.let {
            pref = AppPreferences.getInstance(this)
            // Unregistering the previous receiver keeps repeated start commands from leaving
            // several StopReceivers registered.
            if (::stopReceiver.isInitialized) unregisterReceiver(stopReceiver)
            stopReceiver = StopReceiver()
            registerReceiver(stopReceiver, IntentFilter(stopAction))
            val input = intent.getStringExtra("inputExtra")
            createNotificationChannel()
            val notification = ServiceUtils.buildNotification(input, this)
            startForeground(ServiceUtils.getNotificationId(), notification)
        }

        // This runs on every start command, so each one resets the torch to the Off state.
        init()
        return Service.START_REDELIVER_INTENT
    }

    fun setCurrentState(state: BaseTorchState) {
        state.log("CURRENT STATE")
        currentState = state
    }

    fun delayStarted() {
        currentState.onDelayStarted(this)
    }

    /**
     * It vibrates only when the torch was on, so turning off a torch that is already off stays
     * silent. Camera errors on M and later are printed and swallowed, and torchOn is still
     * cleared.
     */
    fun turnTorchOff() {
        if (torchOn) vibrate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraId = cameraManager.cameraIdList[0]
                cameraManager.setTorchMode(cameraId, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            val hasCameraFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
            if (hasCameraFlash) {
                // The pre-M path releases the Camera that turnTorchOn left open, or opens one.
                mCamera = mCamera ?: Camera.open()
                parameters = mCamera!!.parameters
                parameters!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
                mCamera!!.setParameters(parameters)
                mCamera!!.stopPreview()
                mCamera!!.release()
                mCamera = null
            }
        }
        torchOn = false
    }

    /**
     * It vibrates only on an off-to-on change. On M and later it uses the first camera id. torchOn
     * becomes true even if setTorchMode threw or the device has no flash.
     */
    fun turnTorchOn() {
        if (!torchOn) vibrate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraId: String
                cameraId = cameraManager.cameraIdList[0]
                cameraManager.setTorchMode(cameraId, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            val hasCameraFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
            if (hasCameraFlash) {
                mCamera = Camera.open()
                parameters = mCamera!!.parameters
                parameters!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                mCamera!!.setParameters(parameters)
                // The preview is left running with the torch mode set, and mCamera keeps the
                // instance for turnTorchOff.
                mCamera!!.startPreview()
            }
        }
        torchOn = true
    }

    /**
     * The current state object decides what turning off means in that state, for example whether
     * it calls turnTorchOff.
     */
    fun flashLightOff() {

        currentState.onTurnTorchOff(this)
    }

    fun flashLightOn() {

        currentState.onTurnTorchOn(this)
    }

    /**
     * States are built before shake detection starts, so a shake right after start already finds
     * currentState set.
     */
    fun init() {
        initInitialState()
        initShakeDetection()

    }

    private fun initInitialState() {
        torchStateOn = TorchStateOn()
        torchStateOff = TorchStateOff()
        torchStateDelayStarted = TorchStateDelayStarted()
        torchStateDelayEnded = TorchStateDelayEnded()
        setCurrentState(torchStateOff)
        // This routes through the Off state so the hardware matches the initial state.
        flashLightOff()
    }

    private fun initShakeDetection() {

        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mAccelerometer = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // The listener is given this service as context, and each detected shake reaches
        // handleShakeEvent.
        ShakeDetector2.setListener(this, object : ShakeDetector2.ShakeListener {
            override fun onShake() {
                handleShakeEvent()
            }
        })
        ShakeDetector2.start()
        mSensorManager!!.registerListener(
            mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * For example, with torchOn false a shake calls flashLightOn, and the next shake calls
     * flashLightOff.
     */
    private fun toggleTorch() {
        if (torchOn) flashLightOff() else flashLightOn()
    }

    private fun handleShakeEvent() {
        toggleTorch()

    }

    /**
     * The alarm fires at now plus getAutoOffDuration seconds, so a value of 30 means 30 seconds
     * from now. FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, which drops the
     * earlier timer.
     */
    fun startAutoTorchOffTimer() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, pref.getAutoOffDuration())
        val intent = Intent(this, AutoDisableTorchReceiver::class.java)
        intent.action = autoStopAction
        val pIntent =
            PendingIntent.getBroadcast(this, AUTO_STOP_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pIntent)
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, in which case there is
     * nothing to cancel.
     */
    fun cancelAutoTorchOffTimer() {
        val intent = Intent(this, AutoDisableTorchReceiver::class.java)
        intent.action = autoStopAction
        val pIntent =
            PendingIntent.getBroadcast(this, AUTO_STOP_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE)
        if (pIntent != null) {
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pIntent)
        }
    }

    /**
     * The vibration lasts 750 ms, and only when the preference allows it.
     */
    private fun vibrate() {
        if (pref.isVibrateEnabled()) {
            VibratorUtils.getInstance(this.applicationContext).vibrate(750L)
        }
    }


    /**
     * Channels exist only on O and later, and creating the same channel id on each start does not
     * duplicate it.
     */
    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                ServiceUtils.getChannelId(), "Shake Torch Detector", NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            serviceChannel.setShowBadge(false)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * It reacts only to the stopAction broadcast and asks ServiceUtils to stop the service.
     */
    private inner class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                if (action != null && action == stopAction) context?.let {
                    ServiceUtils.stopShakeService(context)
                }
            }
        }
    }

    // Turns the torch off whenever an auto-disable event is broadcast
    private suspend fun listenInForAutoStopTorch() {
        // consumeEach suspends until the channel closes or autoStopJob is cancelled, and each
        // event goes through the current state's turn-off handling.
        autoDisableTorchBroadCastChannel.consumeEach {
            flashLightOff()
        }
    }
}
