/*
 * Checks what a placed widget shows and does. This covers the ID prompt, figures and peak rows,
 * error texts, the address a tap opens, and the theme button. It also covers the three-minute
 * refresh work, which lasts until the last widget goes. Each test queues the portal answer before
 * placing, then waits with settled.
 */
package com.privalio.riderwidgetlite

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.impl.WorkManagerImpl
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class WidgetTest : AppTest() {

    @Test
    fun placedWithNoRiderAsksForTheIdAndSchedulesTheRefresh() {
        val id = place()
        assertEquals("ID를 설정하세요", text(widgets.getViewFor(id), R.id.tv_updated))
        // Even a widget with no rider saved leaves the refresh work enqueued.
        assertNotNull(refreshWork())
    }

    @Test
    fun showsTheRidersFigures() {
        saveRider("r 1", "pw")
        server.enqueue(MockResponse().setBody(FIGURES))
        val view = settled(place())
        // The space in the saved ID is percent-encoded in the query.
        assertEquals("/widget?id=r%201", server.takeRequest().path)
        // From FIGURES: 1234 gains a thousands separator, the counts and rates get their labels,
        // and evening reads done/target as 3/6.
        assertEquals(listOf("1,234", "12건", "수락률 92.3%", "거절·취소 1건", "80건", "수락률 88.9%", "거절·취소 10건", "운행중 7명", "3/6건"),
            listOf(R.id.tv_total_calls, R.id.tv_today_done, R.id.tv_today_rate, R.id.tv_today_cancel, R.id.tv_week_done,
                R.id.tv_week_rate, R.id.tv_week_cancel, R.id.tv_active_riders, R.id.tv_slot_evening_count).map { text(view, it) })
        // Progress takes the answer's pct of 50, and the evening row shows because current_slot is
        // evening.
        assertEquals(50, view.findViewById<ProgressBar>(R.id.pb_evening).progress)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.row_evening).visibility)
        assertTrue(text(view, R.id.tv_updated).matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun peakRowsFollowTheRules() {
        saveRider("r1", "pw")
        server.enqueue(MockResponse().setBody("""{"peaks":{"current_slot":"afternoon",
            "morning":{"done":7,"target":5,"success":true},"afternoon":{"done":2,"target":4},"evening":{"done":3,"target":0}}}"""))
        val view = settled(place())
        val count = { slot: Int -> view.findViewById<TextView>(slot).let { it.text.toString() to it.currentTextColor } }
        // a success caps the count at the target; no target or no slot gives a dash; success, current, inactive colours
        assertEquals("5/5건✓" to 0xFF1BA8A5.toInt(), count(R.id.tv_slot_morning_count))
        assertEquals("2/4건" to 0xFF25C4C1.toInt(), count(R.id.tv_slot_afternoon_count))
        assertEquals("—" to 0xFF333333.toInt(), count(R.id.tv_slot_evening_count))
        assertEquals("—", count(R.id.tv_slot_night_count).first)
        // Only the current slot's row is visible. The others are gone, whether they succeeded or
        // not.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.row_morning, R.id.row_afternoon, R.id.row_evening, R.id.row_night)
                .map { view.findViewById<View>(it).visibility })
    }

    @Test
    fun portalErrorsAreShown() {
        saveRider("r1", "pw")
        server.enqueue(MockResponse().setBody("<html>"))
        // A body that is not JSON shows as an error prefix in the updated field.
        assertTrue(text(settled(place()), R.id.tv_updated).startsWith("오류:"))
        // Each place() adds a new widget, so this second widget fetches from the closed server.
        server.shutdown()
        assertEquals("연결 실패", text(settled(place()), R.id.tv_updated))
    }

    @Test
    fun tapOpensTheAutoLoginAddress() {
        saveRider("r1", "p w")
        server.enqueue(MockResponse().setBody(FIGURES))
        // The tap carries the saved ID and password in the query, with the space encoded as %20.
        settled(place()).findViewById<View>(R.id.widget_root).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://partner-portal.example/html/privalio/auto_login.asp?id=r1&pw=p%20w", intent.dataString)
        // No browser package is registered here as able to resolve the intent, so it names no
        // package.
        assertNull(intent.`package`)
    }

    @Test
    fun tapOpensChromeWhereItIsAndThePortalsHomeWithNothingSaved() {
        val home = Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-portal.example/")).setPackage("com.android.chrome")
        // With a resolver registered for this package-targeted home intent, the tap is expected to
        // target that package. With no rider saved, it opens the home address.
        shadowOf(app.packageManager).addResolveInfoForIntent(home, ResolveInfo())
        widgets.getViewFor(place()).findViewById<View>(R.id.widget_root).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(home.dataString, intent.dataString)
        assertEquals("com.android.chrome", intent.`package`)
    }

    @Test
    fun settingButtonTogglesTheThemeOfEveryWidget() {
        val ids = listOf(place(), place())
        val textColors = { ids.map { widgets.getViewFor(it).findViewById<TextView>(R.id.tv_updated).currentTextColor } }
        widgets.getViewFor(ids[0]).findViewById<View>(R.id.btn_setting).performClick()
        // The click sends a broadcast, which is delivered only once the main looper idles.
        ShadowLooper.idleMainLooper()
        assertEquals(RiderWidget.THEME_LIGHT, prefs.getString(RiderWidget.KEY_THEME, null))
        // One click re-themes both widgets, not just the one that was clicked.
        assertEquals(listOf(0xFF212121.toInt(), 0xFF212121.toInt()), textColors())
        widgets.getViewFor(ids[1]).findViewById<View>(R.id.btn_setting).performClick()
        ShadowLooper.idleMainLooper()
        // The second click, from the other widget, toggles the theme back; -1 is the ARGB int
        // 0xFFFFFFFF.
        assertEquals(listOf(-1, -1), textColors())
    }

    @Test
    fun refreshRunsThreeMinutesLaterUntilTheLastWidgetIsRemoved() {
        val id = place()
        val workManager = WorkManagerImpl.getInstance(app)
        val work = workManager.workDatabase.workSpecDao().getWorkSpec(refreshWork()!!.id.toString())
        // 180,000 ms is the three-minute initial delay.
        assertEquals(180_000L, work.initialDelay)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // The rider is saved only after placing, so the first draw was the prompt and the figures
        // must come from the work run.
        saveRider("r1", "pw")
        server.enqueue(MockResponse().setBody(FIGURES))
        // when it is due, the job scheduler runs it (WorkManager reads the wall clock, which Robolectric leaves alone)
        workManager.startWork(work.id)
        assertEquals("12건", text(settled(id), R.id.tv_today_done))
        // This is the broadcast the host sends when the last widget is removed. Once it is
        // delivered, the refresh work is no longer enqueued.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(app, RiderWidget::class.java)))
        ShadowLooper.idleMainLooper()
        assertNull(refreshWork())
    }
}
