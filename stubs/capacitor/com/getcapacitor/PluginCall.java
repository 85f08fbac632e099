// Stand-in for Capacitor's PluginCall: the data of one call from the web part and what the
// plugin resolved it with.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    JSObject resolved;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** The string under name, or null when the call did not send it. */
    public String getString(String name) {
        return data.isNull(name) ? null : data.optString(name);
    }

    public void resolve(JSObject result) {
        resolved = result;
    }
}
