/*
 * Receives session and settings strings from the web layer through a Capacitor plugin call, keeps
 * them in Global's static fields and in the app's private shared preferences, then asks the
 * home-screen widget providers to refresh. The one method copies the values into Global, persists
 * them with a synchronous commit, and only then sends one update broadcast per provider, so
 * widgets reading either store see the new values. The call resolves with the token it was given.
 */
package be.zalrovex.mobile.myhey.android.dev.plugins;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import be.zalrovex.mobile.myhey.android.dev.CallWidget;
import be.zalrovex.mobile.myhey.android.dev.DataWidget;
import be.zalrovex.mobile.myhey.android.dev.MyUsageWidget;
import be.zalrovex.mobile.myhey.android.dev.SmsWidget;
import be.zalrovex.mobile.myhey.android.dev.models.Global;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "setValues")
public class SetValues extends Plugin {

    @PluginMethod
    public void echo(PluginCall call) {
        String token = call.getString("token");
        String refreshToken = call.getString("refreshToken");
        String apiKey = call.getString("apiKey");
        String lang = call.getString("lang");
        String envCms = call.getString("envCms");
        String envApigee = call.getString("envApigee");

        // Any language other than "fr", in any letter case, becomes "nl"; for example "FR" is kept
        // as "FR" because the comparison ignores case, while "en" is replaced by "nl".
        if (lang.compareToIgnoreCase("fr") != 0) {
            lang = "nl";
        }

        Global.token = token;
        Global.apiKey = apiKey;
        Global.lang = lang;
        Global.envCms = envCms;
        Global.envApigee = envApigee;
        Global.refreshToken = refreshToken;
        // The file name is the package name plus "_preferences", the same file Android's default
        // shared preferences use, opened private to this app.
        SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.putString("apiKey", apiKey);
        editor.putString("lang", lang);
        editor.putString("envCms", envCms);
        editor.putString("envAppigee", envApigee);
        editor.putString("refreshToken", refreshToken);
        // commit writes the values before returning, unlike apply, so they are stored before any
        // widget provider below is told to update.
        editor.commit();
        // Each widget provider gets its own explicit update broadcast, naming its placed widgets,
        // so all four redraw with the new values.
        AppWidgetManager widgets = AppWidgetManager.getInstance(getContext());
        Intent intent = new Intent(getContext(), MyUsageWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // If no widget of this provider is placed, the array is empty and the broadcast is still
        // sent, naming no widgets.
        int[] myUsageIds = widgets.getAppWidgetIds(new ComponentName(getContext(), MyUsageWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, myUsageIds);
        getContext().sendBroadcast(intent);

        int[] callIds = widgets.getAppWidgetIds(new ComponentName(getContext(), CallWidget.class));
        Intent callIntent = new Intent(getContext(), CallWidget.class);
        callIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        callIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, callIds);
        getContext().sendBroadcast(callIntent);

        int[] dataIds = widgets.getAppWidgetIds(new ComponentName(getContext(), DataWidget.class));
        Intent dataIntent = new Intent(getContext(), DataWidget.class);
        dataIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        dataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dataIds);
        getContext().sendBroadcast(dataIntent);

        int[] smsIds = widgets.getAppWidgetIds(new ComponentName(getContext(), SmsWidget.class));
        Intent smsIntent = new Intent(getContext(), SmsWidget.class);
        smsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        smsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, smsIds);
        getContext().sendBroadcast(smsIntent);

        // The web side gets back only the token, under the key "value".
        JSObject ret = new JSObject();
        ret.put("value", token);
        call.resolve(ret);
    }
}
