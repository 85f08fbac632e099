/*
 * Checks how usage JSON and CMS labels become widget bars, and how the widgets behave on empty,
 * refused or unusable input. Plain functions are called directly with a fixed Dutch LabelsData.
 * Widget cases either pass local JSON to updateAppWidget or run against OperatorServers, and read
 * the drawn views through Phone.
 */
package be.zalrovex.mobile.myhey.android.dev

import android.appwidget.AppWidgetManager
import android.content.Context
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import operator.OperatorServers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The presentation rules and the fallbacks that the widgets rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val labels = LabelsData(
        callsUnit = "min", callLabel = "Gebeld", dataUnit = "GB", dataLabel = "verbruikt",
        smsUnit = "sms", smsLabel = "Verstuurde sms'en", unlimitedLabel = "Onbeperkt"
    )

    /**
     * The status is whatever follows the first newline of the widget's text.
     */
    private fun status(id: Int) = Phone.text(id, R.id.appwidget_text).substringAfter('\n')

    @Test
    fun callsCountEveryUnitInMinutesAndRoundTheSeconds() {
        val calls = getCallPresentation(
            JSONObject(
                """{"Unlimited": false,
                "ConsumedAmount": {"Years": 1, "Months": 1, "Days": 1, "Hours": 1, "Minutes": 1, "Seconds": 30},
                "AmountOfForfeit": {"Years": 0, "Months": 0, "Days": 0, "Hours": 2, "Minutes": 0, "Seconds": 29}}"""
            ),
            labels
        )
        // The expected numbers fit 525600 minutes a year, 43800 a month, 1440 a day and 60 an
        // hour: one of each plus 1 minute gives 570901, and 30 seconds round up to 570902. The
        // forfeit's 2 hours and 29 seconds round down to 120.
        assertEquals(CircleData(120, 570902, "Gebeld", "570902 min", "120 min"), calls)
    }

    @Test
    fun cmsLabelsAreReadByTheirExactKeysAndTheLastOneWins() {
        val read = getCmsText(
            JSONArray(
                """[{"key": "unlimited-label", "value": "x"}, {"key": "Unlimited-label", "value": "Onbeperkt"},
                {"key": "used-sms-label", "value": "sms"}, {"key": "used-sms-label", "value": "Verstuurde sms'en"},
                {"key": "calls-measure-unit", "value": "minuten"}, {"key": "title", "value": "Mijn verbruik"}]"""
            )
        )
        // Keys match case-sensitively: the lowercase unlimited-label is skipped and the second
        // used-sms-label overrides the first. Neither minuten under calls-measure-unit nor title
        // changes the expected labels.
        assertEquals(LabelsData(unlimitedLabel = "Onbeperkt", smsLabel = "Verstuurde sms'en", callsUnit = "min"), read)
    }

    @Test
    fun dataWidgetTakesDataAllowanceInGigabytesUnlimitedTooAndABonusBelow1024InMegabytes() {
        val id = Phone.place(DataWidget::class.java, R.layout.data_widget)
        val usage = JSONObject(String(Files.readAllBytes(Paths.get("stubs/data/usage/token-bram.json"))))
        // Passing usage JSON straight to updateAppWidget skips the network, and the token argument
        // is empty.
        DataWidget().updateAppWidget(Phone.context, AppWidgetManager.getInstance(Phone.context), id, "", usage, labels)
        // The 512 MB bonus stays in MB because it is under 1024, while the unlimited case below
        // turns 1536 MB into 1536 / 1024 = 1.5 GB.
        assertEquals("GB verbruikt: 10 GB / 20 GB + 512 MB [10240/20480]", Phone.describe(id))
        val unlimited = JSONObject("""{"Unlimited": true, "ConsumedAmount": {"Amount": 1536}}""")
        assertEquals("1.5 GB", getDataPresentation(unlimited, labels).consumText)
    }

    @Test
    fun withoutBalancePresentationTheBarsShowNothingUsed() {
        val id = Phone.place(CallWidget::class.java, R.layout.call_widget)
        CallWidget().updateAppWidget(Phone.context, AppWidgetManager.getInstance(Phone.context), id, "", JSONObject("{}"), labels)
        assertEquals("Gebeld: 0 min / 0 min [0/0]", Phone.describe(id))
    }

    @Test
    fun aRefusedUsageCallLeavesThePlaceholderWithTheLabels() {
        OperatorServers(Paths.get("stubs/data")).use { servers ->
            val activity = Phone.launch()
            val id = Phone.place(SmsWidget::class.java, R.layout.sms_widget)
            // The server answers 401 for a token that has no usage file, so the status keeps the
            // placeholder and the bars stay at zero with the CMS labels.
            Phone.echo(activity, servers, "nobody", "nl")
            Phone.settle(servers) { Phone.describe(id).startsWith("Verstuurde") }
            assertEquals("updateting", status(id))
            assertEquals("Verstuurde sms'en: 0 sms / 0 sms [0/0]", Phone.describe(id))
        }
    }

    @Test
    fun aCmsErrorPageOrAnEmptyUsageHostThrowsNothingOnTheNetworkThreads() {
        val thrown = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on the network threads reach the default handler, not the test thread, so
        // they are collected there; the finally puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        try {
            OperatorServers(Paths.get("stubs/data")).use { servers ->
                val prefs = Phone.context.getSharedPreferences(Phone.context.packageName + "_preferences", Context.MODE_PRIVATE)
                // A language the CMS has no labels of (404 "Not Found"), then an empty envAppigee.
                for ((lang, envAppigee) in listOf("de" to servers.envApigee(), "nl" to "")) {
                    // Each round stores new settings and places two widgets whose updates use
                    // them. First comes lang de, which gets a plain 404 Not Found body, then nl
                    // with an empty envAppigee.
                    prefs.edit().putString("lang", lang).putString("envCms", servers.envCms())
                        .putString("envAppigee", envAppigee).commit()
                    Phone.place(DataWidget::class.java, R.layout.data_widget)
                    Phone.place(SmsWidget::class.java, R.layout.sms_widget)
                    Phone.settle(servers)
                }
                // Confirms that the de request reached the server, so the empty list of throwables
                // below tells something.
                assertTrue(servers.seen.any { it.uri.startsWith("/cms?lang=de&") })
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf<Throwable>(), thrown)
    }

    @Test
    fun anUnusableEnvCmsDrawsNoToken() {
        val id = Phone.place(MyUsageWidget::class.java, R.layout.myusage_widget)
        Phone.settle(null)
        // Nothing is stored in this test's preferences, so the status reads no token and the bars
        // show empty titles and units around zeros.
        assertEquals("no token", status(id))
        assertEquals(": 0  / 0  [0/0] |  : 0  / 0  [0/0] | : 0  / 0  [0/0]", Phone.describe(id))
    }
}
