// Replacement for the Android support library's NotificationManagerCompat (not served here): the members the app calls.
package android.support.v4.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public class NotificationManagerCompat {

    /**
     * Parses anew each call, empty when unset; the support library caches its last parsed set.
     */
    public static Set<String> getEnabledListenerPackages(Context context) {
        Set<String> packages = new HashSet<>();
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String listener : listeners.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(listener);
                if (component != null) {
                    packages.add(component.getPackageName());
                }
            }
        }
        return packages;
    }
}
