package be.zalrovex.mobile.myhey.android.dev;

import android.os.Bundle;

import be.zalrovex.mobile.myhey.android.dev.plugins.SetValues;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge starts, so the web part can call setValues.
        registerPlugin(SetValues.class);
        super.onCreate(savedInstanceState);
    }
}
