/*
 * Runs the app as a device would and captures its screens for a person to look at, asserting
 * nothing. One widget is placed and the settings screen is opened. The form is filled and saved
 * only when a rider ID is given. Once both screens leave their in-progress texts, each screen's
 * visible texts are printed and drawn to a PNG.
 */
package com.privalio.riderwidgetlite

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the host's part. Starts the app as Android would, places one widget, opens the settings
 * screen, logs in with -Drider.id and -Drider.pw when given, then prints each screen's texts and writes
 * target/widget.png and target/settings.png. Not part of the test run: `mvn test -Dtest=Launcher` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        // Runs the app's androidx startup initializers through their content provider, as a real
        // launch would. Unlike AppTest, this sets no WorkManager and no addresses.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.privalio.riderwidgetlite.androidx-startup")
        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val widgetId = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tv_status)
        val riderId = System.getProperty("rider.id")
        if (riderId != null) {
            activity.findViewById<TextView>(R.id.et_rider_id).text = riderId
            activity.findViewById<TextView>(R.id.et_password).text = System.getProperty("rider.pw", "")
            activity.findViewById<View>(R.id.btn_save).performClick()
        }
        // The wait ends when neither text is its in-progress placeholder, or after waitFor's five
        // seconds.
        waitFor({ status.text to widgets.getViewFor(widgetId).findViewById<TextView>(R.id.tv_updated).text }) {
            it.first != "확인 중..." && it.second != "loading..."
        }
        // No host lays the widget out, so it is measured and laid out at exactly 360 by 400
        // pixels. The settings screen passes 0 and keeps the size that activity setup gave it.
        show("widget", widgets.getViewFor(widgetId), 360, 400)
        show("settings", activity.window.decorView, 0, 0)
    }

    private fun show(name: String, view: View, width: Int, height: Int) {
        if (width > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
        }
        println("── $name")
        printTexts(view)
        // The view must already have a nonzero size, because Bitmap.createBitmap rejects zero.
        // Native graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped along with its whole subtree, so rows hidden in the
        // widget print nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
