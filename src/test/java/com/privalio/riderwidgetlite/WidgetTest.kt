package com.privalio.riderwidgetlite

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetTest : AppTest() {
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun place() = widgets.createWidget(RiderWidget::class.java, R.layout.widget_layout)

    private fun text(widgetId: Int, viewId: Int) =
        widgets.getViewFor(widgetId).findViewById<TextView>(viewId).text.toString()

    @Test
    fun placedWithNoRiderAsksForTheIdAndSchedulesTheRefresh() {
        val id = place()
        assertEquals("ID를 설정하세요", text(id, R.id.tv_updated))
        assertNotNull(refreshWork())
    }
}
