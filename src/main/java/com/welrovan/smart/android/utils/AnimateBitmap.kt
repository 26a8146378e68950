/*
 * Frame-by-frame playback of numbered drawables on the main thread. start resets the index and
 * posts the step runnable. Each run of step shows one frame, moves on, and reposts itself every
 * 1000 / fps ms until every frame has been shown, then calls the end listener. The resource ids
 * are looked up by name once, on the first step.
 */
package com.welrovan.smart.android.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

/**
 * Plays the logo frames (drawables animation_logo_1 .. animation_logo_<frames>) in an ImageView at
 * [fps] frames a second, forwards or reversed, and reports the end.
 */
class AnimateBitmap(
    private val activity: Activity,
    private val imageView: ImageView,
    private val frames: Int = 67,
    private val fps: Int = 35
) {
    fun interface OnAnimationEndListener {
        fun onAnimationEnd()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The ids are resolved lazily and kept. A name with no drawable gives 0, and step skips that
     * frame without stopping.
     */
    private val frameIds: IntArray by lazy {
        IntArray(frames) { i ->
            activity.resources.getIdentifier("animation_logo_${i + 1}", "drawable", activity.packageName)
        }
    }
    private var reversing = false
    private var listener: OnAnimationEndListener? = null
    private var index = 0
    private var running = false

    private val step = object : Runnable {
        override fun run() {
            // Stops silently once the activity is finishing or destroyed. The end listener is not
            // called in that case.
            if (activity.isFinishing || activity.isDestroyed) {
                running = false
                return
            }
            // Reversed, index 0 maps to the last frame. With 67 frames, index 0 reads slot 66 and
            // index 66 reads slot 0.
            val id = frameIds[if (reversing) frames - 1 - index else index]
            if (id != 0) imageView.setImageResource(id)
            index++
            if (index < frames) {
                // Integer division: 1000 / 35 = 28 ms, so 67 frames take about 1.9 s.
                handler.postDelayed(this, 1000L / fps)
            } else {
                running = false
                listener?.onAnimationEnd()
            }
        }
    }

    fun setReversing(reversing: Boolean) {
        this.reversing = reversing
    }

    fun setOnAnimationEndListener(listener: OnAnimationEndListener?) {
        this.listener = listener
    }

    /** Plays from the first frame (the last one when reversing); a running play starts over. */
    fun start() {
        handler.removeCallbacks(step)
        index = 0
        running = true
        handler.post(step)
    }
}
