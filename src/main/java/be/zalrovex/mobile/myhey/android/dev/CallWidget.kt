/*
 * Drives a home-screen widget that shows call usage. Each update reads the token, API key,
 * language and two base URLs from shared preferences, fetches CMS labels, then requests usage data
 * and draws it into every widget instance. The two OkHttp requests are asynchronous and chained
 * through callbacks, so the usage request starts only after the label response is parsed. The
 * preference fields are shared state: onUpdate sets them and cms and run read them later.
 * onEnabled starts a repeating AppWidgetAlarm whose broadcast comes back through onReceive, and
 * onDisabled stops it once no widget ids remain.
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
class CallWidget : AppWidgetProvider() {
    private  val client = OkHttpClient()
    /**
     * Filled in onUpdate and read later, from OkHttp callback threads, by cms and run.
     */
    private  var token =  ""
    private  var apiKey =  ""
    private  var lang =  ""
    private  var envCms =  ""
    private  var envAppigee =  ""
    /**
     * The PendingIntent request code; startAlarm and stopAlarm must receive the same value for the
     * cancel to match.
     */
    private  var ALARM_ID = 0
    private  val ACTION_ID = "AUTO_UPDATE_CALL"



    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Load the stored settings, then fetch the CMS labels and usage for all widgets
        try {
            // This name matches the file that PreferenceManager's default shared preferences use,
            // so values saved by the app's settings code are visible here.
            val settings = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE )
            token =  settings.getString("token", "")?:""
            apiKey =  settings.getString("apiKey", "")?:""
            // A missing key gives "nl", but a stored null becomes an empty string.
            lang =  settings.getString("lang", "nl")?:""
            envCms =  settings.getString("envCms", "")?:""
            envAppigee =  settings.getString("envAppigee", "")?:""
            // With lang unset, the query becomes lang=nl&view=dashboard&application=eCare after
            // the envCms base.
            var url = "$envCms?lang=$lang&view=dashboard&application=eCare"
            cms(url, context, appWidgetManager, appWidgetIds)

        } catch (e: Exception){
        }



    }

    /**
     * Refreshes for every broadcast, including the alarm's AUTO_UPDATE_CALL. The ids are looked up
     * by component because the alarm intent carries none.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)
        if (context != null) {
            val widgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = widgetManager.getAppWidgetIds(ComponentName(context, CallWidget::class.java))
            onUpdate(context, widgetManager, widgetIds)
        }
    }

fun cms(url:String, context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray){
    var labelsData = LabelsData()

    val requestHeaders = Headers.Builder()
        .add("X-API-Key", apiKey)
        .add("Content-Language", "fr")
        .build()

    val request = Request.Builder()
        .headers(requestHeaders)
        .url(url)
        .build()

    // The callback runs on an OkHttp worker thread. run is called from inside it, so the usage
    // request always follows the label request.
    client.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                var body = response.body?.string()
                var jArray = JSONObject(body).getJSONArray("components")
                // Only the component whose id is ObeMyUsageComponent supplies labels; without it,
                // run receives an empty LabelsData.
                for (i in 0..<jArray.length()) {
                    val checkObj = jArray.getJSONObject(i)
                    val label =  checkObj.getString("id")

                    when(label){
                        "ObeMyUsageComponent" -> {
                            labelsData = getCmsText(checkObj.getJSONArray("labels"))
                        }
                        else -> {

                        }

                    }

                }
                // The timestamp is the current time in milliseconds, so each request URL differs.
                var url = "$envAppigee/info-consumption/v1/usage?timestamp=${System.currentTimeMillis()}"
                run(url, context, appWidgetManager, appWidgetIds, labelsData)

            } catch (e:Exception){
            }
        }

    })


}
    fun run(url:String, context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, labels: LabelsData) {
        val requestHeaders = Headers.Builder()
            .add("Authorization", "Bearer $token")
                .add("X-API-Key", apiKey)
        .add("Content-Language", lang)
            .build()

        val request = Request.Builder()
            .url(url)
            .headers(requestHeaders)
            .build()


        // Before the response arrives, each widget is redrawn with placeholder text and default
        // presentations.
        for (appWidgetId in appWidgetIds) { updateAppWidget(context, appWidgetManager, appWidgetId ,  "updateting", null, LabelsData())  }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    var body = response.body?.string()
                    var jObject = JSONObject(body)

                    for (appWidgetId in appWidgetIds) { updateAppWidget(context, appWidgetManager, appWidgetId ,  "", jObject, labels)  }
                } catch (e:Exception){
                    Log.d("widget", e.toString())
                    // A body that fails to parse shows the placeholder again but keeps the fetched
                    // labels.
                    for (appWidgetId in appWidgetIds) { updateAppWidget(context, appWidgetManager, appWidgetId ,  "updateting", null, labels)  }
                }
            }

        })

    }

    override fun onEnabled(context: Context) {
        Log.e("widget", "enabled")
        val alarm = AppWidgetAlarm()
        // Passing this provider lets the alarm intent target CallWidget's class.
        alarm.setContext(context, ALARM_ID, ACTION_ID, this)
        alarm.startAlarm()
    }

    override fun onDisabled(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisAppWidget = ComponentName(context.packageName, this.javaClass.name)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)
        // Stops the alarm only when no instance is left. The intent is rebuilt with the same id,
        // action and class so the cancel finds it.
        if (appWidgetIds.size == 0) {
            val alarm = AppWidgetAlarm()
            alarm.setContext(context, ALARM_ID, ACTION_ID, this)
            alarm.stopAlarm()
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
        // hh is a 12-hour clock with no AM/PM, so 14:05 is shown as 02:05.
        val updateTime = "Updated on ${SimpleDateFormat("dd/MM hh:mm").format(
            Date()
        )}\n"


        // Construct the RemoteViews object
        var vSms = CircleData()
        var vCall = CircleData()
        var vData = CircleData()


        val views = RemoteViews(context.packageName, R.layout.call_widget)
        // The text is still set below but stays hidden.
        views.setViewVisibility(R.id.appwidget_text, View.INVISIBLE)
        views.setTextViewText(R.id.appwidget_text, updateTime + widgetText)


        val intent = Intent(context, MainActivity::class.java)
            .apply {
                putExtra("dashboard", true)
            }
        // Every instance shares request code 0. A tap opens MainActivity with the dashboard extra
        // set to true.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        views.setOnClickPendingIntent(R.id.callButton, pendingIntent)






        if (json != null) {

            if(json.has("BalancePresentation")){
                // Entries are matched by their exact Name; any other name is ignored.
                val dataArray = json.getJSONArray("BalancePresentation")
                // Amount divided by 1024 with integer division: 3072 gives 3, and anything below
                // 1024 gives 0, so nothing is appended.
                var fidelityBonus = 0
                for (index in 0..<dataArray.length()) {
                    val checkObj = dataArray.getJSONObject(index)
                    when(checkObj.getString("Name")){
                        "Volume de surf" -> vData = getDataPresentation(checkObj, labels)
                        "SMS/MMS BE and EU" -> vSms = getSMSPresentation(checkObj, labels)
                        "Calls to any network" -> vCall = getCallPresentation(checkObj,labels)
                        "Fidelity Data Bonus" -> fidelityBonus = checkObj.getJSONObject("AmountOfForfeit").getInt("Amount") / 1024
                    }
                }
                // For example, a totalText of "10" becomes "10 + 3 <dataUnit>".
                if(fidelityBonus > 0) vData.totalText = "${vData.totalText} + $fidelityBonus ${labels.dataUnit}"



            } else {
                // A response without BalancePresentation falls back to the label-based defaults.
                vSms = getSMSPresentationDefault(labels)
                vData = getDataPresentationDefault(labels)
                vCall = getCallPresentationDefault(labels)
            }
        } else {
            vData = getDataPresentationDefault(labels)
            vSms = getSMSPresentationDefault(labels)
            vCall = getCallPresentationDefault(labels)
        }


        Log.e("widget", vCall.toString())
        // minValue is passed as the current progress against maxValue, and the bar is not
        // indeterminate.
        views.setProgressBar(R.id.progressCall, vCall.maxValue, vCall.minValue, false)

        views.setTextViewText(R.id.callConsum, vCall.consumText)
        views.setTextViewText(R.id.callTotal, vCall.totalText)
        views.setTextViewText(R.id.callTitle, vCall.titleText)

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }





}
