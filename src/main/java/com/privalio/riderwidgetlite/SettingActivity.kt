/*
 * Lets the user enter a rider ID and password and checks them by posting a form to a login
 * endpoint. On success it stores both in the shared preferences that RiderWidget reads, then
 * redraws every placed widget. Logout removes both keys and redraws the widgets the same way. The
 * status label and save button are the only UI state: the button is disabled while a request is in
 * flight and re-enabled on both callback paths. Network callbacks arrive off the main thread, so
 * every view change inside them is posted with runOnUiThread.
 */
package com.privalio.riderwidgetlite

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        val etId = findViewById<EditText>(R.id.et_rider_id)
        val etPw = findViewById<EditText>(R.id.et_password)
        val btnSave = findViewById<Button>(R.id.btn_save)
        val btnLogout = findViewById<Button>(R.id.btn_logout)
        val tvStatus = findViewById<TextView>(R.id.tv_status)

        val prefs = getSharedPreferences(RiderWidget.PREFS_NAME, MODE_PRIVATE)
        // Prefill the fields from stored values; a missing key gives an empty field.
        etId.setText(prefs.getString(RiderWidget.KEY_RIDER_ID, ""))
        etPw.setText(prefs.getString(RiderWidget.KEY_PASSWORD, ""))

        btnLogout.setOnClickListener {
            // Both keys are removed before the widgets are redrawn below, so updateWidget runs
            // with no stored credentials.
            prefs.edit().remove(RiderWidget.KEY_RIDER_ID).remove(RiderWidget.KEY_PASSWORD).commit()
            etId.setText("")
            etPw.setText("")
            tvStatus.setTextColor(Color.GRAY)
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = "로그아웃 되었습니다"
            val awm = AppWidgetManager.getInstance(applicationContext)
            // Every placed instance of RiderWidget is redrawn; with no widgets the array is empty
            // and the loop does nothing.
            val ids = awm.getAppWidgetIds(android.content.ComponentName(applicationContext, RiderWidget::class.java))
            for (wid in ids) RiderWidget.updateWidget(applicationContext, awm, wid)
        }

        btnSave.setOnClickListener {
            // Both inputs are trimmed, so whitespace-only input such as "  " becomes "" and is
            // rejected without any network call.
            val id = etId.text.toString().trim()
            val pw = etPw.text.toString().trim()
            if (id.isEmpty() || pw.isEmpty()) {
                tvStatus.setTextColor(Color.parseColor("#FF5555"))
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = "ID와 비밀번호를 입력하세요"
                return@setOnClickListener
            }

            tvStatus.setTextColor(Color.parseColor("#25C4C1"))
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = "확인 중..."
            // Blocks repeated taps from starting overlapping requests; onFailure and onResponse
            // both turn it back on.
            btnSave.isEnabled = false

            val client = OkHttpClient()
            val formBody = FormBody.Builder()
                .add("id", id)
                .add("pw", pw)
                .build()
            // The URL comes from the system property riderwidget.login_url when it is set,
            // otherwise from the built-in default.
            val request = Request.Builder()
                .url(System.getProperty("riderwidget.login_url", "https://login-service.example/html/privalio/login_widget.asp"))
                .post(formBody)
                .build()

            // enqueue returns at once and runs the call on OkHttp's background threads, where both
            // callbacks are delivered.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        tvStatus.setTextColor(Color.parseColor("#FF5555"))
                        tvStatus.visibility = View.VISIBLE
                        tvStatus.text = "서버 연결 실패"
                        btnSave.isEnabled = true
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read here, off the main thread. A null body becomes "", which
                    // makes JSONObject throw and leads to the response-error branch. The HTTP
                    // status is not checked, so any body that parses is judged by its result
                    // field.
                    val body = response.body?.string() ?: ""
                    runOnUiThread {
                        btnSave.isEnabled = true
                        try {
                            val json = JSONObject(body)
                            // Only an exact "ok" counts as success, and a missing result key
                            // yields "". The saved values are the trimmed ones sent to the server.
                            if (json.optString("result") == "ok") {
                                prefs.edit()
                                    .putString(RiderWidget.KEY_RIDER_ID, id)
                                    .putString(RiderWidget.KEY_PASSWORD, pw)
                                    .commit()
                                tvStatus.setTextColor(Color.parseColor("#25C4C1"))
                                tvStatus.visibility = View.VISIBLE
                                tvStatus.text = "✓ 로그인 성공! 위젯을 갱신합니다"
                                val awm = AppWidgetManager.getInstance(applicationContext)
                                val ids = awm.getAppWidgetIds(
                                    android.content.ComponentName(applicationContext, RiderWidget::class.java)
                                )
                                for (wid in ids) RiderWidget.updateWidget(applicationContext, awm, wid)
                            } else {
                                tvStatus.setTextColor(Color.parseColor("#FF5555"))
                                tvStatus.visibility = View.VISIBLE
                                // Shows the server's msg when present, otherwise the default text.
                                tvStatus.text = json.optString("msg", "ID 또는 비밀번호 오류")
                            }
                        } catch (e: Exception) {
                            tvStatus.setTextColor(Color.parseColor("#FF5555"))
                            tvStatus.visibility = View.VISIBLE
                            tvStatus.text = "응답 오류"
                        }
                    }
                }
            })
        }
    }
}
