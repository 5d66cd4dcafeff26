/*
 * A small floating status card drawn over other apps while Jarvis works. It is added through
 * WindowManager only while the optional overlay permission is granted; without it every call
 * does nothing. Calls may come from any thread and run on the main thread.
 */
package com.zentanix.jarvis.ui.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

class JarvisOverlay(private val context: Context) {

    /** One colour per kind of status; white text stays readable on each. */
    enum class Accent(val color: Int) {
        LISTENING(0xFF1565C0.toInt()),
        WORKING(0xFFE65100.toInt()),
        SUCCESS(0xFF2E7D32.toInt()),
        DENIED(0xFFC62828.toInt()),
    }

    private val main = Handler(Looper.getMainLooper())
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var card: LinearLayout? = null
    private var title: TextView? = null
    private var subtitle: TextView? = null

    fun show(title: String, accent: Accent = Accent.WORKING) = onMain {
        if (card == null) {
            if (!Settings.canDrawOverlays(context)) return@onMain
            attach()
        }
        apply(title, "", accent)
    }

    fun update(title: String? = null, subtitle: String? = null, accent: Accent? = null) = onMain {
        if (card != null) apply(title, subtitle, accent)
    }

    fun hide() = onMain {
        card?.let { runCatching { windowManager.removeView(it) } }
        card = null
        title = null
        subtitle = null
    }

    fun destroy() = hide()

    private fun attach() {
        val titleView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        }
        val subtitleView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 13f
            visibility = View.GONE
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 24, 40, 24)
            background = GradientDrawable().apply { cornerRadius = 36f }
            addView(titleView)
            addView(subtitleView)
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = 120
        }
        windowManager.addView(layout, params)
        card = layout
        title = titleView
        subtitle = subtitleView
    }

    private fun apply(newTitle: String?, newSubtitle: String?, accent: Accent?) {
        newTitle?.let { title?.text = it }
        newSubtitle?.let {
            subtitle?.text = it
            subtitle?.visibility = if (it.isBlank()) View.GONE else View.VISIBLE
        }
        accent?.let { (card?.background as? GradientDrawable)?.setColor(it.color) }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
