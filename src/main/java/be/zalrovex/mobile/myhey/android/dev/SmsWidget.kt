/*
 * Shows SMS usage in a one-bar home-screen widget, using the label and usage helpers from
 * MyUsageWidget.kt. A refresh runs onUpdate, which copies credentials and endpoints from the
 * default shared preferences into fields. Then cms fetches the CMS labels and passes them to run,
 * which fetches the usage and calls updateAppWidget for every instance. Both requests are queued
 * with OkHttp, so the later steps run on its callback threads and onUpdate returns before any
 * network result. onEnabled and onDisabled start and stop the repeating alarm whose broadcasts
 * reach onReceive.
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

class SmsWidget : AppWidgetProvider() {
    private val client = OkHttpClient()
    /**
     * Set on every onUpdate before cms is called; cms and run read them when building headers.
     */
    private var token = ""
    private var apiKey = ""
    private var lang = ""
    private var envCms = ""

    /**
     * Unlike the other settings this one is public, but each onUpdate still overwrites it.
     */
    var envAppigee = ""
    /**
     * This is the alarm identity for this provider, kept apart from MyUsageWidget's 3 and its
     * action name.
     */
    private val ALARM_ID = 2
    private val ACTION_ID = "AUTO_UPDATE_SMS"

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        try {
            // Uses the same default preferences file as MyUsageWidget; a missing language falls
            // back to "nl".
            val preferences = context.getSharedPreferences(
                context.packageName + "_preferences",
                Context.MODE_PRIVATE
            )
            token = preferences.getString("token", "") ?: ""
            apiKey = preferences.getString("apiKey", "") ?: ""
            lang = preferences.getString("lang", "nl") ?: ""
            envCms = preferences.getString("envCms", "") ?: ""
            envAppigee = preferences.getString("envAppigee", "") ?: ""

            cms(
                "$envCms?lang=$lang&view=dashboard&application=eCare",
                context,
                appWidgetManager,
                appWidgetIds
            )

        } catch (e: Exception) {
            // Reached when building the CMS request throws. Each instance is logged and drawn with
            // default values and empty labels.
            for (appWidgetId in appWidgetIds) {
                Log.e("widget", appWidgetId.toString())
                updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    "no token",
                    null,
                    LabelsData()
                )
            }
        }
    }


    /**
     * After the standard dispatch, any broadcast with a non-null context, the alarm's included,
     * refreshes every SmsWidget instance.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)
        if (context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    SmsWidget::class.java
                )
            )
            onUpdate(context, appWidgetManager, ids)
        }
    }

    fun cms(
        url: String,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Declared outside the callback and reassigned inside it. It keeps the LabelsData defaults
        // when no ObeMyUsageComponent is found, and the last such component wins when there are
        // several.
        var labelsData = LabelsData()
        val headers = Headers.Builder()
            .add("X-API-Key", apiKey)
            .add("Content-Language", lang)
            .build()
        val request = Request.Builder()
            .headers(headers)
            .url(url)
            .build()
        // Because onFailure is empty, a failed CMS request ends the refresh with no redraw.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A body that is not the labels JSON, or an unusable envAppigee, ends the refresh
                // here instead of escaping to OkHttp's thread.
                try {
                    val jsonArray = JSONObject(response.body?.string()).getJSONArray("components")
                    for(i in 0 until jsonArray.length()){
                        val component = jsonArray.getJSONObject(i)
                        if(component.getString("id") == "ObeMyUsageComponent"){
                            val labels = component.getJSONArray("labels")
                            labelsData = getCmsText(labels)
                        }
                    }
                    // The millisecond timestamp makes the usage URL differ between refreshes.
                    run(
                        "${envAppigee}/info-consumption/v1/usage?timestamp=${System.currentTimeMillis()}",
                        context,
                        appWidgetManager,
                        appWidgetIds,
                        labelsData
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
        val headers = Headers.Builder()
            .add("Authorization", "Bearer $token")
            .add("X-API-Key", apiKey)
            .add("Content-Language", "fr")
            .build()
        val request = Request.Builder()
            .url(url)
            .headers(headers)
            .build()

        // Each instance first shows default SMS values with empty labels while the usage request
        // is pending.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(
                context,
                appWidgetManager,
                appWidgetId,
                "updateting",
                null,
                LabelsData()
            )
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A body that is not JSON and a JSONException thrown inside updateAppWidget, such
                // as a usage entry missing a key, both lead to the catch. It redraws without usage
                // but with the CMS labels.
                try {
                    val data = JSONObject(response.body?.string())
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(
                            context,
                            appWidgetManager,
                            appWidgetId,
                            "",
                            data,
                            labels
                        )
                    }
                } catch (e: Exception) {
                    Log.e("widget", e.toString())
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(
                            context,
                            appWidgetManager,
                            appWidgetId,
                            "updateting",
                            null,
                            labels
                        )
                    }
                }
            }
        })
    }


    override fun onEnabled(context: Context) {
        val alarm = AppWidgetAlarm()
        alarm.setContext(context, ALARM_ID, ACTION_ID, this)
        alarm.startAlarm()
    }

    override fun onDisabled(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager
            .getAppWidgetIds(ComponentName(context.packageName, javaClass.name))
        if (ids.isEmpty()) {
            val alarm = AppWidgetAlarm()
            alarm.setContext(context, ALARM_ID, ACTION_ID, this)
            alarm.stopAlarm()
        }
    }

    /**
     * Draws one instance. Only the SMS bar and its texts are set on the sms_widget layout, and
     * only the SMS button opens MainActivity with the dashboard extra.
     */
    fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetText: String,
        json: JSONObject?,
        labels: LabelsData
    ) {


        // Construct the RemoteViews object
        val time = "Updated on " + SimpleDateFormat("dd/MM hh:mm").format(Date()) + "\n"

        // These start as fresh CircleData, so when BalancePresentation is present but has no SMS
        // entry, the SMS views get those values rather than the zero defaults.
        var smsInfo = CircleData()
        var dataInfo = CircleData()
        var callInfo = CircleData()

        val views = RemoteViews(context.packageName, R.layout.sms_widget)
        views.setViewVisibility(R.id.appwidget_text, View.INVISIBLE)
        views.setTextViewText(R.id.appwidget_text, time + widgetText)


        val myIntent = Intent(context, MainActivity::class.java)
        myIntent.putExtra("dashboard", true)
        // FLAG_MUTABLE is the explicit mutability flag that newer Android versions require for a
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            myIntent,
            PendingIntent.FLAG_MUTABLE
        )
        views.setOnClickPendingIntent(R.id.smsButton, pendingIntent)

        if (json != null){

            if (json.has("BalancePresentation")) {
                var fidelityBonus = 0
                for (i in 0 until json.getJSONArray("BalancePresentation").length()) {
                    val item = json.getJSONArray("BalancePresentation").getJSONObject(i)
                    // Names must match exactly. The SMS bar is fed only by "SMS/MMS BE and EU",
                    // and a repeated entry keeps the last one.
                    when (item.getString("Name")) {
                        "Fidelity Data Bonus" ->  fidelityBonus = item.getJSONObject("AmountOfForfeit").getInt("Amount") /1024
                        "Calls to any network" -> callInfo = getCallPresentation(item, labels)
                        "SMS/MMS BE and EU" ->  smsInfo = getSMSPresentation(item, labels)
                        "Volume de surf" -> dataInfo = getDataPresentation(item, labels)
                    }
                }

                if(fidelityBonus > 0) dataInfo.totalText += " + " + fidelityBonus + " " + labels.dataUnit

            } else {
                // Usage JSON without BalancePresentation draws the same zero values as no JSON at
                // all.
                smsInfo = getSMSPresentationDefault(labels)
                dataInfo = getDataPresentationDefault(labels)
                callInfo = getCallPresentationDefault(labels)
            }
        }
        else{
            smsInfo = getSMSPresentationDefault(labels)
            dataInfo = getDataPresentationDefault(labels)
            callInfo = getCallPresentationDefault(labels)
        }

        // maxValue is passed as the maximum and minValue as the progress. For example, 12 used of
        // 100 fills 12 percent, while an unlimited bundle draws max 100 with progress 0.
        views.setProgressBar(R.id.progressSms, smsInfo.maxValue, smsInfo.minValue, false)

        views.setTextViewText(R.id.smsConsum, smsInfo.consumText)
        views.setTextViewText(R.id.smsTotal, smsInfo.totalText)
        views.setTextViewText(R.id.smsTitle, smsInfo.titleText)
        // Instruct the widget manager to update the widget

        appWidgetManager.updateAppWidget(appWidgetId, views)
        Log.e("widget", "update SMS")
    }
}
