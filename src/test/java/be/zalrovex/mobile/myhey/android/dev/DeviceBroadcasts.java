package be.zalrovex.mobile.myhey.android.dev;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's broadcasts made to act as a phone's: an intent that names a receiver class reaches
 * that receiver alone. Robolectric also hands it to every receiver whose filter takes its action, so
 * an update meant for one widget provider would reach all four.
 */
@Implements(className = "android.app.ContextImpl")
public class DeviceBroadcasts extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        ComponentName named = intent.getComponent();
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowApplication.Wrapper> receivers = ReflectionHelpers.getField(instrumentation, "registeredReceivers");
        synchronized (receivers) {
            List<ShadowApplication.Wrapper> all = new ArrayList<>(receivers);
            if (named != null) {
                receivers.removeIf(it -> !it.broadcastReceiver.getClass().getName().equals(named.getClassName()));
            }
            try {
                super.sendBroadcast(intent);
            } finally {
                receivers.clear();
                receivers.addAll(all);
            }
        }
    }
}
