/*
 * Gives each Robolectric test a WorkManager with synchronous executors and a local HTTP server.
 * Both address properties point at that server, and both are torn down after the test. Subclasses
 * save a rider, place widgets, read texts and look up the pending refresh work. waitFor bridges
 * answers that arrive on another thread by idling the main looper.
 */
package com.privalio.riderwidgetlite

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The host's part for each test: a fresh WorkManager, and a local server that both address settings point at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * A portal answer that tests reuse. Its evening slot, with 3 done of 6 and pct 50, is the
         * current slot.
         */
        const val FIGURES = """{"totalCalls":1234,"todayDone":12,"todayRate":"92.3","todayCancel":1,"weekDone":80,
            "weekRate":"88.9","weekCancel":10,"activeRiders":7,
            "peaks":{"current_slot":"evening","evening":{"done":3,"target":6,"success":false,"pct":50}}}"""
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val prefs get() = app.getSharedPreferences(RiderWidget.PREFS_NAME, 0)

    @Before
    fun startHost() {
        // Synchronous executors let work that was enqueued or cancelled be queried without
        // waiting.
        val config = Configuration.Builder()
            .setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        // WorkManagerImpl.getInstance then returns this delegate, both to the app's code and to
        // refreshWork.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        server.start()
        // These are read after start, so the URLs carry the port the server bound.
        System.setProperty("riderwidget.api_url", server.url("/widget").toString())
        System.setProperty("riderwidget.login_url", server.url("/login").toString())
    }

    @After
    fun stopHost() {
        server.shutdown()
        // Cleared so that no later test reaches this test's closed server.
        System.clearProperty("riderwidget.api_url")
        System.clearProperty("riderwidget.login_url")
    }

    /**
     * commit writes before it returns, so the rider is stored before any widget is placed.
     */
    fun saveRider(id: String, pw: String) =
        prefs.edit().putString(RiderWidget.KEY_RIDER_ID, id).putString(RiderWidget.KEY_PASSWORD, pw).commit()

    fun place() = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)

    fun text(view: View, viewId: Int) = view.findViewById<TextView>(viewId).text.toString()

    /** The widget's view once the portal's answer has reached it. */
    fun settled(widgetId: Int): View = waitFor({ widgets.getViewFor(widgetId) }) { text(it, R.id.tv_updated) != "loading..." }

    /** The refresh work that is pending, if any. */
    fun refreshWork(): WorkInfo? = WorkManagerImpl.getInstance(app)
        .getWorkInfosForUniqueWork(WidgetUpdateWorker.WORK_NAME).get()
        .firstOrNull { it.state == WorkInfo.State.ENQUEUED }
}

/** Answers on OkHttp's thread reach the views later: idle the main looper until [done] holds for [read]. */
fun <T> waitFor(read: () -> T, done: (T) -> Boolean): T {
    // Gives up after five seconds and returns the last value read, which leaves the caller's
    // assertion to report the mismatch. It sleeps 20 ms between reads.
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        ShadowLooper.idleMainLooper()
        val value = read()
        if (done(value) || System.currentTimeMillis() > deadline) return value
        Thread.sleep(20)
    }
}
