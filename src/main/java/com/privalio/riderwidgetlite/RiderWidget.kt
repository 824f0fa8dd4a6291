package com.privalio.riderwidgetlite

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class RiderWidget : AppWidgetProvider() {

    companion object {
        const val TAG = "RiderWidget"
        const val PREFS_NAME = "privalio_widget_prefs"
        const val KEY_RIDER_ID = "rider_id"
        const val KEY_PASSWORD = "password"
        const val KEY_THEME = "theme_mode"
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"
        const val API_URL = "https://partner-portal.example/html/api/widget_privalio_t.asp"
        const val ACTION_TOGGLE_THEME = "com.privalio.riderwidget.TOGGLE_THEME"

        fun isLight(context: Context): Boolean {
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return (p.getString(KEY_THEME, THEME_DARK) ?: THEME_DARK) == THEME_LIGHT
        }

        fun layoutId(context: Context): Int {
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return if ((p.getString(KEY_THEME, THEME_DARK) ?: THEME_DARK) == THEME_LIGHT)
                R.layout.widget_layout_light
            else
                R.layout.widget_layout
        }

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val riderId  = prefs.getString(KEY_RIDER_ID, "") ?: ""
            val password = prefs.getString(KEY_PASSWORD, "") ?: ""
            val light    = isLight(context)
            val lid      = layoutId(context)
            Log.d(TAG, "updateWidget — riderId=$riderId, theme=${if (light) "LIGHT" else "DARK"}")

            val loading = RemoteViews(context.packageName, lid)
            loading.setTextViewText(R.id.tv_updated, "loading...")
            loading.setViewVisibility(R.id.row_morning,   android.view.View.GONE)
            loading.setViewVisibility(R.id.row_afternoon, android.view.View.GONE)
            loading.setViewVisibility(R.id.row_evening,   android.view.View.GONE)
            loading.setViewVisibility(R.id.row_night,     android.view.View.GONE)

            // ── 클릭 → 크롬 전용 자동로그인 URL ────────────────────────────
            val loginUri = if (riderId.isNotEmpty() && password.isNotEmpty())
                buildLoginUri(riderId, password)
            else
                Uri.parse("https://partner-portal.example/")
            val webIntent = Intent(Intent.ACTION_VIEW, loginUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage("com.android.chrome")
            }
            val resolved = context.packageManager.resolveActivity(webIntent, 0)
            if (resolved == null) webIntent.setPackage(null)

            val pi = PendingIntent.getActivity(context, appWidgetId, webIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            loading.setOnClickPendingIntent(R.id.widget_root, pi)

            // ── ⚙️ 버튼 → 배경 토글 ─────────────────────────────────────────
            val toggleIntent = Intent(context, RiderWidget::class.java).apply {
                action = ACTION_TOGGLE_THEME
            }
            val togglePi = PendingIntent.getBroadcast(context, appWidgetId + 1000,
                toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            loading.setOnClickPendingIntent(R.id.btn_setting, togglePi)

            appWidgetManager.updateAppWidget(appWidgetId, loading)

            if (riderId.isEmpty()) {
                loading.setTextViewText(R.id.tv_updated, "ID를 설정하세요")
                appWidgetManager.updateAppWidget(appWidgetId, loading)
                WidgetUpdateWorker.schedule(context)
                return
            }

            val req = Request.Builder().url("${System.getProperty("riderwidget.api_url", API_URL)}?id=${Uri.encode(riderId)}").build()
            OkHttpClient().newCall(req).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "API 연결 실패: ${e.message}")
                    val v = RemoteViews(context.packageName, lid)
                    v.setTextViewText(R.id.tv_updated, "연결 실패")
                    v.setViewVisibility(R.id.row_morning,   android.view.View.GONE)
                    v.setViewVisibility(R.id.row_afternoon, android.view.View.GONE)
                    v.setViewVisibility(R.id.row_evening,   android.view.View.GONE)
                    v.setViewVisibility(R.id.row_night,     android.view.View.GONE)
                    v.setOnClickPendingIntent(R.id.widget_root, pi)
                    v.setOnClickPendingIntent(R.id.btn_setting, togglePi)
                    appWidgetManager.updateAppWidget(appWidgetId, v)
                    WidgetUpdateWorker.schedule(context)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val body = response.body?.string() ?: ""
                        Log.d(TAG, "API 응답: $body")
                        val json = JSONObject(body)

                        val totalCalls   = json.optInt("totalCalls",    0)
                        val todayDone    = json.optInt("todayDone",     0)
                        val todayRate    = json.optString("todayRate",  "100.0")
                        val todayCancel  = json.optInt("todayCancel",   0)
                        val weekDone     = json.optInt("weekDone",      0)
                        val weekRate     = json.optString("weekRate",   "100.0")
                        val weekCancel   = json.optInt("weekCancel",    0)
                        val activeRiders = json.optInt("activeRiders",  0)

                        val peaks         = json.optJSONObject("peaks")
                        val curSlot       = peaks?.optString("current_slot", "") ?: ""
                        val pkMorning     = peaks?.optJSONObject("morning")
                        val pkAfternoon   = peaks?.optJSONObject("afternoon")
                        val pkEvening     = peaks?.optJSONObject("evening")
                        val pkNight       = peaks?.optJSONObject("night")

                        // ── 색상 팔레트 (DK / LT) ─────────────────────────
                        val colorActive = 0xFF25C4C1.toInt()
                        val colorSuccess= 0xFF1BA8A5.toInt()
                        val colorPeakLbl= if (light) 0xFF7B5EA7.toInt() else 0xFFB39DDB.toInt()
                        val colorInact  = if (light) 0xFF555555.toInt() else 0xFF333333.toInt()

                        val v = RemoteViews(context.packageName, lid)

                        // 오늘 / 이번 주 통계
                        v.setTextViewText(R.id.tv_total_calls,   String.format("%,d",  totalCalls))
                        v.setTextViewText(R.id.tv_today_done,    String.format("%,d건", todayDone))
                        v.setTextViewText(R.id.tv_today_rate,    "수락률 ${todayRate}%")
                        v.setTextViewText(R.id.tv_today_cancel,  String.format("거절·취소 %,d건", todayCancel))
                        v.setTextViewText(R.id.tv_week_done,     String.format("%,d건", weekDone))
                        v.setTextViewText(R.id.tv_week_rate,     "수락률 ${weekRate}%")
                        v.setTextViewText(R.id.tv_week_cancel,   String.format("거절·취소 %,d건", weekCancel))

                        // 피크타임 텍스트 (현재 슬롯만)
                        v.setViewVisibility(R.id.row_morning,   if (curSlot == "morning")   android.view.View.VISIBLE else android.view.View.GONE)
                        v.setViewVisibility(R.id.row_afternoon, if (curSlot == "afternoon") android.view.View.VISIBLE else android.view.View.GONE)
                        v.setViewVisibility(R.id.row_evening,   if (curSlot == "evening")   android.view.View.VISIBLE else android.view.View.GONE)
                        v.setViewVisibility(R.id.row_night,     if (curSlot == "night")     android.view.View.VISIBLE else android.view.View.GONE)

                        // 시간 텍스트 색상 (보라 틴트)
                        v.setTextColor(R.id.tv_slot_morning_label,   colorPeakLbl)
                        v.setTextColor(R.id.tv_slot_afternoon_label, colorPeakLbl)
                        v.setTextColor(R.id.tv_slot_evening_label,   colorPeakLbl)
                        v.setTextColor(R.id.tv_slot_night_label,     colorPeakLbl)

                        // 게이지
                        v.setProgressBar(R.id.pb_morning,   100, peakPct(pkMorning),   false)
                        v.setProgressBar(R.id.pb_afternoon, 100, peakPct(pkAfternoon), false)
                        v.setProgressBar(R.id.pb_evening,   100, peakPct(pkEvening),   false)
                        v.setProgressBar(R.id.pb_night,     100, peakPct(pkNight),     false)

                        // 건수 텍스트
                        v.setTextViewText(R.id.tv_slot_morning_count,   peakCountText(pkMorning))
                        v.setTextViewText(R.id.tv_slot_afternoon_count, peakCountText(pkAfternoon))
                        v.setTextViewText(R.id.tv_slot_evening_count,   peakCountText(pkEvening))
                        v.setTextViewText(R.id.tv_slot_night_count,     peakCountText(pkNight))

                        // 건수 텍스트 색상
                        v.setTextColor(R.id.tv_slot_morning_count,
                            countColor(colorSuccess, curSlot, colorActive, colorInact, pkMorning, "morning"))
                        v.setTextColor(R.id.tv_slot_afternoon_count,
                            countColor(colorSuccess, curSlot, colorActive, colorInact, pkAfternoon, "afternoon"))
                        v.setTextColor(R.id.tv_slot_evening_count,
                            countColor(colorSuccess, curSlot, colorActive, colorInact, pkEvening, "evening"))
                        v.setTextColor(R.id.tv_slot_night_count,
                            countColor(colorSuccess, curSlot, colorActive, colorInact, pkNight, "night"))

                        v.setTextViewText(R.id.tv_active_riders, String.format("운행중 %,d명", activeRiders))
                        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                        v.setTextViewText(R.id.tv_updated, sdf.format(Date()))

                        v.setOnClickPendingIntent(R.id.widget_root, pi)
                        v.setOnClickPendingIntent(R.id.btn_setting, togglePi)

                        appWidgetManager.updateAppWidget(appWidgetId, v)
                        WidgetUpdateWorker.schedule(context)

                    } catch (e: Exception) {
                        Log.e(TAG, "파싱 오류: ${e.message}", e)
                        val v = RemoteViews(context.packageName, lid)
                        v.setTextViewText(R.id.tv_updated, "오류:${e.message?.take(15)}")
                        v.setViewVisibility(R.id.row_morning,   android.view.View.GONE)
                        v.setViewVisibility(R.id.row_afternoon, android.view.View.GONE)
                        v.setViewVisibility(R.id.row_evening,   android.view.View.GONE)
                        v.setViewVisibility(R.id.row_night,     android.view.View.GONE)
                        v.setOnClickPendingIntent(R.id.widget_root, pi)
                        v.setOnClickPendingIntent(R.id.btn_setting, togglePi)
                        appWidgetManager.updateAppWidget(appWidgetId, v)
                        WidgetUpdateWorker.schedule(context)
                    }
                }

                private fun peakCountText(pk: JSONObject?): String {
                    if (pk == null) return "—"
                    val done    = pk.optInt("done",    0)
                    val target  = pk.optInt("target",  0)
                    val success = pk.optBoolean("success", false)
                    val display = if (done > target) target else done
                    return when {
                        target == 0 -> "—"
                        success     -> String.format("%d/%d건✓", display, target)
                        else        -> String.format("%d/%d건",  done, target)
                    }
                }

                private fun peakPct(pk: JSONObject?): Int =
                    pk?.optInt("pct", 0) ?: 0

                private fun countColor(
                    successColor: Int, curSlot: String,
                    activeColor: Int,  inactiveColor: Int,
                    pk: JSONObject?,  slot: String
                ): Int = when {
                    pk?.optBoolean("success", false) == true -> successColor
                    curSlot == slot                          -> activeColor
                    else                                     -> inactiveColor
                }
            })
        }

        fun buildLoginUri(riderId: String, password: String): Uri =
            Uri.Builder().scheme("https").authority("partner-portal.example")
                .path("/html/privalio/auto_login.asp")
                .appendQueryParameter("id", riderId)
                .appendQueryParameter("pw", password)
                .build()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId)
        WidgetUpdateWorker.schedule(context)
    }

    override fun onEnabled(context: Context)    { super.onEnabled(context); WidgetUpdateWorker.schedule(context) }
    override fun onDisabled(context: Context)   { super.onDisabled(context); WidgetUpdateWorker.cancel(context) }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE_THEME) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cur   = prefs.getString(KEY_THEME, THEME_DARK) ?: THEME_DARK
            val next  = if (cur == THEME_DARK) THEME_LIGHT else THEME_DARK
            prefs.edit().putString(KEY_THEME, next).apply()
            Log.d(TAG, "테마 전환: $cur → $next")

            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, RiderWidget::class.java))
            for (id in ids) updateWidget(context, mgr, id)
        }
    }
}
