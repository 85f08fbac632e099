package be.zalrovex.mobile.myhey.android.dev

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.getcapacitor.JSObject
import operator.OperatorServers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's part around the app under Robolectric: launcher, widget host, web part and alarms. */
object Phone {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val host get() = shadowOf(AppWidgetManager.getInstance(context))
    val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = host.createWidget(provider, layout)

    /** The web part's call setValues.echo, pointed at the stand-in servers. */
    fun echo(activity: MainActivity, servers: OperatorServers, token: String, lang: String): JSObject? =
        activity.call(
            "setValues", "echo",
            JSObject().put("token", token).put("refreshToken", "refresh-$token").put("apiKey", "key-1")
                .put("lang", lang).put("envCms", servers.envCms()).put("envApigee", servers.envApigee())
        )

    /** Delivers what is pending, then waits until the servers have been quiet a while and drawn() holds. */
    fun settle(servers: OperatorServers?, drawn: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000
        var count = -1
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(400)
            val now = servers?.seen?.size ?: 0
            if (now == count && drawn()) return
            count = now
        }
    }

    fun text(widget: Int, view: Int): String = host.getViewFor(widget).findViewById<TextView>(view)!!.text.toString()

    /** A tap on the widget's button; the activity it started. */
    fun tap(widget: Int, button: Int): Intent {
        host.getViewFor(widget).findViewById<View>(button)!!.performClick()
        return shadowOf(context as Application).nextStartedActivity
    }

    /** Each bar the widget holds, as "title: consumed / total [progress/max]". */
    fun describe(widget: Int): String = listOf(
        intArrayOf(R.id.callTitle, R.id.callConsum, R.id.callTotal, R.id.progressCall),
        intArrayOf(R.id.dataTitle, R.id.dataConsum, R.id.dataTotal, R.id.progressData),
        intArrayOf(R.id.smsTitle, R.id.smsConsum, R.id.smsTotal, R.id.progressSms)
    ).filter { host.getViewFor(widget).findViewById<TextView>(it[0]) != null }.joinToString(" | ") {
        val bar = host.getViewFor(widget).findViewById<ProgressBar>(it[3])!!
        "${text(widget, it[0])}: ${text(widget, it[1])} / ${text(widget, it[2])} [${bar.progress}/${bar.max}]"
    }
}
