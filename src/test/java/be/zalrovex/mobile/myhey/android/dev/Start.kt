/*
 * Runs the whole app once and prints what happens. It launches MainActivity, places one widget of
 * each kind and plays setValues.echo with the token and language from system properties. It then
 * prints each widget's bars and what a tap on DataWidget started. Last, it fires every scheduled
 * alarm against OperatorServers and prints the redrawn bars.
 */
package be.zalrovex.mobile.myhey.android.dev

import java.nio.file.Paths
import operator.OperatorServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app under Robolectric as a phone would, against the stand-in servers of
 * stubs/. mvn -q test -Dtest=Start [-Dtoken=token-anna] [-Dlang=nl] [-Ddata=stubs/data]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val token = System.getProperty("token", "token-anna")
        val lang = System.getProperty("lang", "nl")
        OperatorServers(Paths.get(System.getProperty("data", "stubs/data"))).use { servers ->
            val activity = Phone.launch()
            println("Launcher started ${activity.javaClass.simpleName}")
            // linkedMapOf keeps the placement order for the printed lines.
            val widgets = linkedMapOf(
                "CallWidget" to Phone.place(CallWidget::class.java, R.layout.call_widget),
                "DataWidget" to Phone.place(DataWidget::class.java, R.layout.data_widget),
                "SmsWidget" to Phone.place(SmsWidget::class.java, R.layout.sms_widget),
                "MyUsageWidget" to Phone.place(MyUsageWidget::class.java, R.layout.myusage_widget)
            )
            // Lets the placements' first updates finish before the echo.
            Phone.settle(null)
            println("setValues.echo resolved: ${Phone.echo(activity, servers, token, lang)}")
            // Waits until every widget's text begins with Updated, or until 20 seconds have
            // passed.
            Phone.settle(servers) { widgets.values.all { Phone.text(it, R.id.appwidget_text).startsWith("Updated") } }
            widgets.forEach { (name, id) ->
                val status = Phone.text(id, R.id.appwidget_text).substringAfter('\n')
                // The status after the first newline is printed only when it is not empty.
                println("$name${if (status.isEmpty()) "" else " ($status)"}: ${Phone.describe(id)}")
            }

            val started = Phone.tap(widgets.getValue("DataWidget"), R.id.dataButton)
            println("Tap on DataWidget started ${started.component?.shortClassName} with dashboard=${started.getBooleanExtra("dashboard", false)}")

            val before = servers.seen.size
            Phone.alarms.scheduledAlarms.forEach {
                // intervalMs / 60000 gives minutes, so 300000 ms prints as 5.
                println("Alarm every ${it.intervalMs / 60000} min for ${shadowOf(it.operation!!).savedIntent.action}: fired")
                it.operation!!.send()
            }
            Phone.settle(servers)
            // Subtracting the earlier count leaves only the requests sent after the alarms fired.
            println("The alarms' refresh sent ${servers.seen.size - before} requests; redrawn:")
            widgets.forEach { (name, id) -> println("$name: ${Phone.describe(id)}") }
        }
    }
}
