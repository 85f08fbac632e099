// Stand-in for Capacitor's Plugin (Capacitor's Android runtime can't be built here): only what
// this project's plugins call. BridgeActivity hands each registered plugin its context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
