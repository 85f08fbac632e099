package be.zalrovex.mobile.myhey.android.dev

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import java.util.Calendar

/**
 * Schedules and cancels a repeating broadcast to a widget provider. setContext must run first, or
 * the mContext!! calls throw.
 */
class AppWidgetAlarm {
    private var mContext: Context? = null
    private var ALARM_ID = 0
    private var ACTION_ID = "AUTO_UPDATE_CALL"
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private val INTERVAL_MILLIS = 5 * 60 * 1000
    private var classWidget =  AppWidgetProvider()


    fun setContext(context: Context?, id:Int, action:String,  classWidget:AppWidgetProvider) {
        mContext = context
        ALARM_ID = id
        ACTION_ID = action
        this.classWidget =classWidget
    }

    // Schedule a repeating broadcast of ACTION_ID to classWidget every INTERVAL_MILLIS
    fun startAlarm() {
        val c: Calendar = Calendar.getInstance()
        // The first broadcast fires one interval from now, not at once.
        c.add(Calendar.MILLISECOND, INTERVAL_MILLIS)
        val intent = Intent(mContext, classWidget.javaClass)
        intent.action = ACTION_ID
        // The request code, target class and action must equal those in stopAlarm, or cancel will
        // not match this alarm.
        val pending = PendingIntent.getBroadcast(
            mContext, ALARM_ID, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Get the alarm manager service
        val alarm = mContext!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Set the repeating alarm
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.timeInMillis, INTERVAL_MILLIS.toLong(), pending)
    }

    // Cancel the repeating alarm scheduled by startAlarm
    fun stopAlarm() {
        // Must match the intent used in startAlarm so the alarm is found
        val intent = Intent(mContext, classWidget.javaClass)
        intent.action = ACTION_ID
        val pending = PendingIntent.getBroadcast(
            mContext, ALARM_ID, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // This throws if setContext was never called or was given null.
        val alarm = mContext!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel alarms
        alarm.cancel(pending)
    }
}
