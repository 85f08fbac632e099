// Stand-in for Capacitor's BridgeActivity: a plain Activity with no web view. It keeps the
// registered plugins, gives each its context, and routes a call from the web part by the plugin's
// @CapacitorPlugin name and the @PluginMethod's name, handing back what the call resolved.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.context = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays the web part's call pluginName.methodName(data); null when nothing answers it. */
    public JSObject call(String pluginName, String methodName, JSObject data) throws InvocationTargetException {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            return null;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                PluginCall call = new PluginCall(data);
                try {
                    method.invoke(plugin, call);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return call.resolved;
            }
        }
        return null;
    }
}
