/*
 * Shows an animated splash screen, then after two seconds opens the main activity, finishes itself
 * and applies a fade transition. Its coroutines run on the main dispatcher under a Job that is
 * created in onCreate and cancelled in onDestroy, so leaving early also cancels the pending
 * navigation.
 */
package com.quamelia.shakeflashlighttorce

import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import com.quamelia.shakeflashlighttorce.utils.AppActions
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import kotlin.coroutines.CoroutineContext

class SplashActivity : AppCompatActivity(), KodeinAware, CoroutineScope {


    override val kodein: Kodein by kodein()

    private val delayTime:Long = 2000L
    /**
     * This must be assigned before anything is launched, because coroutineContext reads it on
     * every launch.
     */
    protected lateinit var job:Job

    private fun proceedToApp(){
        // Runs on the main dispatcher, so the UI calls after the delay happen on the UI thread; if
        // job is cancelled during the delay, none of them run.
        launch {
            delay(delayTime)
            AppActions.openMainActivity(this@SplashActivity)
            this@SplashActivity.finish()

            AppActions.applyFadeTransition(this@SplashActivity)
        }
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    companion object{

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // This is created before proceedToApp, which launches the coroutine and so reads
        // coroutineContext.
        job = Job()

        val blockAnim = AnimationUtils.loadAnimation(this, R.anim.from_top_to_bottom)
        block_img.animation = blockAnim

        val callAnim = AnimationUtils.loadAnimation(this, R.anim.from_left_to_right)
        call_img.animation = callAnim

        val textAnim = AnimationUtils.loadAnimation(this, R.anim.text_fade_in)
        splash_title.animation = textAnim


        proceedToApp()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the delay if it is still pending, so a destroyed splash never opens
        // MainActivity.
        job.cancel()
    }

}
