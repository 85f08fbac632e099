/*
 * Refreshes a home-screen usage widget through two chained asynchronous HTTP calls. onUpdate
 * copies the token, key, language and endpoint bases from shared preferences into instance fields
 * and calls cms, whose callback parses label text and then calls run, which fetches usage figures
 * and redraws every widget id through updateAppWidget. The fields are written in onUpdate and read
 * later on OkHttp callback threads, so onUpdate must run before either request. onReceive reruns
 * onUpdate for every intent it gets, and onEnabled and onDisabled start and stop a repeating
 * alarm.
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
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class DataWidget : AppWidgetProvider() {

    /**
     * One client serves both the cms and the run requests.
     */
    private val client = OkHttpClient()
    /**
     * These five fields stay empty until onUpdate fills them, and cms and run read them when they
     * build their headers and URLs.
     */
    private var token = ""
    private var apiKey = ""
    private var lang = ""
    private var envCms = ""
    var envAppigee = ""
    /**
     * The same id and action pair goes to AppWidgetAlarm in onEnabled and in onDisabled, so
     * stopAlarm is given the same values that startAlarm was.
     */
    private val ALARM_ID = 1
    private val ACTION_ID = "AUTO_UPDATE_DATA"

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        try {
            val prefs = context.getSharedPreferences(
                context.packageName + "_preferences",
                Context.MODE_PRIVATE
            )
            // A missing key gives the getString default, so lang becomes "nl" when it was never
            // stored, and the elvis operator only applies to a stored null.
            token = prefs.getString("token", "") ?: ""
            apiKey = prefs.getString("apiKey", "") ?: ""
            lang = prefs.getString("lang", "nl") ?: ""
            envCms = prefs.getString("envCms", "") ?: ""
            envAppigee = prefs.getString("envAppigee", "") ?: ""

            // The URL is envCms followed by a fixed query, so lang "nl" gives envCms +
            // "?lang=nl&view=dashboard&application=eCare".
            cms(
                "$envCms?lang=$lang&view=dashboard&application=eCare",
                context, appWidgetManager,
                appWidgetIds
            )

        } catch (e: Exception) {
            // Only synchronous failures land here, such as Request.Builder.url rejecting a
            // malformed envCms. The widgets are then drawn with null JSON, which falls back to the
            // default presentations.
            appWidgetIds.forEach { appWidgetId ->
                Log.e("widget",appWidgetId.toString())
                updateAppWidget(
                    context, appWidgetManager,
                    appWidgetId, "no token", null, LabelsData()
                )
            }

        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // super.onReceive dispatches the standard widget callbacks first, and then any intent,
        // including the alarm's, refreshes every instance of this provider.
        super.onReceive(context, intent)
        context?.let {
            val appWidgetManager = AppWidgetManager.getInstance(it)
            val appWidgetIds =
                appWidgetManager.getAppWidgetIds(ComponentName(it, DataWidget::class.java))
            onUpdate(it, appWidgetManager, appWidgetIds)
        }
    }

    fun cms(
        url: String, context: Context,
        appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        // The labels stay empty if no component matches below.
        var labels = LabelsData()
        val header = Headers.Builder()
            .add("X-API-Key", apiKey)
            .add("Content-Language", lang)
            .build()

        val request: Request = Request.Builder()
            .headers(header)
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // A transport failure does nothing, so the widgets keep whatever they last showed.
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                // A body that is not the labels JSON, or an unusable envAppigee, ends the refresh
                // here instead of escaping to OkHttp's thread.
                try {
                    // A null body makes JSONObject throw, and the catch below logs it, so run is
                    // never reached.
                    val body = response.body?.string()
                    val alldata = JSONObject(body)

                    val components = alldata.getJSONArray("components")
                    // If several components carry this id, the labels from the last one win.
                    for (i in 0 until components.length()) {
                        val component = components.getJSONObject(i)
                        if (component.getString("id") == "ObeMyUsageComponent") {
                            labels = getCmsText(component.getJSONArray("labels"))

                        }
                    }
                    // run is called only after the labels are parsed. The current epoch
                    // milliseconds are appended so that each request URL differs.
                    run(
                        "$envAppigee/info-consumption/v1/usage?timestamp=${System.currentTimeMillis()}",
                        context,
                        appWidgetManager,
                        appWidgetIds,
                        labels
                    )
                } catch (e: Exception) {
                    Log.d("widget", e.toString())
                }
            }
        })
    }

    fun run(
        url: String,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        labels: LabelsData
    ) {


        // Content-Language is always "fr" here, whatever lang holds.
        val header = Headers.Builder()
            .add("Authorization", "Bearer $token")
            .add("X-API-Key", apiKey)
            .add("Content-Language", "fr")
            .build()

        val request: Request = Request.Builder()
            .url(url)
            .headers(header)
            .build()

        // Before the request goes out, each widget is redrawn with null JSON and empty labels, so
        // it shows the defaults.
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(
                context, appWidgetManager,
                appWidgetId, "updateting", null, LabelsData()
            )
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {

                try {
                    val body = response.body?.string()
                    val alldata = JSONObject(body)

                    // The parsed usage JSON and the labels from cms reach every widget id.
                    appWidgetIds.forEach { appWidgetId ->
                        updateAppWidget(
                            context, appWidgetManager,
                            appWidgetId, "", alldata, labels
                        )
                    }
                } catch (e: Exception) {
                    // A bad usage body still redraws the widgets with the cms labels, but with
                    // null JSON, so the defaults appear.
                    Log.d("widget", e.toString())
                    appWidgetIds.forEach { appWidgetId ->
                        updateAppWidget(
                            context, appWidgetManager,
                            appWidgetId, "updateting", null, labels
                        )
                    }
                }
            }
        })
    }

    override fun onEnabled(context: Context) {
        AppWidgetAlarm().apply {
            setContext(context, ALARM_ID, ACTION_ID, this@DataWidget)
            startAlarm()
        }
    }

    override fun onDisabled(context: Context) {
        // Stop the periodic update only once no widget instance is left
        val widgetManager = AppWidgetManager.getInstance(context)
        // This builds the same component as in onReceive, from the package and class names.
        val ids = widgetManager.getAppWidgetIds(ComponentName(context.packageName, this.javaClass.name))
        if (ids.isEmpty()) {
            AppWidgetAlarm().apply {
                setContext(context, ALARM_ID, ACTION_ID, this@DataWidget)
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
        // Construct the RemoteViews object
        val title: String =
            "Updated on ${SimpleDateFormat("dd/MM hh:mm").format(Date())}\n"
        var data = CircleData()
        var calls = CircleData()
        var sms = CircleData()
        val views = RemoteViews(context.packageName, R.layout.data_widget)
        // The status text is written into the view, but the view stays invisible.
        views.setViewVisibility(R.id.appwidget_text, View.INVISIBLE)
        views.setTextViewText(R.id.appwidget_text, title + widgetText)
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("dashboard", true)
        }
        // Tapping dataButton opens MainActivity with the extra dashboard=true.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        views.setOnClickPendingIntent(R.id.dataButton, pendingIntent);
        // JSON without a BalancePresentation array takes the default branch below.
        if (json!=null&&json.has("BalancePresentation")){
            val array = json.getJSONArray("BalancePresentation")
        var fidelity = 0
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)

                val type = item.getString("Name")

                // Names must match exactly, and unknown names are ignored. Both "Data allowance"
                // and "Volume de surf" fill data, so the later entry overwrites the earlier one.
                when (type) {
                    "Data allowance" -> {
                        data = getDataPresentation(item, labels)
                    }
                    "Calls to any network" -> {
                        calls = getCallPresentation(item, labels)
                    }
                    "SMS/MMS BE and EU" -> {
                        sms = getSMSPresentation(item, labels)
                    }
                    "Fidelity Data Bonus" -> {
                        fidelity = item.getJSONObject("AmountOfForfeit").getInt("Amount")
                    }

                    "Volume de surf" -> {
                        data = getDataPresentation(item, labels)
                    }
                }
            }
            // Integer division drops the remainder: 2048 gives " + 2 " plus dataUnit, 1500 gives
            // 1, and exactly 1024 is not above 1024, so it shows " + 1024 MB". Zero or less adds
            // nothing.
            if (fidelity > 1024) {
                val bonus = fidelity / 1024
                data.totalText += " + $bonus ${labels.dataUnit}"
            } else if (fidelity > 0) {
                data.totalText += " + $fidelity MB"
            }
        }else{
            data = getDataPresentationDefault(labels)
            sms = getSMSPresentationDefault(labels)
            calls = getCallPresentationDefault(labels)
        }


        // setProgressBar takes the maximum and then the current progress, so minValue is drawn as
        // the filled amount.
        views.setProgressBar(
            R.id.progressData,
            data.maxValue, data.minValue,
            false
        )
        // Only the data values are pushed to the view, while calls and sms are computed but not
        // displayed.
        views.setTextViewText(R.id.dataConsum, data.consumText)
        views.setTextViewText(R.id.dataTotal, data.totalText)
        views.setTextViewText(R.id.dataTitle, data.titleText)


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Log.e("widget","updated Data")
    }
}
