/*
 * Runs each of the app's jobs end to end under Robolectric. A test launches MainActivity through
 * Phone, places widgets and plays the setValues.echo call. It then uses Phone.settle to wait while
 * the widgets talk to a fresh OperatorServers. The assertions read the stored preferences, Global,
 * the requests the servers recorded, the broadcast intents, the drawn bars and the scheduled
 * alarm.
 */
package be.zalrovex.mobile.myhey.android.dev

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import be.zalrovex.mobile.myhey.android.dev.models.Global
import java.nio.file.Paths
import operator.OperatorServers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, through the app as it joins itself, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val servers = OperatorServers(Paths.get("stubs/data"))

    @After
    fun close() = servers.close()

    /** Places the widget, plays setValues.echo, and waits until the widget has drawn the usage. */
    private fun drawn(provider: Class<out AppWidgetProvider>, layout: Int, token: String, lang: String): Int {
        val activity = Phone.launch()
        val id = Phone.place(provider, layout)
        Phone.echo(activity, servers, token, lang)
        // Settle returns once the request count stops changing and the text's first line ends in a
        // newline with nothing after it, or after 20 seconds, without failing.
        Phone.settle(servers) { Phone.text(id, R.id.appwidget_text).endsWith("\n") }
        return id
    }

    @Test
    fun appStartRegistersTheSetValuesPlugin() {
        // BridgeActivity.call returns null when no plugin or method answers, so a non-null result
        // shows that setValues was registered at launch and resolved the call.
        assertNotNull(Phone.echo(Phone.launch(), servers, "token-anna", "nl"))
    }

    @Test
    fun echoStoresTheSettingsRefreshesTheWidgetsAndResolvesTheToken() {
        val activity = Phone.launch()
        val id = Phone.place(CallWidget::class.java, R.layout.call_widget)
        // The echo resolves with the token alone; lang goes out as "EN", yet "nl" is expected in
        // the preferences and in Global.
        assertEquals("{\"value\":\"token-anna\"}", Phone.echo(activity, servers, "token-anna", "EN").toString())
        // The packageName + "_preferences" file holds the default shared preferences; its keys are
        // read as they stand, envAppigee included.
        val prefs = Phone.context.getSharedPreferences(Phone.context.packageName + "_preferences", Context.MODE_PRIVATE)
        assertEquals(
            listOf("token-anna", "refresh-token-anna", "key-1", "nl", servers.envCms(), servers.envApigee()),
            listOf("token", "refreshToken", "apiKey", "lang", "envCms", "envAppigee").map { prefs.getString(it, null) }
        )
        assertEquals(
            listOf("token-anna", "refresh-token-anna", "key-1", "nl", servers.envCms(), servers.envApigee()),
            listOf(Global.token, Global.refreshToken, Global.apiKey, Global.lang, Global.envCms, Global.envApigee)
        )
        // The providers, told to update, ask for their labels and usage with the new settings.
        Phone.settle(servers) { servers.seen.any { it.headers.getFirst("Authorization") == "Bearer token-anna" } }
        // Once a usage request carried Bearer token-anna, some CMS request must have asked for the
        // labels in nl.
        assertTrue(servers.seen.any { it.uri.startsWith("/cms?lang=nl&") })
        // The update names the provider's placed widgets.
        val update = shadowOf(Phone.context as Application).broadcastIntents
            .last { it.component?.className == CallWidget::class.java.name }
        // DeviceBroadcasts delivers an intent that names CallWidget to that provider alone; its
        // ids extra must hold exactly the one placed widget.
        assertArrayEquals(intArrayOf(id), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))

        Phone.echo(activity, servers, "token-anna", "FR")
        assertEquals("FR", prefs.getString("lang", null))
    }

    @Test
    fun callWidgetDrawsTheCallsFromTheServedLabelsAndUsage() {
        val id = drawn(CallWidget::class.java, R.layout.call_widget, "token-anna", "nl")
        assertEquals("Gebeld: 73 min / 120 min [73/120]", Phone.describe(id))
        val cms = servers.seen.first { it.uri.startsWith("/cms") }
        assertEquals("/cms?lang=nl&view=dashboard&application=eCare", cms.uri)
        assertEquals("key-1", cms.headers.getFirst("X-API-Key"))
        val usage = servers.seen.first { it.uri.startsWith("/usage") }
        assertTrue(usage.uri.startsWith("/usage/info-consumption/v1/usage?timestamp="))
        assertEquals("Bearer token-anna", usage.headers.getFirst("Authorization"))
        assertEquals("key-1", usage.headers.getFirst("X-API-Key"))
    }

    @Test
    fun dataWidgetDrawsTheDataInGigabytesWithTheFidelityBonus() {
        val id = drawn(DataWidget::class.java, R.layout.data_widget, "token-anna", "nl")
        // Progress and max are in MB: 5 GB becomes a max of 5120, and the 2 GB bonus is shown
        // beside the total but not added to the max.
        assertEquals("GB verbruikt: 1.47 GB / 5 GB + 2 GB [1500/5120]", Phone.describe(id))
    }

    @Test
    fun smsWidgetDrawsTheSms() {
        val id = drawn(SmsWidget::class.java, R.layout.sms_widget, "token-anna", "nl")
        assertEquals("Verstuurde sms'en: 37 sms / 100 sms [37/100]", Phone.describe(id))
    }

    @Test
    fun myUsageWidgetDrawsAllThreeBars() {
        // Unlimited calls and SMS draw as Illimité with the bar at 0 of 100, while data's 10 GB of
        // 20 GB becomes 10240/20480.
        val id = drawn(MyUsageWidget::class.java, R.layout.myusage_widget, "token-bram", "fr")
        assertEquals(
            "Appels: 605 min / Illimité [0/100] | GB utilisés: 10 GB / 20 GB + 512 MB [10240/20480]" +
                " | SMS envoyés: 250 SMS / Illimité [0/100]",
            Phone.describe(id)
        )
    }

    @Test
    fun theAlarmRefreshesEveryFiveMinutesUntilTheLastWidgetGoes() {
        val id = drawn(CallWidget::class.java, R.layout.call_widget, "token-anna", "nl")
        // One drawn CallWidget leaves exactly one alarm: RTC_WAKEUP, repeating every 300000 ms (5
        // minutes), with an AUTO_UPDATE_CALL intent.
        val alarm = Phone.alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(300_000L, alarm.intervalMs)
        assertEquals("AUTO_UPDATE_CALL", shadowOf(alarm.operation!!).savedIntent.action)

        // Only the preference changes, and Global.token still holds token-anna, so a redraw with
        // token-bram's unlimited calls shows that the alarm's refresh reads the stored token;
        // commit writes it before the alarm fires.
        Phone.context.getSharedPreferences(Phone.context.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit().putString("token", "token-bram").commit()
        alarm.operation!!.send()
        Phone.settle(servers) { Phone.describe(id).contains("Onbeperkt") }
        assertEquals("Gebeld: 605 min / Onbeperkt [0/100]", Phone.describe(id))

        // Disabling CallWidget leaves the alarm scheduled, and enabling then disabling DataWidget
        // neither adds a second alarm nor replaces the first.
        CallWidget().onDisabled(Phone.context)
        assertEquals(1, Phone.alarms.scheduledAlarms.size)
        DataWidget().onEnabled(Phone.context)
        DataWidget().onDisabled(Phone.context)
        assertEquals(listOf(alarm), Phone.alarms.scheduledAlarms)
    }

    @Test
    fun aTapOnAWidgetOpensTheDashboard() {
        val id = Phone.place(DataWidget::class.java, R.layout.data_widget)
        // With null servers the count stays 0, so settle returns after two rounds of about 400 ms
        // each, once the placement's work is delivered.
        Phone.settle(null)
        val started = Phone.tap(id, R.id.dataButton)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("dashboard", false))
    }
}
