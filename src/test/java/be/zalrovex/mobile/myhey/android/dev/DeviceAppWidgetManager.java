package be.zalrovex.mobile.myhey.android.dev;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's widget host made to act as a phone's: each provider is enabled at its first
 * instance (not only the first provider ever placed), updates from any thread are applied one at
 * a time, and an update for an id with no widget is ignored.
 */
@Implements(AppWidgetManager.class)
public class DeviceAppWidgetManager extends ShadowAppWidgetManager {

    @Override
    public int[] createWidgets(Class<? extends AppWidgetProvider> provider, int layout, int howMany) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        if (getAppWidgetIds(name).length == 0) {
            ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", false);
        }
        return super.createWidgets(provider, layout, howMany);
    }

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        synchronized (DeviceAppWidgetManager.class) {
            Map<Integer, ?> widgets = ReflectionHelpers.getField(this, "widgetInfos");
            if (widgets.containsKey(appWidgetId)) {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
