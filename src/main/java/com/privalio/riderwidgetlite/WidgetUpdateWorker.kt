/*
 * Refreshes the home-screen widgets in the background. doWork redraws every placed RiderWidget
 * instance and always reports success. The companion schedules or cancels this work under a single
 * unique name, so at most one refresh is pending at a time.
 */
package com.privalio.riderwidgetlite

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class WidgetUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(applicationContext, RiderWidget::class.java)
        )
        for (widgetId in widgetIds) {
            RiderWidget.updateWidget(applicationContext, appWidgetManager, widgetId)
        }
        // Success is returned even when no widgets exist, so WorkManager never retries this work.
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "widget_update_work"

        // One-shot refresh 3 minutes from now, only once a network is available; replaces any pending one
        fun schedule(context: Context) {
            val request = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java)
                .setInitialDelay(3, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // REPLACE drops any pending request and restarts the delay. For example, calls at 0:00
            // and 0:02 leave one run, due about 0:05 once a network is connected.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun cancel(context: Context) {
            // Uses the same unique name as schedule, so it removes whatever refresh is pending.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
