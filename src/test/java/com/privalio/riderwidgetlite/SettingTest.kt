/*
 * Drives the settings screen against the local server. A successful login saves the trimmed rider
 * and refreshes placed widgets. Each kind of failure shows its own message and saves nothing.
 * Logout clears the fields, the saved rider and the widget.
 */
package com.privalio.riderwidgetlite

import android.widget.Button
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SettingTest : AppTest() {
    /**
     * Lazy, so a test can save a rider and place widgets before the screen first opens and reads
     * them.
     */
    private val screen by lazy { Robolectric.buildActivity(SettingActivity::class.java).setup().get() }
    private val status get() = screen.findViewById<TextView>(R.id.tv_status).text.toString()
    private val saved get() = prefs.getString(RiderWidget.KEY_RIDER_ID, null) to prefs.getString(RiderWidget.KEY_PASSWORD, null)

    /** Types the ID and password, taps Save and waits for the answer, after which Save is enabled again. */
    private fun save(id: String, pw: String): String {
        screen.findViewById<TextView>(R.id.et_rider_id).text = id
        screen.findViewById<TextView>(R.id.et_password).text = pw
        val button = screen.findViewById<Button>(R.id.btn_save)
        button.performClick()
        // Returns the first status that is not the in-progress text, and checks that Save has been
        // re-enabled by then.
        return waitFor({ status }) { it != "확인 중..." }.also { assertTrue(button.isEnabled) }
    }

    @Test
    fun logInSavesTheRiderAndRedrawsTheWidgets() {
        val widgetId = place()
        // Served in order: the login answer first, then the figures for the widget refresh that
        // the login starts.
        server.enqueue(MockResponse().setBody("""{"result":"ok"}"""))
        server.enqueue(MockResponse().setBody(FIGURES))
        assertEquals("✓ 로그인 성공! 위젯을 갱신합니다", save(" r1 ", "pw1"))
        val login = server.takeRequest()
        // The ID typed as " r1 " is sent and saved as r1.
        assertEquals("POST /login" to "id=r1&pw=pw1", "${login.method} ${login.path}" to login.body.readUtf8())
        assertEquals("r1" to "pw1", saved)
        assertEquals("/widget?id=r1", server.takeRequest().path)
        assertEquals("12건", text(settled(widgetId), R.id.tv_today_done))
    }

    @Test
    fun logInAnswersEachFailureAndSavesNothing() {
        server.enqueue(MockResponse().setBody("""{"result":"fail","msg":"없는 ID"}"""))
        server.enqueue(MockResponse().setBody("""{"result":"fail"}"""))
        server.enqueue(MockResponse().setBody("<html>"))
        // A blank password is refused before any request is made. The queue is untouched, so the
        // failure answer with a message serves the next save.
        assertEquals("ID와 비밀번호를 입력하세요", save("r1", " "))
        assertEquals(0, server.requestCount)
        assertEquals("없는 ID", save("r1", "pw"))
        assertEquals("ID 또는 비밀번호 오류", save("r1", "pw"))
        assertEquals("응답 오류", save("r1", "pw"))
        // With the server closed, the last save fails to connect.
        server.shutdown()
        assertEquals("서버 연결 실패", save("r1", "pw"))
        assertNull(saved.first)
    }

    @Test
    fun opensWithTheSavedRiderAndLogsOut() {
        saveRider("r1", "pw1")
        server.enqueue(MockResponse().setBody(FIGURES))
        val widgetId = place()
        settled(widgetId)
        val fields = { listOf(R.id.et_rider_id, R.id.et_password).map { text(screen.window.decorView, it) } }
        assertEquals(listOf("r1", "pw1"), fields())
        screen.findViewById<Button>(R.id.btn_logout).performClick()
        // Read straight after the click with no wait, so logout updates the status, the fields and
        // the widget at once.
        assertEquals("로그아웃 되었습니다", status)
        assertEquals(listOf("", ""), fields())
        assertEquals(null to null, saved)
        assertEquals("ID를 설정하세요", text(widgets.getViewFor(widgetId), R.id.tv_updated))
    }
}
