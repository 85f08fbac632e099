/*
 * Builds the home-screen widget that shows calls, data and SMS usage as three progress bars, along
 * with the top-level helpers that turn usage JSON into CircleData values. A refresh starts in
 * onUpdate, which copies credentials and endpoints from the default shared preferences into
 * fields. Then cms fetches the label texts and hands them to run, which fetches the usage and
 * calls updateAppWidget for every instance. Both requests are queued with OkHttp's enqueue, so the
 * later steps run on OkHttp's callback threads. The fields must be filled before cms or run build
 * their headers, and onEnabled and onDisabled start and stop the repeating alarm whose broadcasts
 * arrive in onReceive.
 */
package be.zalrovex.mobile.myhey.android.dev

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns one SMS usage entry into bar data. The bar's maximum is the included amount and its
 * progress is the amount used: 12 used of 100 gives max 100, progress 12 and the texts "12 <unit>"
 * and "100 <unit>". For an unlimited bundle the included amount is never read, the bar is set to
 * max 100 with progress 0 so it draws empty, and the total shows the unlimited label. A missing
 * key makes getBoolean or getInt throw JSONException to the caller.
 */
fun getSMSPresentation(json: JSONObject, labels: LabelsData ): CircleData {
    val unlimited = json.getBoolean("Unlimited")
    val result = CircleData()
    val sms = json.getJSONObject("ConsumedAmount").getInt("Amount")

    result.titleText = labels.smsLabel
    if (unlimited) {
        result.consumText = sms.toString() + " " + labels.smsUnit
        result.maxValue = 100
        result.minValue = 0
        result.totalText = labels.unlimitedLabel
    } else {
        val smsTotal = json.getJSONObject("AmountOfForfeit").getInt("Amount")

        result.consumText = sms.toString() + " " + labels.smsUnit
        result.maxValue = smsTotal
        result.minValue = sms
        result.totalText = smsTotal.toString() + " " + labels.smsUnit
    }
    Log.d("widget", "result: $result" )

    return result
}

/**
 * Bar data for when no usage is known: zero counts with the SMS unit and a bar of max 0 and
 * progress 0.
 */
fun getSMSPresentationDefault(labels: LabelsData): CircleData {
    val result = CircleData()


    result.titleText = labels.smsLabel
    result.consumText = "0 " + labels.smsUnit
    result.maxValue = 0
    result.minValue = 0
    result.totalText = "0 " + labels.smsUnit
    Log.d("widget", "result: $result" )

    return result
}

/**
 * Has the same shape as getSMSPresentation, but the texts show the amounts divided by 1024 while
 * the bar keeps the raw values. For example, 1000 gives 0.9765625 and shows as 0.98, 1536 shows as
 * 1.5 and 2048 as 2.
 */
fun getDataPresentation(json: JSONObject, labels: LabelsData): CircleData {
    val unlimited = json.getBoolean("Unlimited")
    val result = CircleData()
    val data = json.getJSONObject("ConsumedAmount").getInt("Amount")

    // The title puts the data unit before the data label.
    result.titleText = labels.dataUnit + " " + labels.dataLabel
    val formater = DecimalFormat("#.##")
    // CEILING rounds up to the two decimals of the "#.##" pattern, so a displayed amount is never
    // below the true quotient.
    formater.roundingMode = RoundingMode.CEILING
    if (unlimited) {
        result.consumText = formater.format(data / 1024.0) + " " + labels.dataUnit
        result.maxValue = 100
        result.minValue = 0
        result.totalText = labels.unlimitedLabel
    } else {
        val dataTotal = json.getJSONObject("AmountOfForfeit").getInt("Amount")

        val totalData = formater.format(dataTotal / 1024.0)
        val actualData = formater.format(data / 1024.0)

        result.consumText = actualData  + " " + labels.dataUnit
        result.maxValue = dataTotal
        result.minValue = data
        result.totalText = totalData + " " + labels.dataUnit
    }

    return result
}

fun getDataPresentationDefault(labels: LabelsData): CircleData {
    val result = CircleData()


    result.titleText = labels.dataUnit + " " + labels.dataLabel
    val formater = DecimalFormat("#.##")
    formater.roundingMode = RoundingMode.CEILING

    // Integer 0 divided by 1024 is 0, so both texts format as "0".
    val totalData = formater.format(0 /1024)
    val actualData = formater.format(0 /1024)

    result.consumText = actualData  + " " + labels.dataUnit
    result.maxValue = 0
    result.minValue = 0
    result.totalText = totalData + " " + labels.dataUnit

    return result
}

/**
 * Converts the time fields of a call entry into whole minutes: years count 525600, months 43800,
 * days 1440 and hours 60, and seconds are multiplied by 0.0166667 and rounded. For example, 2
 * hours, 5 minutes and 45 seconds give 120 + 5 + 1 = 126, while 29 seconds add 0. The included
 * amount is converted the same way, and the bar and unlimited handling match getSMSPresentation.
 * All six fields must be present in ConsumedAmount, and in AmountOfForfeit when not unlimited, or
 * getInt throws.
 */
fun getCallPresentation(json: JSONObject, labels: LabelsData): CircleData {
    val unlimited = json.getBoolean("Unlimited")
    val result = CircleData()
    val call = (
            json.getJSONObject("ConsumedAmount").getInt("Months") * 43800
                    + json.getJSONObject("ConsumedAmount").getInt("Days") * 1440
                    + json.getJSONObject("ConsumedAmount").getInt("Minutes")
                    + json.getJSONObject("ConsumedAmount").getInt("Hours") * 60
                    + Math.round(json.getJSONObject("ConsumedAmount").getInt("Seconds") * 0.0166667).toInt()
                    + json.getJSONObject("ConsumedAmount").getInt("Years") * 525600
            )

    result.titleText = labels.callLabel
    if (unlimited) {
        result.consumText = call.toString() + " " + labels.callsUnit
        result.maxValue = 100
        result.minValue = 0
        result.totalText = labels.unlimitedLabel
    } else {
        val callTotal = (json.getJSONObject("AmountOfForfeit").getInt("Months") * 43800
                + json.getJSONObject("AmountOfForfeit").getInt("Days") * 1440
                + json.getJSONObject("AmountOfForfeit").getInt("Minutes")
                + json.getJSONObject("AmountOfForfeit").getInt("Hours") * 60
                + Math.round(json.getJSONObject("AmountOfForfeit").getInt("Seconds") * 0.0166667).toInt()
                + json.getJSONObject("AmountOfForfeit").getInt("Years") * 525600
                )

        result.consumText = call.toString() + " " + labels.callsUnit
        result.maxValue = callTotal
        result.minValue = call
        result.totalText = callTotal.toString() + " " + labels.callsUnit
    }

    return result
}

/**
 * Zero minutes in both texts with labels.callsUnit, and an empty bar of max 0.
 */
fun getCallPresentationDefault(labels: LabelsData): CircleData {
    val result = CircleData()

    result.titleText = labels.callLabel
    result.consumText = "0" + " " + labels.callsUnit
    result.maxValue = 0
    result.minValue = 0
    result.totalText = "0" + " " + labels.callsUnit

    return result
}

/**
 * Builds LabelsData from the CMS key/value entries. Keys outside the matched set are ignored, a
 * repeated key keeps its last value, and a field whose key is absent keeps its LabelsData default.
 * Every entry needs a string "key", or getString throws.
 */
fun getCmsText(json: JSONArray): LabelsData {
    var label = LabelsData()
    for (i in 0 until json.length()){
        val entry = json.getJSONObject(i)
        when (entry.getString("key")){
            "used-calls-label" -> label.callLabel = entry.getString("value")
            "calls-measure-unit" -> label.callsUnit = "min"
            "unlimited-calls-label" -> label.unlimitedCalls = entry.getString("value")
            "used-data-label" -> label.dataLabel = entry.getString("value")
            "data-measure-unit" -> label.dataUnit = entry.getString("value")
            "used-sms-label" -> label.smsLabel = entry.getString("value")
            "sms-measure-unit" -> label.smsUnit = entry.getString("value")
            "unlimited-sms-label" -> label.unlimitedSms = entry.getString("value")
            "Unlimited-label" -> label.unlimitedLabel = entry.getString("value")
        }
    }
    Log.e("widget", "label: $label" )
    return label

}

/**
 * The widget with all three bars (calls, data, SMS). Like its one-bar siblings, each refresh reads
 * the settings, fetches the CMS labels, then the usage, and draws it.
 */
class MyUsageWidget : AppWidgetProvider() {
    private val client = OkHttpClient()
    /**
     * Filled from preferences at the start of each onUpdate and read later by cms and run when
     * they build request headers.
     */
    private var token = ""
    private var apiKey = ""
    private var lang = ""
    private var envCms = ""
    private var envAppigee = ""
    /**
     * Identifies this widget's repeating alarm to AppWidgetAlarm; SmsWidget uses 2 with its own
     * action name.
     */
    private val ALARM_ID = 3
    private val ACTION_ID = "AUTO_UPDATE_MYUSAGE"

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        try {
            // packageName + "_preferences" is the file behind PreferenceManager's default shared
            // preferences, so values the app writes there are read here. The language falls back
            // to "nl" and the other values to empty strings.
            val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            token = prefs.getString("token", "") ?: ""
            apiKey = prefs.getString("apiKey", "") ?: ""
            lang = prefs.getString("lang", "nl") ?: ""
            envCms = prefs.getString("envCms", "") ?: ""
            envAppigee = prefs.getString("envAppigee", "") ?: ""
            // This only starts the chain: cms returns as soon as its request is queued, so
            // onUpdate never waits for a network result.
            cms("$envCms?lang=$lang&view=dashboard&application=eCare", context, appWidgetManager, appWidgetIds)
        } catch (e: Exception) {
            // An unusable envCms: OkHttp refuses the URL before any request is sent.
            appWidgetIds.forEach { updateAppWidget(context, appWidgetManager, it, "no token", null, LabelsData()) }
        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive dispatches the standard widget broadcasts. After that, every broadcast
        // that has a context, the alarm's action included, refreshes all instances of this
        // provider.
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(it)
            onUpdate(it, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(it, MyUsageWidget::class.java)))
        }
    }

    fun cms(url: String, context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val request = Request.Builder()
            .headers(Headers.Builder().add("X-API-Key", apiKey).add("Content-Language", lang).build())
            .url(url)
            .build()
        // Because onFailure is empty, a network failure leaves each widget showing whatever it
        // last drew.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    var labels = LabelsData()
                    // If no component has the id ObeMyUsageComponent, labels stay the LabelsData
                    // defaults; if several do, the last one wins. A body that is not JSON or lacks
                    // components throws and is only logged, and the usage request is then never
                    // made.
                    val components = JSONObject(response.body?.string()).getJSONArray("components")
                    for (i in 0 until components.length()) {
                        val component = components.getJSONObject(i)
                        if (component.getString("id") == "ObeMyUsageComponent") {
                            labels = getCmsText(component.getJSONArray("labels"))
                        }
                    }
                    // The current time in milliseconds goes into the timestamp query parameter, so
                    // the URL differs between refreshes.
                    run(
                        "$envAppigee/info-consumption/v1/usage?timestamp=${System.currentTimeMillis()}",
                        context, appWidgetManager, appWidgetIds, labels
                    )
                } catch (e: Exception) {
                    Log.d("widget", e.toString())
                }
            }
        })
    }

    fun run(url: String, context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, labels: LabelsData) {
        val request = Request.Builder()
            .url(url)
            .headers(
                Headers.Builder()
                    .add("Authorization", "Bearer $token")
                    .add("X-API-Key", apiKey)
                    .add("Content-Language", lang)
                    .build()
            )
            .build()
        // Before the usage request is sent, each widget is redrawn with no JSON and empty
        // LabelsData, so it shows zero bars and default labels until the response arrives.
        appWidgetIds.forEach { updateAppWidget(context, appWidgetManager, it, "updateting", null, LabelsData()) }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body?.string())
                    // Parse failures and JSONExceptions thrown inside updateAppWidget, such as a
                    // usage entry missing a key, both land in the catch below. It redraws with the
                    // CMS labels but without usage.
                    appWidgetIds.forEach { updateAppWidget(context, appWidgetManager, it, "", json, labels) }
                } catch (e: Exception) {
                    Log.d("widget", e.toString())
                    appWidgetIds.forEach { updateAppWidget(context, appWidgetManager, it, "updateting", null, labels) }
                }
            }
        })
    }

    override fun onEnabled(context: Context) {
        // Runs when the first instance of this widget is placed; the alarm is registered under
        // this provider's ALARM_ID and ACTION_ID.
        AppWidgetAlarm().apply {
            setContext(context, ALARM_ID, ACTION_ID, this@MyUsageWidget)
            startAlarm()
        }
    }

    override fun onDisabled(context: Context) {
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context.packageName, javaClass.name))
        // The alarm is stopped only when the manager reports no remaining instances of this
        // provider.
        if (ids.isEmpty()) {
            AppWidgetAlarm().apply {
                setContext(context, ALARM_ID, ACTION_ID, this@MyUsageWidget)
                stopAlarm()
            }
        }
    }

    fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetText: String,
        json: JSONObject?,
        labels: LabelsData
    ) {
        // A fresh RemoteViews is built on each call, so every view this widget shows is set again
        // below.
        val views = RemoteViews(context.packageName, R.layout.myusage_widget)
        // The status line is hidden, though its text is still set; "hh" gives a 12-hour hour with
        // no AM/PM marker.
        views.setViewVisibility(R.id.appwidget_text, View.INVISIBLE)
        views.setTextViewText(
            R.id.appwidget_text,
            "Updated on ${SimpleDateFormat("dd/MM hh:mm").format(Date())}\n$widgetText"
        )
        // All three buttons share one PendingIntent that opens MainActivity with the dashboard
        // extra. FLAG_MUTABLE is the explicit mutability flag that newer Android versions require.
        val intent = Intent(context, MainActivity::class.java).apply { putExtra("dashboard", true) }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        for (button in intArrayOf(R.id.callButton, R.id.dataButton, R.id.smsButton)) {
            views.setOnClickPendingIntent(button, pendingIntent)
        }

        // These defaults stay in use when there is no usage JSON or it has no BalancePresentation
        // array.
        var calls = getCallPresentationDefault(labels)
        var data = getDataPresentationDefault(labels)
        var sms = getSMSPresentationDefault(labels)
        if (json != null && json.has("BalancePresentation")) {
            // Entries not sent keep a blank bar, as in the one-bar widgets.
            calls = CircleData()
            data = CircleData()
            sms = CircleData()
            var fidelity = 0
            val array = json.getJSONArray("BalancePresentation")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // Entries are matched by exact Name. Two names feed the data bar, unknown names
                // are skipped, and a repeated name keeps its last entry.
                when (item.getString("Name")) {
                    "Calls to any network" -> calls = getCallPresentation(item, labels)
                    "Data allowance", "Volume de surf" -> data = getDataPresentation(item, labels)
                    "SMS/MMS BE and EU" -> sms = getSMSPresentation(item, labels)
                    "Fidelity Data Bonus" -> fidelity = item.getJSONObject("AmountOfForfeit").getInt("Amount")
                }
            }
            // As the data widget: in GB above 1024, in MB below.
            if (fidelity > 1024) {
                // The bonus is added after the loop, so it lands on whichever data entry was kept.
                // Integer division drops the remainder: 2560 gives " + 2" with the data unit,
                // while exactly 1024 is not above 1024 and shows as " + 1024 MB".
                data.totalText += " + ${fidelity / 1024} ${labels.dataUnit}"
            } else if (fidelity > 0) {
                data.totalText += " + $fidelity MB"
            }
        }

        // setProgressBar takes the maximum and then the progress, so minValue carries the amount
        // used; with max 0 the bar is empty.
        views.setProgressBar(R.id.progressCall, calls.maxValue, calls.minValue, false)
        views.setTextViewText(R.id.callConsum, calls.consumText)
        views.setTextViewText(R.id.callTotal, calls.totalText)
        views.setTextViewText(R.id.callTitle, calls.titleText)
        views.setProgressBar(R.id.progressData, data.maxValue, data.minValue, false)
        views.setTextViewText(R.id.dataConsum, data.consumText)
        views.setTextViewText(R.id.dataTotal, data.totalText)
        views.setTextViewText(R.id.dataTitle, data.titleText)
        views.setProgressBar(R.id.progressSms, sms.maxValue, sms.minValue, false)
        views.setTextViewText(R.id.smsConsum, sms.consumText)
        views.setTextViewText(R.id.smsTotal, sms.totalText)
        views.setTextViewText(R.id.smsTitle, sms.titleText)

        // Replaces the whole view set of this one instance.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
