/*
 * Covers the whole screen with a message window drawn over other apps, and takes it down when the
 * message is null. Calls to update hand their work to the main looper, so the window is added and
 * removed, and shown and lastMessage change, only on the main thread, whatever thread calls in.
 * cover builds the view and remove detaches it and clears that state. canDraw reports the overlay
 * permission, but update does not check it.
 */
package com.torderex.child.guard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.torderex.child.MainActivity

class ScreenCover(private val context: Context) {

    private val windowManager = context.getSystemService(WindowManager::class.java)
    /**
     * The overlay currently attached, or null when none is attached; remove uses it to know what
     * to detach.
     */
    private var shown: LinearLayout? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Text of the attached overlay; it matters only while shown is non-null, because update checks
     * shown first.
     */
    private var lastMessage: String = ""

    fun canDraw(): Boolean = Settings.canDrawOverlays(context)

    fun update(message: String?) {
        // Posted blocks run later and in the order they were posted, so overlapping calls are
        // applied in call order.
        main.post {
            if (message == null) {
                remove()
                return@post
            }
            // A repeat of the text on screen does nothing: update("A") twice adds one window, and
            // a later update("B") replaces it.
            if (shown != null && lastMessage == message) {
                return@post
            }
            // Removing first keeps at most one overlay attached.
            remove()
            val view = cover(message)
            // Without FLAG_NOT_TOUCHABLE or FLAG_NOT_FOCUSABLE, the full-screen window takes the
            // touches meant for apps below it. FLAG_KEEP_SCREEN_ON keeps the display awake while
            // it is shown.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // If addView throws, shown stays null, so the next call with the same text tries
            // again.
            runCatching {
                windowManager.addView(view, params)
                shown = view
                lastMessage = message
            }
        }
    }

    private fun cover(message: String): LinearLayout {
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0, px(28) gives 56.
        fun px(dp: Int) = (dp * density).toInt()

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#F5F7FB"))
            setPadding(px(28), px(28), px(28), px(28))
            addView(TextView(context).apply {
                text = message
                setTextColor(Color.parseColor("#142033"))
                textSize = 28f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "Bu süre ebeveynin kuralıdır. Ek süre için VY Safe Kids ekranını açın."
                setTextColor(Color.parseColor("#5C6B80"))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, px(12), 0, px(24))
            })
            addView(Button(context).apply {
                text = "VY Safe Kids"
                setOnClickListener {
                    // A Context that is not an Activity needs NEW_TASK to start an activity. The
                    // overlay stays up after the click until update(null).
                    val i = Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    runCatching { context.startActivity(i) }
                }
            })
            addView(Button(context).apply {
                text = "Telefon"
                setOnClickListener {
                    // ACTION_DIAL only opens the dialer and places no call.
                    val i = Intent(Intent.ACTION_DIAL).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    runCatching { context.startActivity(i) }
                }
            })
        }
    }

    private fun remove() {
        val view = shown ?: return
        // State is cleared before removeView, so a failed removal still leaves it reset.
        shown = null
        lastMessage = ""
        runCatching { windowManager.removeView(view) }
    }
}
